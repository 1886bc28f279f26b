/*
 * Exercises the home screen's Start button and holds helpers that the other home tests reuse.
 * launchHome prepares the backend, device settings and a finished onboarding, launches through
 * SplashActivity and waits until Start is enabled. next polls for the next started activity while
 * moving the clock forward, and comeBack replays pause through resume so the screen reloads. The
 * tests check what Start opens and with which extras. They cover the placement test nag on a new
 * journey, the microphone, network and theme checks in that order, and how sequential and timed
 * sessions are chosen as the placement test and history change.
 */
package com.renlevik.learn.app.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.onboarding.OnboardingState;
import com.renlevik.learn.app.session.PlacementTestNagActivity;
import com.renlevik.learn.app.session.SessionPreviewActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.learning.Theme;
import com.renlevik.learn.service.LanguageCode;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeStartLearningFragmentTest {
    /**
     * Set again by setUp before each test, so every test starts on a home screen whose journey and
     * themes have loaded.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        home = launchHome();
    }

    /** A fresh account on the home screen, onboarding done as Welcome and Reminders leave it. */
    public static HomeActivity launchHome() {
        // The mask has to be set before the splash launch because the launch chooses its screen
        // from it. The cast to HomeActivity fails if onboarding is not counted as done.
        Host.backend();
        Host.deviceSettings();
        LearnPreferencesFactory.setOnboardingStateMask(OnboardingState.WELCOME.getMaskValue() | OnboardingState.REMINDERS.getMaskValue());
        HomeActivity home = (HomeActivity) Host.launch(SplashActivity.class, 3000);
        // the journey and themes load in the background; Start is enabled once they are in
        Host.runUntil(() -> home.findViewById(R.id.start_learning_button).isEnabled(), 15000);
        return home;
    }

    /** The next activity the app starts, the clock moving on meanwhile. */
    public static Intent next() {
        // Uses a one-element array so the lambda can store what it finds. Each round polls for up
        // to 250 ms and, if nothing has started, advances the clock by 250 ms, for at most 80
        // rounds. A start scheduled up to about 20000 ms ahead is therefore still caught.
        final Intent[] started = {null};
        for (int i = 0; i < 80 && started[0] == null; i++) {
            Host.runUntil(() -> (started[0] = Host.nextStarted()) != null, 250);
            if (started[0] == null)
                Host.advance(250);
        }
        // Fails the test instead of returning null when no round found a started activity.
        assertNotNull("no activity started", started[0]);
        return started[0];
    }

    /**
     * Also compares the started component's class name with expected, so the test fails when a
     * different activity opened. Callers use the returned intent to read its extras or to show it.
     */
    public static Intent next(Class<? extends Activity> expected) {
        Intent intent = next();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The user comes back to the screen: it stops, restarts and waits for its loads. */
    public static void comeBack(Activity activity) {
        // Runs the callbacks in the order the platform uses when a user leaves a screen and
        // returns to it. The wait that follows has a condition that is never true, so it lasts its
        // full 1500 ms and gives the loads started on restart and resume time to finish.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        Host.runUntil(() -> false, 1500);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if the id is not on the screen.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsJourneyThemeAndDurationsAndStartsNagOnNewJourney() {
        // The first state: the journey's title and first theme are shown, and the spinner offers
        // three durations with 20 min selected.
        assertEquals("Speak Spanish", text(home, R.id.learn_language_title));
        assertEquals("Basics 1", text(home, R.id.theme_name_label));
        assertTrue(home.findViewById(R.id.start_learning_button).isEnabled());
        Spinner durations = home.findViewById(R.id.duration_spinner);
        assertEquals(3, durations.getCount());
        assertEquals("10 min", durations.getItemAtPosition(0));
        assertEquals("15 min", durations.getItemAtPosition(1));
        assertEquals("20 min", durations.getSelectedItem());

        // With 15 min chosen and no history, Start opens the nag for a new test. The nag receives
        // the journey, both language codes, and both the originally selected and the current
        // duration and theme.
        durations.setSelection(1);
        home.findViewById(R.id.start_learning_button).performClick();
        Intent nag = next(PlacementTestNagActivity.class);
        assertEquals(LearnPreferencesFactory.getCurrentJourneyId(), nag.getStringExtra("JourneyId"));
        assertEquals("eng-usa", nag.getStringExtra("l1"));
        assertEquals("spa-mex", nag.getStringExtra("l2"));
        assertTrue(nag.getBooleanExtra("isNewTest", false));
        assertEquals("15", nag.getStringExtra("originallySelectedDuration"));
        assertEquals("15", nag.getStringExtra("currentDuration"));
        assertEquals("basics-1", nag.getStringExtra("originallySelectedThemeLabel"));
        assertEquals("Basics 1", nag.getStringExtra("currentThemeName"));
    }

    @Test
    public void startChecksMicrophoneThenNetworkThenTheme() {
        // Microphone check: with RECORD_AUDIO denied, Start shows a dialog. Its positive button
        // requests the permission with the fragment's request code, which Robolectric records and
        // also reports as a started request-permissions intent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        home.findViewById(R.id.start_learning_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> shadowOf(home).getLastRequestedPermission() != null, 1000);
        assertEquals(HomeStartLearningFragment.MIC_PERMISSION_REQUEST_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Host.nextStarted().getAction());

        // Network check: the current active network is saved so it can be restored later. With no
        // active network, Start shows the no-internet toast and nothing starts within 500 ms.
        Host.deviceSettings();
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        home.findViewById(R.id.start_learning_button).performClick();
        assertEquals(home.getString(R.string.no_internet_toast), ShadowToast.getTextOfLatestToast());
        Host.runUntil(() -> false, 500);
        assertNull(Host.nextStarted());

        // back online, on a language pair the stand-in has no lessons for: no journey, no theme
        network.setActiveNetworkInfo(online);
        // German is selected before a new HomeActivity is shown. That screen's journey load then
        // ends in the get-journey error toast, and its Start opens nothing within 1000 ms.
        LearnPreferencesFactory.setSelectedL2(LanguageCode.GermanGermany);
        HomeActivity other = Host.show(new Intent(home, HomeActivity.class));
        Host.runUntil(() -> home.getString(R.string.service_error_submitting_get_journey).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // runUntil's result is not checked, so this assertion repeats the condition to fail when
        // the toast never appears.
        assertEquals(home.getString(R.string.service_error_submitting_get_journey), ShadowToast.getTextOfLatestToast());
        other.findViewById(R.id.start_learning_button).performClick();
        Host.runUntil(() -> false, 1000);
        assertNull(Host.nextStarted());
    }

    @Test
    public void startTakesSequentialOnPlacementTestNagWhileTestIsOpenAndTimedOnceThereIsHistory() {
        // the nag's Start puts the journey on the placement test: Start goes on with it
        home.findViewById(R.id.start_learning_button).performClick();
        // The nag is shown from its intent, and its Start button leads to a session preview. After
        // comeBack, home names the placement test as its theme, and Start goes straight to a
        // sequential preview marked as a placement test.
        Host.show(next(PlacementTestNagActivity.class)).findViewById(R.id.placement_test_nag_start_button).performClick();
        next(SessionPreviewActivity.class);
        comeBack(home);
        assertEquals("Placement Test", text(home, R.id.theme_name_label));
        home.findViewById(R.id.start_learning_button).performClick();
        Intent sequential = next(SessionPreviewActivity.class);
        assertTrue(sequential.getBooleanExtra("isPlacementTest", false));
        assertEquals("placement-test", sequential.getStringExtra("currentThemeLabel"));

        // another theme while the test is open and nothing else learnt: the nag, test in progress
        home.findViewById(R.id.themes_row).performClick();
        // Travel is picked by its label rather than its position once the list has loaded. The
        // themes activity finishes after the pick.
        ThemesActivity themes = Host.show(next(ThemesActivity.class));
        ListView list = themes.findViewById(R.id.themes_list);
        Host.runUntil(() -> list.getCount() > 0, 5000);
        for (int i = 0; i < list.getCount(); i++)
            if (((Theme) list.getItemAtPosition(i)).getLabel().equals("travel"))
                list.performItemClick(null, i, i);
        Host.runUntil(themes::isFinishing, 5000);
        comeBack(home);
        // isNewTest is read with a default of true, so a missing extra also fails. The nag shown
        // from this intent must label its Start button as an in-progress test.
        home.findViewById(R.id.start_learning_button).performClick();
        Intent inProgress = next(PlacementTestNagActivity.class);
        assertFalse(inProgress.getBooleanExtra("isNewTest", true));
        PlacementTestNagActivity nag = Host.show(inProgress);
        assertEquals(nag.getString(R.string.placement_nag_in_progress_start_button), text(nag, R.id.placement_test_nag_start_button));

        // after a timed session (Skip), Start makes a timed session of the chosen duration
        nag.findViewById(R.id.placement_test_nag_skip_button).performClick();
        next(SessionPreviewActivity.class);
        comeBack(home);
        ((Spinner) home.findViewById(R.id.duration_spinner)).setSelection(0);
        home.findViewById(R.id.start_learning_button).performClick();
        Intent timed = next(SessionPreviewActivity.class);
        assertFalse(timed.getBooleanExtra("isPlacementTest", true));
        assertEquals("10", timed.getStringExtra("currentDuration"));
        assertEquals("travel", timed.getStringExtra("currentThemeLabel"));
        assertEquals(LearnPreferencesFactory.getCurrentJourneyId(), timed.getStringExtra("JourneyId"));
        assertNotNull(timed.getStringExtra("SessionId"));
        comeBack(home);
        assertEquals("Travel", text(home, R.id.theme_name_label));

        // Start, then the user leaves home before the session fails to be created: the notice still shows
        Host.stopBackend();
        // The finally block restarts the backend even when the assertion fails.
        try {
            home.findViewById(R.id.start_learning_button).performClick();
            // Pause, stop and destroy run straight after the click, before the create-session
            // request fails. The error toast therefore has to come from work that outlives the
            // activity, and it gets up to 10000 ms to appear.
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(home);
            instrumentation.callActivityOnStop(home);
            instrumentation.callActivityOnDestroy(home);
            String error = home.getString(R.string.service_error_submitting_create_session);
            assertTrue(Host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            Host.backend();
        }
    }
}
