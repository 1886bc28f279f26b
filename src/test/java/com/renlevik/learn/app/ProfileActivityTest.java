/*
 * Tests ProfileActivity for a signed-in SMS account and for a device with no stored
 * authentication. account polls the backend with the stored token until the returned user passes a
 * check; this is how name saves are confirmed. Done on the last name, leaving the first name,
 * pausing and back each send names, and a newly shown profile reads them back. The language test
 * changes the native and target spinners, then checks the supported L2s, the stored selections and
 * the title HomeActivity shows. The reminder test toggles the switch and picks a time, then checks
 * the preference, the label and the scheduled alarm.
 */
package com.renlevik.learn.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.account.LanguageHelper;
import com.renlevik.learn.app.account.SmsSignIn;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;
import com.renlevik.learn.service.account.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.Predicate;

import stubs.launcher.Host;
import stubs.launcher.ShadowTaskStackBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTaskStackBuilder.class)
public class ProfileActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final Intent profileIntent = new Intent(app, ProfileActivity.class);

    @Before
    public void setUp() {
        // Starts the app through SmsSignIn before each test, so every test begins from the same
        // launched state.
        SmsSignIn.startApp();
    }

    /** The stand-in's account for the stored token, fetched through the app's request, once it passes the check. */
    private static boolean account(Predicate<User> check) {
        // Each attempt makes a fresh synchronous request with the stored token, for up to 10000
        // ms, so a save that reaches the backend late still passes. The result is false if the
        // check never holds.
        return Host.runUntil(() -> {
            GetUserResponse reply = LearningServiceRestClient.submitSyncRequest(
                    new GetUserRestRequest(LearnPreferencesFactory.getTokenId(), null));
            return check.test(reply.getUser());
        }, 10000);
    }

    @Test
    public void signedInShowsTheAccountAndSavesOnlyTheChangedName() {
        String number = SmsSignIn.newNumber();
        SmsSignIn.signIn(number);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup();
        ProfileActivity profile = controller.get();
        EditText first = (EditText) profile.findViewById(R.id.profile_first_name_input);
        EditText last = (EditText) profile.findViewById(R.id.profile_last_name_input);
        TextView phone = (TextView) profile.findViewById(R.id.profile_phone_number_text_view);
        // The shown number, stripped to digits, must equal country code 1 followed by the local
        // number, e.g. local 5550100 shown formatted reduces to 15550100. This marks that the
        // account data has loaded.
        assertTrue(Host.runUntil(() -> phone.getText().toString().replaceAll("[^0-9]", "").equals("1" + number), 10000));

        // Done on the last name sends it
        last.setText("Okafor");
        // onEditorAction with IME_ACTION_DONE takes the same path as the keyboard's Done key.
        last.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(account(u -> "Okafor".equals(u.getLastName())));

        // leaving the first name sends the first name only: the last name typed meanwhile stays local
        first.requestFocus();
        first.setText("Ada");
        // Appended rather than set, so the local last name differs from the saved one. The check
        // below then shows it was not sent.
        last.getText().append(" draft");
        // Moving focus to another view is what counts as leaving the first name field.
        profile.findViewById(R.id.profile_change_phone_number_button).requestFocus();
        assertTrue(account(u -> "Ada".equals(u.getFirstName()) && "Okafor".equals(u.getLastName())));

        // pausing sends both
        first.setText("Grace");
        last.setText("Hopper");
        // The controller calls onPause directly. resume below brings the activity back before the
        // back-button step.
        controller.pause();
        assertTrue(account(u -> "Grace".equals(u.getFirstName()) && "Hopper".equals(u.getLastName())));

        // back sends both and leaves
        controller.resume();
        first.setText("Amina");
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        assertTrue(account(u -> "Amina".equals(u.getFirstName()) && "Hopper".equals(u.getLastName())));

        // a fresh profile shows what the stand-in holds
        ProfileActivity again = Host.show(profileIntent);
        EditText firstAgain = (EditText) again.findViewById(R.id.profile_first_name_input);
        assertTrue(Host.runUntil(() -> "Amina".equals(firstAgain.getText().toString()), 10000));
        assertEquals("Hopper", ((EditText) again.findViewById(R.id.profile_last_name_input)).getText().toString());
    }

    /** The profile's native (0) and target (1) spinners, once the account's data has come in. */
    private static Spinner[] languageSpinners(ProfileActivity profile, String number) {
        TextView phone = (TextView) profile.findViewById(R.id.profile_phone_number_text_view);
        // Waits for the account data before reading the spinners, as the signed-in test does.
        assertTrue(Host.runUntil(() -> phone.getText().toString().replaceAll("[^0-9]", "").equals("1" + number), 10000));
        Host.advance(0);
        Spinner[] spinners = new Spinner[2];
        // Index 0 is the native-language fragment and index 1 the target one. Both hold a spinner
        // with the same id, so each is looked up inside its own fragment's view.
        int[] ids = {R.id.native_language_fragment_signed_in, R.id.language_fragment_signed_in};
        for (int i = 0; i < 2; i++)
            spinners[i] = (Spinner) profile.getSupportFragmentManager().findFragmentById(ids[i])
                    .getView().findViewById(R.id.language_selection_spinner);
        return spinners;
    }

    /** Home, as the user goes back to it: the title of its start-learning card for the loaded journey. */
    private String homeTitle(String expected) {
        Activity home = Host.show(new Intent(app, HomeActivity.class));
        TextView title = (TextView) home.findViewById(R.id.learn_language_title);
        // The result of runUntil is ignored and the title returned, so a mismatch shows up in the
        // caller's assertEquals with the actual title.
        Host.runUntil(() -> expected.equals(title.getText().toString()), 10000);
        return title.getText().toString();
    }

    @Test
    public void newLanguagesReloadTheTargetsAndStickThroughHome() {
        String number = SmsSignIn.newNumber();
        SmsSignIn.signIn(number);
        String english = app.getString(LanguageCode.EnglishUnitedStates.getLocalizedLocaleResourceId());
        String spanish = app.getString(LanguageCode.SpanishMexico.getLocalizedLocaleResourceId());
        String french = app.getString(LanguageCode.FrenchFrance.getLocalizedLocaleResourceId());
        Spinner[] spinners = languageSpinners(Host.show(profileIntent), number);
        assertEquals(english, spinners[0].getSelectedItem());
        assertEquals(spanish, spinners[1].getSelectedItem());

        // a new native language: the L2s come from the stand-in for it and the first is taken
        spinners[0].setSelection(indexOf(spinners[0], spanish));
        Host.advance(0);
        assertEquals(LanguageCode.SpanishMexico, LearnPreferencesFactory.getSelectedL1());
        assertEquals(Arrays.asList(LanguageCode.EnglishUnitedStates), LanguageHelper.getSupportedL2s());
        assertEquals(LanguageCode.EnglishUnitedStates, LearnPreferencesFactory.getSelectedL2());
        assertEquals(english, spinners[1].getSelectedItem());
        assertEquals(1, spinners[1].getCount());
        // Home must show the target just selected, confirming the choice was saved beyond the
        // profile.
        assertEquals("Speak English", homeTitle("Speak English"));
        // A new profile must show the stored pair, Spanish over English, so the selection sticks.
        spinners = languageSpinners(Host.show(profileIntent), number);
        assertEquals(spanish, spinners[0].getSelectedItem());
        assertEquals(english, spinners[1].getSelectedItem());

        // back to English, which offers two targets: French is chosen, then Spanish again
        spinners[0].setSelection(indexOf(spinners[0], english));
        Host.advance(0);
        assertEquals(Arrays.asList(LanguageCode.SpanishMexico, LanguageCode.FrenchFrance), LanguageHelper.getSupportedL2s());
        // Switching back to English selects the first offered L2, Spanish.
        assertEquals(LanguageCode.SpanishMexico, LearnPreferencesFactory.getSelectedL2());
        spinners[1].setSelection(indexOf(spinners[1], french));
        Host.advance(0);
        assertEquals("Speak French", homeTitle("Speak French"));
        spinners = languageSpinners(Host.show(profileIntent), number);
        assertEquals(english, spinners[0].getSelectedItem());
        assertEquals(french, spinners[1].getSelectedItem());
        spinners[1].setSelection(indexOf(spinners[1], spanish));
        Host.advance(0);
        assertEquals("Speak Spanish", homeTitle("Speak Spanish"));
    }

    /**
     * Linear search by displayed label. It fails the test with the label when it is not offered,
     * instead of passing -1 to setSelection.
     */
    private static int indexOf(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i)))
                return i;
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void noStoredAuthenticationTypeShowsTheProfileNotSignedIn() {
        // A null authentication type must be treated as signed out.
        LearnPreferencesFactory.setAuthenticationType(null);
        ProfileActivity profile = Host.show(profileIntent);
        assertTrue(profile.findViewById(R.id.profile_sign_in_button).isShown());
    }

    @Test
    public void remindersSwitchAndTimeSetAndCancelTheDailyAlarm() {
        ProfileActivity profile = Host.show(profileIntent);
        AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        TextView time = (TextView) profile.findViewById(R.id.reminders_time_label);
        // Defaults before any change: 7:00 PM, with reminders off.
        assertEquals("7:00 PM", time.getText().toString());
        assertFalse(LearnPreferencesFactory.isRemidersOn());

        profile.findViewById(R.id.reminders_switch).performClick();
        assertTrue(LearnPreferencesFactory.isRemidersOn());
        // The trigger time, read in the default time zone, must fall in hour 19, matching the 7:00
        // PM label.
        assertEquals(19, hourOf(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs()));

        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(7, 5) sets 07:05 on a 24-hour clock, so it is AM. The positive button applies
        // the choice.
        picker.updateTime(7, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Host.advance(0);
        // Stored as hour:minute without zero padding, so 7 and 5 give 7:5, while the label pads to
        // 7:05 AM.
        assertEquals("7:5", LearnPreferencesFactory.getRemindersTime());
        assertEquals("7:05 AM", time.getText().toString());
        // Exactly one alarm after the change, so the new time replaced the earlier alarm instead
        // of adding to it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertEquals(7, hourOf(at));

        // Turning the switch off must cancel the alarm, leaving none scheduled.
        profile.findViewById(R.id.reminders_switch).performClick();
        assertFalse(LearnPreferencesFactory.isRemidersOn());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Uses the default Calendar, so the hour is in the JVM's default time zone.
     */
    private static int hourOf(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
