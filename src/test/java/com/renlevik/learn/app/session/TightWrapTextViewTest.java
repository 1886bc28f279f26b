/*
 * Checks, with real text measuring, that TightWrapTextView lays out a wrapping sentence in as many
 * lines as a plain TextView with the same padding and width limit.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, so that lines wrap
public class TightWrapTextViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aWrappedTextWithPaddingKeepsItsLines() {
        TextView plain = new TextView(app);
        TextView tight = new TightWrapTextView(app);
        for (TextView view : new TextView[] {plain, tight}) {
            view.setPadding(40, 0, 40, 0);
            view.setText("Buenos días, ¿cómo está usted esta mañana tan bonita?");
            // 300 px at most, minus 80 px of padding, leaves 220 px for the text.
            view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The plain view must wrap, or equal counts of one line would prove nothing.
        assertTrue(plain.getLayout().getLineCount() > 1);
        assertEquals(plain.getLayout().getLineCount(), tight.getLayout().getLineCount());
    }
}
