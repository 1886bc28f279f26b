/*
 * Checks under Robolectric that after a recording display has run and been ended, the next frame
 * the view draws still paints five circles, each fully transparent.
 */
package com.renlevik.android.audio;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingAnimationCanvasViewTest {
    @Test
    public void theBallsAreGoneOnceTheDisplayHasEnded() throws InterruptedException {
        RecordingAnimationCanvasView view = new RecordingAnimationCanvasView(RuntimeEnvironment.getApplication());
        // Gives the view nonzero bounds before anything is drawn.
        view.layout(0, 0, 400, 100);
        view.beginDisplay(RecordingAnimationCanvasView.UserPosition.PRIMARY_USER);
        Host.advance(1000);
        // the balls move and fade on the wall clock, a step each frame
        Thread.sleep(700);
        // Draws one frame mid-display so the animation has moved on before it is ended.
        view.draw(new Canvas());
        view.endDisplay();
        // Lets the ended display run out before the checked frame is drawn.
        Host.advance(300);

        // the frame the view is left with
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Five circles are still drawn, but each has alpha 0, so the balls are painted yet
        // invisible.
        assertEquals(5, drawn.getCirclePaintHistoryCount());
        for (int i = 0; i < 5; i++)
            assertEquals(0, drawn.getDrawnCircle(i).paint.getAlpha());
    }
}
