/*
 * Shows a short preview of the coming session, with the theme icon and name, its duration and a
 * heading naming the target language, then moves on after three seconds. The next screen is the
 * sound disclaimer unless music volume is already above half its maximum; in that case the
 * learning session starts directly. The launching intent's extras are forwarded either way. In
 * screenshot mode the wait is cut short and the volume check is skipped.
 */
package com.renlevik.learn.app.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.shared.StringUtils;
import com.renlevik.learn.learning.Theme;
import com.renlevik.learn.service.LanguageCode;

public class SessionPreviewActivity extends AppCompatActivity {

  private static final String LOGGER_TAG = "SessionPreviewActivity";

  private static final long PREVIEW_HOLD_TIME = 3 * DateUtils.SECOND_IN_MILLIS;

  private static final double VOLUME_THRESHOLD_PERCENTAGE = 0.5;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_session_preview);

    String currentThemeLabel = getIntent().getStringExtra("currentThemeLabel");

    ImageView themeImage = (ImageView) findViewById(R.id.theme_icon);
    themeImage.setImageResource(Theme.getResourceIdForTheme(currentThemeLabel));

    // Theme Name
    TextView themeNameTextView = (TextView) findViewById(R.id.theme_name_label);
    String currentThemeLabelName = getIntent().getStringExtra("currentThemeName");
    themeNameTextView.setText(currentThemeLabelName);

    TextView previewTitle = (TextView)this.findViewById(R.id.session_preview_title);
    TextView previewTimeTextView = (TextView)this.findViewById(R.id.session_preview_time_text_view);


    String l2String = getIntent().getStringExtra("l2");

    String currentDuration = getIntent().getStringExtra("currentDuration");

    // The placement test shows a fixed 3-5 range followed by the short minutes label; any other
    // theme shows the currentDuration extra, for example 10 followed by the same label.
    if (currentThemeLabel.equalsIgnoreCase("placement-test")) {
      previewTimeTextView.setText(String.format("3-5 %s", getString(R.string.minutes_short_label)));
    } else {
      previewTimeTextView.setText(String.format("%s %s",
        currentDuration, getString(R.string.minutes_short_label)));
    }

    previewTitle.setText(
      StringUtils.getStringWithLanguageSubstitutions(
        R.string.session_preview_heading,
        LanguageCode.forValue(l2String),
        this
      ).toUpperCase()
    );

    // Captured now so the timer callback can forward the same extras.
    final Bundle intentExtras = getIntent().getExtras();

    final Context activity = this;

    // Ticks every second, but onTick is empty; only onFinish, after PREVIEW_HOLD_TIME, does any
    // work.
    CountDownTimer timer = new CountDownTimer(PREVIEW_HOLD_TIME, DateUtils.SECOND_IN_MILLIS) {

      @Override
      public void onTick(long l) {
      }

      @Override
      public void onFinish() {
        // Skips navigation if the activity finished or was destroyed during the wait.
        if (!((Activity) activity).isDestroyed() && !((Activity) activity).isFinishing()) {

          Intent intent = new Intent(activity, SoundDisclaimerActivity.class);
          // don't show volume dialog if we are taking screenshots.
          if (!SayHiLearnApplicationContext.isTakingScreenshots()) {

            // Any failure while reading the volume is logged and leaves the disclaimer as the
            // destination.
            try {
              AudioManager audioManager = (AudioManager) SessionPreviewActivity.this.getSystemService(Context.AUDIO_SERVICE);

              if (audioManager != null) {
                // if volume is already turned up high enough, don't have to display the warning->pass activity intent that will launch lesson.
                if (shouldSkipSoundDisclaimer(audioManager)) {
                  intent = new Intent(activity, LearningSessionActivity.class);
                }
              }
            } catch (Exception e) {
              Log.e(LOGGER_TAG, e.toString());
            }
          }

          if (intentExtras != null) {
            intent.putExtras(intentExtras);
          }
          startActivity(intent);

          // Must follow startActivity so the fade applies to that transition.
          SessionPreviewActivity.this.overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out);
        }
      }
    }.start();

    if (SayHiLearnApplicationContext.isTakingScreenshots()) {
      // Cancels the scheduled finish and runs it at once, so the next screen opens without
      // waiting; because the volume check is skipped in this mode, that screen is the disclaimer.
      timer.cancel();
      timer.onFinish();
    }
  }

  /**
   * Worked example: with a maximum of 15 the threshold is (int)(0.5 * 15) = 7, so a volume of 8 or
   * more skips the disclaimer and 7 shows it; the cast truncates, so for an odd maximum the
   * cut-off rounds down.
   */
  public static boolean shouldSkipSoundDisclaimer(AudioManager audioManager) {
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > (int) (VOLUME_THRESHOLD_PERCENTAGE * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }
}
