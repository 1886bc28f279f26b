// Stand-in for the Crashlytics (Fabric) SDK, which no registry serves. Written from the app's calls
// (SayHiCrash): it sends nothing anywhere and only writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String LOGGER_TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(LOGGER_TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(LOGGER_TAG, "Logged exception", throwable);
    }
}
