/*
 * Tests the path from the home screen through the placement-test nag to the session preview,
 * checking what the preview shows and which activity follows it. preview() clicks the
 * start-learning button, shows the nag, clicks the chosen nag button and returns the intent for
 * the preview, which each test then shows. On the Skip path the preview's extras must reach the
 * sound disclaimer and then the learning session unchanged. On the Start path, with music turned
 * up past half volume, the next activity must be the learning session with the same SessionId.
 */
package com.renlevik.learn.app.session;

import android.content.Intent;
import android.media.AudioManager;
import android.widget.ImageView;

import com.renlevik.android.networking.ASRWorker;
import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.launcher.Host;

import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.launchHome;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.next;
import static com.renlevik.learn.app.home.HomeStartLearningFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionPreviewActivityTest {
    @After
    public void tearDown() {
        ASRWorker.stopRecordingUntilIdle();
    }

    /** From home through the nag: Skip makes a timed session, Start a placement test one. */
    private static Intent preview(int nagButton) {
        HomeActivity home = launchHome();
        home.findViewById(R.id.start_learning_button).performClick();
        // The nag must be shown before its button can be clicked; nagButton picks which of its two
        // buttons is clicked.
        Host.show(next(PlacementTestNagActivity.class)).findViewById(nagButton).performClick();
        return next(SessionPreviewActivity.class);
    }

    /** The drawable resource the preview's theme icon shows. */
    private static int icon(SessionPreviewActivity preview) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // it can be compared with an R.drawable constant.
        return shadowOf(((ImageView) preview.findViewById(R.id.theme_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewShowsSessionThenDisclaimerSpeaksAndOpensSession() {
        Intent created = preview(R.id.placement_test_nag_skip_button);
        SessionPreviewActivity preview = Host.show(created);
        assertEquals("SPANISH SESSION", text(preview, R.id.session_preview_title));
        assertEquals("Basics 1", text(preview, R.id.theme_name_label));
        assertEquals(R.drawable.ic_themes_basics_1, icon(preview));
        assertEquals("20 min", text(preview, R.id.session_preview_time_text_view));

        Intent disclaimer = next(SoundDisclaimerActivity.class);
        // Extras are compared by their string form, so every key and value the preview received
        // must reach the disclaimer.
        assertEquals(created.getExtras().toString(), disclaimer.getExtras().toString());
        Host.show(disclaimer);
        // spoken through the speech websocket stand-in and played; its end opens the session
        Intent session = next(LearningSessionActivity.class);
        assertEquals(created.getExtras().toString(), session.getExtras().toString());
    }

    @Test
    public void placementTestPreviewWithLoudMusicGoesStraightToSession() {
        Intent created = preview(R.id.placement_test_nag_start_button);
        SessionPreviewActivity preview = Host.show(created);
        AudioManager audio = preview.getSystemService(AudioManager.class);
        // One step above half the maximum, for example 8 when the maximum is 15; the test expects
        // this loudness to lead straight to the session.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, 0);
        assertEquals("Placement Test", text(preview, R.id.theme_name_label));
        assertEquals(R.drawable.ic_themes_placement_test, icon(preview));
        assertEquals("3-5 min", text(preview, R.id.session_preview_time_text_view));
        Intent session = next();
        assertEquals(LearningSessionActivity.class.getName(), session.getComponent().getClassName());
        // Only SessionId is compared here, not the whole extras as on the Skip path.
        assertEquals(created.getStringExtra("SessionId"), session.getStringExtra("SessionId"));
    }
}
