/*
 * Checks the placement-test recap, built directly from an intent without running a test: which
 * texts and buttons it shows for a complete or a partial test, and which session its Start and
 * Resume buttons lead to. recap fills the same extras a placement session passes, with a fixed
 * session id and the current journey, and shows the activity through Host. Each test starts from
 * the home screen, so the journey exists and comeBack can read its theme afterwards.
 */
package com.renlevik.learn.app.session;

import android.content.Intent;
import android.view.View;

import com.renlevik.android.networking.ASRWorker;
import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.Host;

import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.comeBack;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.launchHome;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.next;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlacementTestRecapActivityTest {
    /**
     * Set fresh by setUp before each test; recap uses it as the context of its intents.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        home = launchHome();
    }

    @After
    public void tearDown() {
        // Stops the recorder after each test, so none runs on into the next.
        ASRWorker.stopRecordingUntilIdle();
    }

    /** The recap as a placement-test session ends: its extras plus isTestComplete. */
    private PlacementTestRecapActivity recap(boolean complete, String originalLabel, String originalName) {
        // Only completion and the original theme vary between calls; the current theme is always
        // the placement test, and both durations are always 15.
        Intent intent = new Intent(home, PlacementTestRecapActivity.class)
                .putExtra("SessionId", "ended-session").putExtra("JourneyId", LearnPreferencesFactory.getCurrentJourneyId())
                .putExtra("l1", "eng-usa").putExtra("l2", "spa-mex").putExtra("isPlacementTest", true)
                .putExtra("originallySelectedDuration", "15").putExtra("originallySelectedThemeLabel", originalLabel)
                .putExtra("originallySelectedThemeName", originalName).putExtra("currentDuration", "15")
                .putExtra("currentThemeLabel", "placement-test").putExtra("currentThemeName", "Placement Test")
                .putExtra("isTestComplete", complete);
        // Host.show builds and shows the activity for this intent and returns it.
        return Host.show(intent);
    }

    @Test
    public void textsByCompletionAndHomeAndDoneClose() {
        PlacementTestRecapActivity complete = recap(true, "travel", "Travel");
        assertEquals(home.getString(R.string.placement_recap_complete_heading), text(complete, R.id.placement_test_recap_heading));
        assertEquals(home.getString(R.string.placement_recap_complete_body), text(complete, R.id.placement_test_recap_body));
        // A complete test offers no Resume.
        assertEquals(View.GONE, complete.findViewById(R.id.placement_test_recap_resume_button).getVisibility());
        complete.findViewById(R.id.placement_test_recap_done_button).performClick();
        assertTrue(complete.isFinishing());

        PlacementTestRecapActivity partial = recap(false, "travel", "Travel");
        assertEquals(home.getString(R.string.placement_recap_partial_heading), text(partial, R.id.placement_test_recap_heading));
        assertEquals(home.getString(R.string.placement_recap_partial_body), text(partial, R.id.placement_test_recap_body));
        assertEquals(View.VISIBLE, partial.findViewById(R.id.placement_test_recap_resume_button).getVisibility());
        // Home finishes the partial recap, just as Done finishes the complete one.
        partial.findViewById(R.id.placement_test_recap_home_button).performClick();
        assertTrue(partial.isFinishing());
        // the screens it starts replace it, so Home and Done land on home
        assertTrue(LearningSessionActivityTest.noHistory(partial));
    }

    @Test
    public void startPicksThemeByCompletionForTimedSessionAndResumeGoesOnWithTest() {
        // complete: no theme asked for, the journey keeps its own (basics-1), not the original
        recap(true, "travel", "Travel").findViewById(R.id.placement_test_recap_start_button).performClick();
        // next gives the intent the recap started, not a built screen.
        Intent started = next(SessionPreviewActivity.class);
        assertEquals("basics-1", started.getStringExtra("currentThemeLabel"));
        assertEquals("travel", started.getStringExtra("originallySelectedThemeLabel"));
        // The duration is 15, as passed to recap.
        assertEquals("15", started.getStringExtra("currentDuration"));
        assertFalse(started.getBooleanExtra("isPlacementTest", true));

        // partial: the original theme, or basics-1 when the original was the placement test
        recap(false, "travel", "Travel").findViewById(R.id.placement_test_recap_start_button).performClick();
        assertEquals("travel", next(SessionPreviewActivity.class).getStringExtra("currentThemeLabel"));
        recap(false, "placement-test", "Placement Test").findViewById(R.id.placement_test_recap_start_button).performClick();
        // The original theme was the test itself, so the journey's basics-1 is used instead.
        assertEquals("basics-1", next(SessionPreviewActivity.class).getStringExtra("currentThemeLabel"));
        // The home screen, on coming back, shows Basics 1 as its theme.
        comeBack(home);
        assertEquals("Basics 1", text(home, R.id.theme_name_label));

        // Resume: a Sequential session, straight into the session with the current settings
        recap(false, "travel", "Travel").findViewById(R.id.placement_test_recap_resume_button).performClick();
        // Resume skips the preview: the intent names the session screen itself.
        Intent resumed = next(LearningSessionActivity.class);
        assertTrue(resumed.getBooleanExtra("isPlacementTest", false));
        assertEquals("placement-test", resumed.getStringExtra("currentThemeLabel"));
        // The resumed test stays on the current journey.
        assertEquals(LearnPreferencesFactory.getCurrentJourneyId(), resumed.getStringExtra("JourneyId"));
        comeBack(home);
        // The home screen shows Placement Test as its theme again.
        assertEquals("Placement Test", text(home, R.id.theme_name_label));
    }
}
