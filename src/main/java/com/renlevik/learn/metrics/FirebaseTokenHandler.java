/*
 * Handles the instance-id token refresh callback: it reads the current token from
 * FirebaseInstanceId and passes it to Metrics.RegisterToken, so Pinpoint targets the refreshed
 * token.
 */
package com.renlevik.learn.metrics;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseTokenHandler extends FirebaseInstanceIdService {

    private static final String LOGGER_TAG = "FirebaseTokenHandler";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOGGER_TAG, "Refreshed token");
        Metrics.RegisterToken(refreshedToken);
    }

}
