/*
 * Checks the placement-test nag reached from the home screen's start button: skip and start each
 * lead to a session preview with their own extras, and cancel finishes the nag. It borrows
 * launchHome, next, text and comeBack from the home screen's test; next gives the intent started
 * for the given class, which Host.show turns into a shown activity only where the test needs one.
 */
package com.renlevik.learn.app.session;

import android.content.Intent;

import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlacementTestNagActivityTest {
    @Test
    public void skipMakesTimedSessionStartPutsJourneyOnTestCancelCloses() {
        HomeActivity home = launchHome();
        home.findViewById(R.id.start_learning_button).performClick();
        PlacementTestNagActivity nag = Host.show(next(PlacementTestNagActivity.class));
        assertEquals(nag.getString(R.string.placement_nag_new_start_button), text(nag, R.id.placement_test_nag_start_button));

        nag.findViewById(R.id.placement_test_nag_skip_button).performClick();
        Intent timed = next(SessionPreviewActivity.class);
        // Skip carries the same journey on into a Timed session rather than a test, with duration
        // 20 and the journey's theme basics-1.
        assertNotNull(timed.getStringExtra("SessionId"));
        assertEquals(nag.getIntent().getStringExtra("JourneyId"), timed.getStringExtra("JourneyId"));
        assertFalse(timed.getBooleanExtra("isPlacementTest", true));
        assertEquals("20", timed.getStringExtra("currentDuration"));
        assertEquals("basics-1", timed.getStringExtra("currentThemeLabel"));
        assertEquals("Basics 1", timed.getStringExtra("originallySelectedThemeName"));

        // Start is pressed on the same nag, which is still shown; its extras point at the test and
        // keep the skipped choice as the original one.
        nag.findViewById(R.id.placement_test_nag_start_button).performClick();
        Intent test = next(SessionPreviewActivity.class);
        assertTrue(test.getBooleanExtra("isPlacementTest", false));
        assertEquals("placement-test", test.getStringExtra("currentThemeLabel"));
        assertEquals("Placement Test", test.getStringExtra("currentThemeName"));
        assertEquals("basics-1", test.getStringExtra("originallySelectedThemeLabel"));
        assertEquals("20", test.getStringExtra("originallySelectedDuration"));
        // it does not finish itself; keeping no history, it goes once the user leaves it for them
        assertFalse(nag.isFinishing());
        assertTrue(LearningSessionActivityTest.noHistory(nag));
        // Coming back, the home screen shows the placement test as its theme.
        comeBack(home);
        assertEquals("Placement Test", text(home, R.id.theme_name_label));

        nag.findViewById(R.id.placement_test_nag_cancel_button).performClick();
        // Cancel, unlike Skip and Start, finishes the nag itself.
        assertTrue(nag.isFinishing());
    }
}
