package com.renlevik.android.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers for the device's network state.
 */
public final class NetworkingUtils {

    private static final String LOGGER_TAG = "NetworkingUtils";

    private NetworkingUtils() {}

    /**
     * True only when there is an active network and it is connected; no active network reads as
     * unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMan.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }
}
