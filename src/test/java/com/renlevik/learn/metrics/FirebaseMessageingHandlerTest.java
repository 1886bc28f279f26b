/*
 * Tests the app's Firebase messaging and token services. The first test makes the app's process
 * look cached and hands a Pinpoint campaign message to FirebaseMessageingHandler. It then waits
 * for the posted notification and checks its title and text, fires its content intent, and waits
 * for SplashActivity to start. The second test checks that a token refresh and a new token each
 * log "Registering token" under the Metrics tag.
 */
package com.renlevik.learn.metrics;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renlevik.learn.app.startup.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import stubs.launcher.Host;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageingHandlerTest {
    @Test
    public void campaignPushReachesPinpointWhichShowsItAndATapOpensTheApp() throws Exception {
        // The app is in the background, so Pinpoint shows the campaign as a notification.
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the list that Robolectric's ActivityManager returns, so the app's
        // only entry is the cached one set up just above.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("pinpoint.campaign.campaign_id", "campaign-1");
        message.putString("pinpoint.campaign.campaign_activity_id", "activity-1");
        message.putString("pinpoint.notification.title", "Time to practise");
        // The title and body set here are what the notification's extras are checked against
        // below.
        message.putString("pinpoint.notification.body", "Ten minutes of Spanish?");
        // setupService creates the service and runs its onCreate before the message is handed to
        // it.
        Robolectric.setupService(FirebaseMessageingHandler.class).onMessageReceived(new RemoteMessage(message));

        // Pinpoint builds it off the main thread.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(() -> shadowOf(notifications).size() == 1, 5000));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("Time to practise", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten minutes of Spanish?", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // a tap goes to Pinpoint's receiver, which opens the app at its launcher activity
        shown.get(0).contentIntent.send();
        // peekNextStartedActivity leaves the intent on Robolectric's started-activity queue, so
        // the condition can be checked again on each poll until the launch appears.
        assertTrue(Host.runUntil(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && SplashActivity.class.getName().equals(started.getComponent().getClassName());
        }, 5000));
    }

    @Test
    public void tokenRefreshAndNewTokenAreRegisteredWithPinpoint() {
        // Logs are cleared first, so entry 0 under the Metrics tag comes from this call and not
        // from earlier work.
        ShadowLog.clear();
        Robolectric.setupService(FirebaseTokenHandler.class).onTokenRefresh();
        assertEquals("Registering token", ShadowLog.getLogsForTag("Metrics").get(0).msg);
        // the served firebase-messaging hands a new token to the messaging service
        ShadowLog.clear();
        Robolectric.setupService(FirebaseMessageingHandler.class).onNewToken("new-token");
        assertEquals("Registering token", ShadowLog.getLogsForTag("Metrics").get(0).msg);
    }
}
