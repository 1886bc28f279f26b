/*
 * A text view that, when its width is not fixed, shrinks to its widest wrapped line instead of
 * keeping the full width the first measure gives multi-line text. After the normal measure it
 * takes the largest line width, adds the compound padding, and measures again with that as an
 * AT_MOST limit.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

public class TightWrapTextView extends AppCompatTextView {

    public TightWrapTextView(Context context) {
        this(context, null);
    }

    public TightWrapTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TightWrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // An EXACTLY width is kept as given, and single-line text is left as first measured.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            final Layout layout = getLayout();
            final int linesCount = layout.getLineCount();
            if (linesCount > 1) {
                float textRealMaxWidth = 0;
                for (int n = 0; n < linesCount; n++)
                    textRealMaxWidth = Math.max(textRealMaxWidth, layout.getLineWidth(n));

                // For example, lines of 180.2 and 143.7 px measured at 200 with no padding give a
                // re-measure of at most 181. The padding is added back to the text's width.
                final int w = (int)Math.ceil(textRealMaxWidth) + getCompoundPaddingLeft() + getCompoundPaddingRight();
                // Re-measures only when the tight width is smaller, passing the height spec
                // through unchanged.
                if (w < getMeasuredWidth())
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                            heightMeasureSpec);
            }
        }
    }
}
