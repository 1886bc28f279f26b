/*
 * Tests the daily reminder receiver. Firing the scheduled alarm must post a notification with the
 * reminder title, a text naming the L2, and a content intent that opens SplashActivity. The
 * message family must also follow the number of days since the last launch. group maps a posted
 * text back to the string-resource family it came from by filling each template's L2 placeholders
 * and comparing.
 */
package com.renlevik.learn.app.reminders;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.service.LanguageCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderReceiverTest {
    /**
     * One day in milliseconds, 86400000, as a long so that multiplying it by an int day count
     * cannot overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
    }

    /**
     * Read back by the receiver's request code, used here as the notification id; null when
     * nothing was posted.
     */
    private Notification posted() {
        return notifications.getNotification(DailyReminderReceiver.DAILY_REMINDER_REQUEST_CODE);
    }

    /** The message prefix whose template, with the L2 put in, is the text; null if none is. */
    private String group(String text) {
        // Each family is numbered from 1. getIdentifier returns 0 for the first name that does not
        // exist, which ends that family; if reminder_content_1 to _3 exist, the loop stops at _4.
        for (String prefix : new String[] {"reminder_content_", "reminder_apology_", "reminder_reengage_"}) {
            for (int n = 1, id; (id = app.getResources().getIdentifier(prefix + n, "string", app.getPackageName())) != 0; n++) {
                // Both placeholders are filled with the Spanish noun and the Mexican adjective
                // strings, matching the SpanishMexico L2 these tests use.
                String expected = app.getString(id).replace("[NOUN_L2]", app.getString(R.string.language_es))
                        .replace("[ADJ_L2]", app.getString(R.string.adjectival_es_MX));
                if (expected.equals(text))
                    return prefix;
            }
        }
        return null;
    }

    @Test
    public void theAlarmPostsATitledReminderNamingTheL2ThatOpensTheApp() throws Exception {
        Host.launch(SplashActivity.class, 3000);
        // Schedules 19:00, then fires that alarm through Robolectric's shadow instead of waiting
        // for the clock. The test waits up to 2000 ms for the notification to be posted.
        ReminderManager.setReminder(app, DailyReminderReceiver.class, 19, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.runUntil(() -> posted() != null, 2000);

        Notification notification = posted();
        assertEquals(app.getString(R.string.reminder_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text has to match a reminder_content_ template, the family expected right after a
        // launch.
        assertEquals(text, "reminder_content_", group(text));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theMessageFollowsTheDaysSinceTheLastLaunch() {
        LearnPreferencesFactory.setSelectedL2(LanguageCode.SpanishMexico);
        // Each case pairs days since the last launch with the expected family, where null means no
        // notification: 3 gives content, 4 apology, 5 none, 7 to 30 reengage, and 31 none. The
        // extra 60000 ms moves the launch one minute past the whole-day count, so for 4 the launch
        // is 4 × 86400000 + 60000 ms in the past.
        String[][] cases = {{"3", "reminder_content_"}, {"4", "reminder_apology_"}, {"5", null}, {"7", "reminder_reengage_"},
                {"14", "reminder_reengage_"}, {"30", "reminder_reengage_"}, {"31", null}};
        for (String[] c : cases) {
            LearnPreferencesFactory.setLastLaunchTimeMS(System.currentTimeMillis() - Integer.parseInt(c[0]) * DAY - 60000);
            // The receiver is called directly with an intent addressed to itself, not through an
            // alarm.
            new DailyReminderReceiver().onReceive(app, new Intent(app, DailyReminderReceiver.class));
            Notification notification = posted();
            if (c[1] == null) {
                assertNull(c[0], notification);
            } else {
                String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                assertEquals(c[0] + ": " + text, c[1], group(text));
            }
            ((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();
        }
    }
}
