/*
 * Shows the recap screen after a placement test, reading the language pair, the journey id, and
 * both the originally chosen and the current duration and theme from the launching intent. The
 * isTestComplete extra picks the complete or partial heading and body text, and decides whether
 * the resume button appears. Done and Home both log a metric and finish the activity. Start
 * learning passes the originally chosen settings to PlacementTestUtils to load a journey and
 * create a timed session, while Resume creates a sequential session on the given journey with the
 * current settings. Every button event reuses the one metric map built in onCreate, so all of them
 * carry the completion flag.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.PlacementTestUtils;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PlacementTestRecapActivity extends LearnBaseActivity {

  private static final String LOGGER_TAG = "PTestRecapActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_placement_test_recap);

    final TextView headingTextView = (TextView)this.findViewById(R.id.placement_test_recap_heading);
    final TextView bodyTextView = (TextView)this.findViewById(R.id.placement_test_recap_body);
    Button startButton = (Button)this.findViewById(R.id.placement_test_recap_start_button);
    Button resumeButton = (Button)this.findViewById(R.id.placement_test_recap_resume_button);
    Button homeButton = (Button)this.findViewById(R.id.placement_test_recap_home_button);
    Button doneButton = (Button)this.findViewById(R.id.placement_test_recap_done_button);

    // Defaults to false when the extra is absent, so a caller that omits it gets the partial recap
    // with the resume button shown.
    final boolean isTestComplete = this.getIntent().getBooleanExtra("isTestComplete", false);

    final LanguageCode l1 = LanguageCode.forValue(getIntent().getStringExtra("l1"));
    final LanguageCode l2 = LanguageCode.forValue(getIntent().getStringExtra("l2"));

    // The key is spelled JourneyId, unlike the lower-camel keys around it, so callers must use
    // this exact spelling; only the Resume button reads the value.
    final String journeyId = getIntent().getStringExtra("JourneyId");

    final String originallySelectedDuration = getIntent().getStringExtra("originallySelectedDuration");
    final String originallySelectedThemeName = getIntent().getStringExtra("originallySelectedThemeName");
    final String originallySelectedThemeLabel = getIntent().getStringExtra("originallySelectedThemeLabel");

    final String currentDuration = getIntent().getStringExtra("currentDuration");
    final String currentThemeName = getIntent().getStringExtra("currentThemeName");
    final String currentThemeLabel = getIntent().getStringExtra("currentThemeLabel");

    if (isTestComplete) {
      headingTextView.setText(getString(R.string.placement_recap_complete_heading));
      bodyTextView.setText(getString(R.string.placement_recap_complete_body));
      resumeButton.setVisibility(View.GONE);
    } else {
      headingTextView.setText(getString(R.string.placement_recap_partial_heading));
      bodyTextView.setText(getString(R.string.placement_recap_partial_body));
      resumeButton.setVisibility(View.VISIBLE);
    }

    // metrics
    final Map<String, String> metricParameters = new HashMap<>();
    metricParameters.put("isTestComplete", Metrics.BooleanString(isTestComplete));
    Metrics.LogEvent(LOGGER_TAG + ".onCreate", metricParameters);

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Metrics.LogEvent(LOGGER_TAG + ".Done", metricParameters);
        finish();
      }
    });

    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Metrics.LogEvent(LOGGER_TAG + ".Home", metricParameters);
        finish();
      }
    });

    // Held as a Context so the anonymous listeners below can pass the activity, since inside them
    // this refers to the listener.
    final Context activity = this;

    startButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Metrics.LogEvent(LOGGER_TAG + ".StartLearning", metricParameters);

        // Example: a partial test whose original theme label is placement-test starts on basics-1,
        // a partial test with any other label keeps that label, and a complete test passes null
        // whatever the label.
        String themeLabel = originallySelectedThemeLabel;

        if (isTestComplete) {
          themeLabel = null;
        } else if (Objects.equals(originallySelectedThemeLabel, "placement-test")) {
          themeLabel = "basics-1";
        }

        // The arguments are positional, so their order must match the utility's signature; the
        // originally selected duration appears twice, once beside the chosen theme label and once
        // in the trailing group of original settings.
        PlacementTestUtils.loadJourneyAndCreateJourneySession(
            l1,
            l2,
            activity,
            JourneySessionCreateRequest.JourneySessionType.Timed,
            false,
            originallySelectedDuration,
            themeLabel,
            originallySelectedDuration,
            originallySelectedThemeName,
            originallySelectedThemeLabel
        );
      }
    });

    resumeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        Metrics.LogEvent(LOGGER_TAG + ".ResumeTest", metricParameters);

        // Unlike Start, this reuses journeyId from the intent instead of loading a journey, and
        // passes the current settings first and the original ones after them.
        PlacementTestUtils.createJourneySession(
            l1,
            l2,
            activity,
            journeyId,
            JourneySessionCreateRequest.JourneySessionType.Sequential,
            true,
            true,
            currentDuration,
            currentThemeName,
            currentThemeLabel,
            originallySelectedDuration,
            originallySelectedThemeName,
            originallySelectedThemeLabel
        );
      }
    });

  }
}
