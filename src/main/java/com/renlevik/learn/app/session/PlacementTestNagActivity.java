/*
 * Shows a placement-test prompt before a learning session. It reads the languages, journey,
 * duration and theme from its launch intent. Heading, body and start-button texts are chosen by
 * the isNewTest extra, and each button logs a metric event. Start creates a Sequential journey
 * session passing "placement-test", skip creates a Timed session on the intent's journey, and
 * cancel just closes the screen.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.PlacementTestUtils;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;

import java.util.HashMap;
import java.util.Map;

public class PlacementTestNagActivity extends LearnBaseActivity {

    private static final String LOGGER_TAG = "PTestNagActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placement_test_nag);

        TextView headingTextView = findViewById(R.id.placement_test_nag_heading);
        TextView bodyTextView = findViewById(R.id.placement_test_nag_body);
        Button startButton = findViewById(R.id.placement_test_nag_start_button);
        Button skipButton = findViewById(R.id.placement_test_nag_skip_button);
        Button cancelButton = findViewById(R.id.placement_test_nag_cancel_button);

        Intent intent = getIntent();
        // A missing extra defaults to true, which selects the new-test body and start-button
        // texts.
        final boolean isNewTest = intent.getBooleanExtra("isNewTest", true);
        final LanguageCode l1 = LanguageCode.forValue(intent.getStringExtra("l1"));
        // l2 is the language substituted into both body texts; l1 is only passed on to session
        // creation.
        final LanguageCode l2 = LanguageCode.forValue(intent.getStringExtra("l2"));
        final String originallySelectedDuration = intent.getStringExtra("originallySelectedDuration");
        // Read only by the skip path; the start path does not pass journeyId.
        final String journeyId = intent.getStringExtra("JourneyId");
        final String originallySelectedThemeName = intent.getStringExtra("originallySelectedThemeName");
        final String originallySelectedThemeLabel = intent.getStringExtra("originallySelectedThemeLabel");

        // Both bodies are built up front although only one is shown, each with l2 substituted in.
        String newPTestNagBody = StringUtils.getStringWithLanguageSubstitutions(R.string.placement_nag_new_body, l2, this);
        String inProgressPTestNagBody = StringUtils.getStringWithLanguageSubstitutions(R.string.placement_nag_in_progress_body, l2, this);

        if (isNewTest) {
            headingTextView.setText(getString(R.string.placement_nag_in_progress_heading));  // current string is same for both; change here if that's no longer the case
            bodyTextView.setText(newPTestNagBody);
            startButton.setText(getString(R.string.placement_nag_new_start_button));
        } else {
            // The in-progress branch differs from the new-test branch only in body text and
            // start-button label.
            headingTextView.setText(getString(R.string.placement_nag_in_progress_heading));
            bodyTextView.setText(inProgressPTestNagBody);
            startButton.setText(getString(R.string.placement_nag_in_progress_start_button));
        }

        // One parameter map is shared by all four events, so each is tagged with isNewTest.
        final Map<String, String> metricParameters = new HashMap<>();
        metricParameters.put("isNewTest", Metrics.BooleanString(isNewTest));
        Metrics.LogEvent(LOGGER_TAG + ".onCreate", metricParameters);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent(LOGGER_TAG + ".Cancel", metricParameters);
                // Cancel closes this screen and starts no session.
                finish();
            }
        });

        // Captured so the anonymous listeners can pass the activity, where this would refer to the
        // listener itself.
        final Context context = this;
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent(LOGGER_TAG + ".Start", metricParameters);
                // Uses the Sequential session type with true and the literal "placement-test".
                // originallySelectedDuration fills two argument positions, and journeyId is not
                // passed.
                PlacementTestUtils.loadJourneyAndCreateJourneySession(l1, l2, context,
                        JourneySessionCreateRequest.JourneySessionType.Sequential,
                        true,
                        originallySelectedDuration,
                        "placement-test",
                        originallySelectedDuration,
                        originallySelectedThemeName,
                        originallySelectedThemeLabel);
                // This activity is intentionally not finished here
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip creates a Timed session on journeyId from the intent, with both boolean
                // arguments false. The duration, theme name and theme label are each passed twice,
                // in two argument groups.
                Metrics.LogEvent(LOGGER_TAG + ".Skip", metricParameters);
                //noinspection ConstantConditions
                PlacementTestUtils.createJourneySession(l1, l2, context, journeyId, JourneySessionCreateRequest.JourneySessionType.Timed,
                        false, false, originallySelectedDuration, originallySelectedThemeName, originallySelectedThemeLabel,
                        originallySelectedDuration, originallySelectedThemeName, originallySelectedThemeLabel);
                // This activity is intentionally not finished here
            }
        });
    }
}
