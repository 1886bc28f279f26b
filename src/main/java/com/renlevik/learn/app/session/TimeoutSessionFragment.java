/*
 * A dialog shown when a learning session times out, with one button that ends the session. The
 * host activity must implement the listener interface or attaching throws. The button calls the
 * host's endLearningSessionFromTimeout, and the reference is dropped on detach. The fragment
 * itself does not dismiss on the tap.
 */
package com.renlevik.learn.app.session;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;

public class TimeoutSessionFragment extends DialogFragment {

    private static final String LOGGER_TAG = "TimeoutSessionFragment";

    public interface TimeoutSessionFragmentListener {
        void endLearningSessionFromTimeout();
    }

    private TimeoutSessionFragmentListener timeoutSessionFragmentListener;

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public TimeoutSessionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_timeout, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TimeoutSessionFragmentListener) {
            timeoutSessionFragmentListener = (TimeoutSessionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement TimeoutSessionFragmentListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Metrics.LogEvent("TimeoutSessionFragment.onViewCreated");

        Button endSessionButton = (Button) getView().findViewById(R.id.timeout_session_btn);
        endSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Timeout Fragment.End Session");
                Log.i(LOGGER_TAG, "End session clicked");
                // The listener is set in onAttach, and a click can only arrive while the view
                // exists, which ends before onDetach clears it.
                timeoutSessionFragmentListener.endLearningSessionFromTimeout();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        timeoutSessionFragmentListener = null;
    }
}
