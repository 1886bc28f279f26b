/*
 * Walks the onboarding screens through SplashActivity, with setUp preparing the backend and device
 * settings before each test. The first-run test goes from Welcome to Reminders to Home. It checks
 * the legal links, the time picker, the saved reminder time and the daily RTC_WAKEUP alarm, then
 * that a later launch lands on home. The other tests check that Skip clears the reminder, that
 * OnboardingController picks the first step missing from the mask, and that going on while offline
 * shows a toast and stays put.
 */
package com.renlevik.learn.app.onboarding;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.reminders.DailyReminderReceiver;
import com.renlevik.learn.app.reminders.ReminderManager;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
    }

    /**
     * Read from the application's AlarmManager on each call, so it sees every alarm the app has
     * scheduled up to that point.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @Test
    public void firstStartWalksWelcomeThenRemindersThenHomeAndLaterStartsGoHome() {
        // No onboarding mask is set in this test, and the first launch must land on Welcome.
        // Host.describe supplies the failure message.
        Activity welcome = Host.launch(SplashActivity.class, 3000);
        assertTrue(Host.describe(welcome), welcome instanceof WelcomeActivity);
        TextView legal = welcome.findViewById(R.id.legal_disclaimer);
        // The legal text must hold exactly two link spans, whose URLs in either order are the
        // terms and privacy-policy strings.
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.getText().length(), URLSpan.class);
        assertEquals(2, links.length);
        String urls = links[0].getURL() + " " + links[1].getURL();
        assertTrue(urls, urls.contains(app.getString(R.string.sayhi_tos_url)) && urls.contains(app.getString(R.string.sayhi_privacy_policy_url)));
        assertTrue(legal.getText().toString().contains("Terms of Service"));

        // Next marks the Welcome step complete and starts Reminders, which the test shows itself
        // from the recorded intent.
        welcome.findViewById(R.id.onboarding_welcome_next).performClick();
        assertTrue(((WelcomeActivity) welcome).stepIsComplete());
        Activity reminders = Host.show(Host.nextStarted());
        assertTrue(reminders instanceof RemindersActivity);

        TextView time = reminders.findViewById(R.id.reminders_time_label);
        // The default is 7:00 PM, which the picker opens as hour 19, minute 0. Choosing 8:05
        // stores "8:5", with hour and minute unpadded, while the label shows "8:05 AM".
        assertEquals("7:00 PM", time.getText().toString());
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadowPicker = shadowOf(picker);
        assertEquals(19, shadowPicker.getHourOfDay());
        assertEquals(0, shadowPicker.getMinute());
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("8:5", LearnPreferencesFactory.getRemindersTime());
        assertEquals("8:05 AM", time.getText().toString());

        // Continue turns reminders on and schedules a repeating wake-up alarm at 8:05 local time.
        // Its interval is one day, 86400000 ms, and its pending intent targets
        // DailyReminderReceiver.
        reminders.findViewById(R.id.reminders_continue_button).performClick();
        assertTrue(LearnPreferencesFactory.isRemidersOn());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(DailyReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(((RemindersActivity) reminders).stepIsComplete());
        Intent next = Host.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        Host.follow(Host.show(next), 1000);

        // With both steps complete, a second launch through the splash must open home directly.
        Activity again = Host.launch(SplashActivity.class, 3000);
        assertTrue(Host.describe(again), again instanceof HomeActivity);
    }

    @Test
    public void skipCancelsTheReminderAndStillOpensHome() {
        // A 7:30 reminder is scheduled first so Skip has an alarm to cancel. With only WELCOME in
        // the mask, the splash opens Reminders.
        ReminderManager.setReminder(app, DailyReminderReceiver.class, 7, 30);
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.WELCOME.getMaskValue());
        Activity reminders = Host.launch(SplashActivity.class, 3000);
        assertTrue(Host.describe(reminders), reminders instanceof RemindersActivity);

        reminders.findViewById(R.id.reminders_skip_button).performClick();
        assertFalse(LearnPreferencesFactory.isRemidersOn());
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(HomeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void nextStepIsTheFirstNotDoneInTheOrderWelcomeRemindersHome() {
        // The mask is changed before each call. The answer depends on step order, not just on
        // which bits are set: REMINDERS without WELCOME still gives Welcome, and home comes only
        // when both bits are set.
        OnboardingController controller = OnboardingController.instance();
        LearnPreferencesFactory.setOnboardingStateMask(0);
        assertEquals(WelcomeActivity.class, controller.determineNextActivity());
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.REMINDERS.getMaskValue());
        assertEquals(WelcomeActivity.class, controller.determineNextActivity());
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.WELCOME.getMaskValue());
        assertEquals(RemindersActivity.class, controller.determineNextActivity());
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.WELCOME.getMaskValue() | OnboardingState.REMINDERS.getMaskValue());
        assertEquals(HomeActivity.class, controller.determineNextActivity());
    }

    @Test
    public void offlineNextShowsTheToastAndStays() {
        Activity welcome = Host.launch(SplashActivity.class, 3000);
        // After launch, the active network is replaced by a disconnected Wi-Fi entry. Next then
        // fails its network check: the toast shows, the step stays incomplete and no activity
        // starts.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        welcome.findViewById(R.id.onboarding_welcome_next).performClick();
        assertEquals(app.getString(R.string.no_internet_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(((WelcomeActivity) welcome).stepIsComplete());
        assertNull(Host.nextStarted());
    }
}
