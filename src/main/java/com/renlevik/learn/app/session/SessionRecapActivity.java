/*
 * Shows the recap of a finished learning session. It loads the session named by the SessionId
 * extra through the learning service, then fills in elapsed minutes and phrase count and logs a
 * load metric carrying the intent's l1, l2 and duration extras. The service response also sets a
 * flag, shared with the Done and Finish handlers, saying whether this is the user's first finished
 * session. If it is and the user is not signed in by SMS, those handlers open the sign-in nag
 * before closing. In screenshot mode a locally built response replaces the request, and the
 * feedback button opens a survey URL from resources.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.account.SignInNagActivity;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.learning.JourneySessionRequest;
import com.renlevik.learn.service.learning.JourneySessionResponse;
import com.renlevik.learn.service.learning.JourneySessionRestMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SessionRecapActivity extends LearnBaseActivity {
    static final String LOGGER_TAG = "SessionRecapActivity";
    /**
     * Stays false until a successful session response sets it, so a Done or Finish tap made before
     * the response arrives, or after a load error, closes the screen without the sign-in nag.
     */
    private boolean isUsersFirstEverFinishedSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_session_recap);
        Metrics.LogEvent("SessionRecapActivity.onCreate");

        // Read once when the screen is created; any stored authentication type other than the SMS
        // name, null included, counts as not signed in.
        final boolean isUserSignedIn = Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString());
        setIsUsersFirstEverFinishedSession(false);
        final SessionRecapActivity context = this;

        Button doneButton = (Button) findViewById(R.id.done_session_btn);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Session Recap.Done");
                // The nag activity is started before finish(), so it stays open after this screen
                // closes.
                if (getIsUsersFirstEverFinishedSession() && !isUserSignedIn) {
                    Intent intent = new Intent(context, SignInNagActivity.class);
                    intent.putExtra("isRecognizedDeviceNag", false);
                    startActivity(intent);
                }

                SessionRecapActivity.this.finish();
            }
        });

        Button finishSessionButton = (Button) findViewById((R.id.finish_session_btn));
        finishSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Session Recap.Finished");
                // Same rule as Done; the two buttons differ only in the metric event they log.
                if (getIsUsersFirstEverFinishedSession() && !isUserSignedIn) {
                    Intent intent = new Intent(context, SignInNagActivity.class);
                    intent.putExtra("isRecognizedDeviceNag", false);
                    startActivity(intent);
                }

                SessionRecapActivity.this.finish();
            }
        });

        Button submitFeedbackButton = (Button) findViewById(R.id.submit_session_feedback_btn);
        submitFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Session Recap.Feedback");
                String surveyUrl = getString(R.string.session_recap_survey_url);
                SessionRecapActivity.this.viewIntentURI(surveyUrl);
            }
        });

        JourneySessionRequest requestObj = new JourneySessionRequest();
        requestObj.setJourneySessionId(getIntent().getStringExtra("SessionId"));
        // The handler is built in every case but only submitted when screenshots are not being
        // taken.
        JourneySessionRestMessage message = new JourneySessionRestMessage(requestObj, new LearningServiceRestResponseHandler<JourneySessionResponse>() {
            @Override
            public void onSuccess(JourneySessionResponse response) {
                Log.d(LOGGER_TAG, "Got learning session: " + response.getSessionId());
                setIsUsersFirstEverFinishedSession(response.getIsUsersFirstEverFinishedSession());
                SessionRecapActivity.this.updateSessionRecapData(response);
            }

            @Override
            public void onError(int errorCode) {
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to load journey session");
                ErrorNotice.showNotice(SessionRecapActivity.this.getString(R.string.service_error_session_recap));
            }
        });

        // Screenshot mode shows fixed figures without contacting the service: 51 phrases and a
        // start time 20 minutes back, which is 20 * 60 * 1000 = 1,200,000 ms and displays as 20.
        if (SayHiLearnApplicationContext.isTakingScreenshots()) {
            JourneySessionResponse response = new JourneySessionResponse();
            response.setNumberOfPhrases(51);
            response.setStartTime(new Date(System.currentTimeMillis() - 20 * 60 * 1000));
            updateSessionRecapData(response);
        } else {
            LearningServiceRestClient.submitRequest(message);
        }
    }

    public boolean getIsUsersFirstEverFinishedSession() {
        return isUsersFirstEverFinishedSession;
    }

    public void setIsUsersFirstEverFinishedSession(boolean isUsersFirstEverFinishedSession) {
        this.isUsersFirstEverFinishedSession = isUsersFirstEverFinishedSession;
    }

    /**
     * Posts the view updates to the UI thread, so it can be called both from onCreate and from the
     * service response handler whichever thread that runs on; the extras it reads are those of the
     * intent that started this activity.
     */
    private void updateSessionRecapData(final JourneySessionResponse responseObj) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView timeLabel = (TextView) findViewById(R.id.session_time_label);
                TextView phrasesLabel = (TextView) findViewById(R.id.session_phrases_label);

                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(responseObj.getStartTime());
                // Elapsed minutes are truncated by integer division and raised to at least 1: a
                // start 90 seconds ago gives 90,000 / 60,000 = 1, and one 30 seconds ago gives 0,
                // shown as 1.
                String sessionTime = String.format("%d", Math.max((Calendar.getInstance().getTimeInMillis() - startTimeCal.getTimeInMillis()) / (60 * 1000), 1));
                timeLabel.setText(sessionTime);

                String sessionPhrases = String.format("%d", responseObj.getNumberOfPhrases());
                phrasesLabel.setText(sessionPhrases);

                Map<String, String> metricsProperties = new HashMap<>();
                metricsProperties.put("l1", getIntent().getStringExtra("l1"));
                metricsProperties.put("l2", getIntent().getStringExtra("l2"));
                metricsProperties.put("duration", getIntent().getStringExtra("duration"));
                metricsProperties.put("sessionTime", sessionTime);
                metricsProperties.put("sessionPhrases", sessionPhrases);
                // The minute count is parsed back from its string and compared with the duration
                // extra parsed as an integer, e.g. 20 against "15" logs true and 12 against "15"
                // logs false.
                metricsProperties.put("durationReached", Metrics.BooleanString(Integer.parseInt(sessionTime) >= Integer.parseInt(getIntent().getStringExtra("duration"))));
                Metrics.LogEvent("Session Recap.Load", metricsProperties);
            }
        });
    }
}
