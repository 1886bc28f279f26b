// Stand-in for FirebaseInstanceIdService, which the served firebase-iid releases no longer hold.
// Written from the app's calls (FirebaseTokenHandler): a plain Service whose onTokenRefresh()
// subclasses override; nothing in the stand-in calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
