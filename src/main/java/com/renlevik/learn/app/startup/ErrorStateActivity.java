/*
 * Shows the activity_error_state layout; the splash flow opens it, then finishes, when startup
 * loaded no current user.
 */
package com.renlevik.learn.app.startup;

import android.app.Activity;
import android.os.Bundle;

import com.renlevik.learn.R;

public class ErrorStateActivity extends Activity {
    private static final String LOGGER_TAG = ErrorStateActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error_state);
    }
}
