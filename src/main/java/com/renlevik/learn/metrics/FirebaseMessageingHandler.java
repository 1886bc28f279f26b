/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to Metrics. Each incoming message
 * goes to Pinpoint's campaign push handling, and each new token is registered with Pinpoint again.
 * Either one is dropped with an error log if Metrics has no Pinpoint manager.
 */
package com.renlevik.learn.metrics;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessageingHandler extends FirebaseMessagingService {

    private static final String LOGGER_TAG = "FirebaseMsgHandler";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOGGER_TAG, "Got message from: " + remoteMessage.getFrom() + "\n" + remoteMessage.getData());
        Metrics.CampaignPush(remoteMessage.getFrom(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(LOGGER_TAG, "New token");
        // As FirebaseTokenHandler.onTokenRefresh: the new token must reach Pinpoint again.
        Metrics.RegisterToken(token);
    }
}
