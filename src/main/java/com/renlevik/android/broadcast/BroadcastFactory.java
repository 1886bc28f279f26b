/*
 * Sends intents through the app-local LocalBroadcastManager, which is looked up from the stored
 * Context on every send, so initializeWithContext has to run before any broadcast.
 */
package com.renlevik.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Serves as a facade for our app's local broadcast intents
 */
public class BroadcastFactory {
    private static final String LOGGER_TAG = "BroadcastFactory";
    protected static Context _context;

    public static void initializeWithContext(Context context) {
        _context = context;
    }

    public static void broadcastIntent(Intent intent) {
        Log.d(LOGGER_TAG, "Sending broadcast");
        LocalBroadcastManager bcastMgr = LocalBroadcastManager.getInstance(_context);
        bcastMgr.sendBroadcast(intent);
    }

    public static void broadcastId(String broadcastId) {
        // Uses the given id as the intent's action, with no extras.
        broadcastIntent(new Intent(broadcastId));
    }
}
