package com.renlevik.learn.app.session;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner modification that also reports a "selection" of the currently selected item
 * to its OnItemSelectedListener.
 */

public class IssueSpinner extends AppCompatSpinner  {

    public IssueSpinner(Context context) {
        super(context);
    }
    public IssueSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public IssueSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Re-selecting the current position also notifies the listener, so choosing the same item
     * again still counts as a selection.
     */
    @Override
    public void setSelection(int position) {
        // Read before super.setSelection, because after that call the new position is always the
        // current one.
        boolean sameSelected = getSelectedItemPosition() == position;
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
