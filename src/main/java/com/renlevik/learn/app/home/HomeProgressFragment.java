/*
 * Fills the home screen's progress card with a word count and minutes spent for the current
 * learning journey. onViewCreated keeps the two label views. Each onStart resets them and, when a
 * journey id is stored, sends a journey-stats request through the learning service REST client,
 * writing the totals into the labels when the response arrives. In screenshot mode fixed sample
 * numbers are shown and no request is made.
 */
package com.renlevik.learn.app.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.JourneyStatsRequest;
import com.renlevik.learn.service.learning.JourneyStatsResponse;
import com.renlevik.learn.service.learning.JourneyStatsRestMessage;

public class HomeProgressFragment extends Fragment {
    private static final String LOGGER_TAG = "HomeProgressFragment";

    /**
     * Set in onViewCreated and read in onStart and in the response callback, so onStart relies on
     * the view having been created first.
     */
    private TextView wordCountTextView;
    private TextView timeSpentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.renlevik.learn.R.layout.fragment_home_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.wordCountTextView = (TextView)(view.findViewById(com.renlevik.learn.R.id.word_count_label));
        this.timeSpentTextView = (TextView)(view.findViewById(com.renlevik.learn.R.id.time_spent_label));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screenshot mode skips the network entirely, so the captured screens look the same
        // whatever the account state.
        if(SayHiLearnApplicationContext.isTakingScreenshots()) {
            this.wordCountTextView.setText("176");
            this.timeSpentTextView.setText("53");
        } else {
            // Reset before every request so a restart never shows figures from an earlier journey
            // while new stats load; with no journey set they simply stay at zero.
            this.wordCountTextView.setText("0");
            this.timeSpentTextView.setText("0");

            // Stats are only loaded when a current journey is set.
            if (LearnPreferencesFactory.getCurrentJourneyId() != null) {
                JourneyStatsRequest request = new JourneyStatsRequest(LearnPreferencesFactory.getCurrentJourneyId());
                // A new request is sent on every onStart, so returning to the home screen
                // refreshes the figures.
                LearningServiceRestClient.submitRequest(new JourneyStatsRestMessage(request, new LearningServiceRestResponseHandler<JourneyStatsResponse>() {
                    @Override
                    public void onSuccess(final JourneyStatsResponse statsResponse) {
                        Log.i(LOGGER_TAG, "Got stats! " + statsResponse.getTotalWords());
                        // The response is delivered through the REST client's handler, so the
                        // labels are updated on the UI thread. A fragment that has left its
                        // screen meanwhile shows nothing.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The "%d" format turns each numeric total into text; for example,
                                // a total of 42 words shows as "42".
                                wordCountTextView.setText(String.format("%d", statsResponse.getTotalWords()));
                                timeSpentTextView.setText(String.format("%d", statsResponse.getTotalMinutes()));
                            }
                        });
                    }

                    @Override
                    public void onError(int statusCode) {
                        // The error is only logged, so the labels keep the zeros set before the
                        // request.
                        Log.e(LOGGER_TAG, "Got an error (" + statusCode + ") while attempting to load stats");
                    }
                }));
            }
        }
    }
}
