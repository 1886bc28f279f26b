package com.renlevik.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renlevik.learn.metrics.Metrics;

import java.util.HashMap;
import java.util.Map;

/**
* Class to hold network connectivity state, and to listen for network change events that occur in platform
 **/
public class NetworkingConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String LOGGER_TAG = "Netwrk...ChangeReceiver";

    boolean connectedState = false;
    NetworkingStateChangeCallback callback = null;

    /**
     * Logs the network seen at construction but leaves connectedState false. The first broadcast
     * that arrives while connected therefore reports a change.
     */
    public NetworkingConnectivityChangeReceiver(Context context){
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net=  conMan.getActiveNetworkInfo();
        recordNetworkInfo(net);
    }

    /**
     * This method will attempt to determine whether this broadcast intent represents a state change in network availability
     * This is accomplished by retrieving the network info from the service context, and comparing it to the stored state, and
     * if a difference in connectivity exists, we change our state locally and callback as necessary.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net=  conMan.getActiveNetworkInfo();
        recordNetworkInfo(net);

        Log.d(LOGGER_TAG, "Received network changed intent: " + intent.toString());

        // Fires only on a real change. No active network counts as disconnected, so a null net
        // matters only while we believe we are connected.
        if (
            (net == null && this.connectedState) ||
            (net != null && (this.connectedState != net.isConnected()))
           ) {
            // Logging the flipped value is accurate because this branch is reached only when the
            // state actually flips.
            Log.d(LOGGER_TAG, "Network connectivity has changed. connectedState is " + this.connectedState + ". Updating to " + !this.connectedState);
            this.connectedState = net != null && net.isConnected();

            // do the connectivity state-changed callback
            if (this.callback != null)
                this.callback.onNetworkConnectedStateChanged(this.connectedState);
        }
    }

    /**
     * A null net (no active network) logs nothing.
     */
    protected void recordNetworkInfo(NetworkInfo net) {
        if (net == null)
            return;
        Map<String, String> dict = new HashMap<>();
        dict.put("type", Metrics.StringOrNull(net.getTypeName()));
        dict.put("subType", Metrics.StringOrNull(net.getSubtypeName()));
        dict.put("reason", Metrics.StringOrNull(net.getReason()));
        dict.put("extraInfo", Metrics.StringOrNull(net.getExtraInfo()));
        Metrics.LogEvent("NetworkInfo", dict);
    }

    public boolean getConnectedState() {
        return connectedState;
    }

    /**
     * Changes the stored state without a callback. The next broadcast compares against this value.
     */
    public void setConnectedState(boolean connectedState) {
        this.connectedState = connectedState;
    }

    public NetworkingStateChangeCallback getCallback() {
        return callback;
    }

    public void setCallback(NetworkingStateChangeCallback callback) {
        this.callback = callback;
    }

    public interface NetworkingStateChangeCallback {
        void onNetworkConnectedStateChanged(boolean connected);
    }
}
