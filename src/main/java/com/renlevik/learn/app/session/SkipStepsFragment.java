/*
 * A full-screen dialog that asks why the learner wants to skip steps, offering two skip reasons or
 * a resume. Each button only records a reason, or clears it, and dismisses; the choice reaches the
 * host activity, which must implement the listener interface, only in onDestroy. A dismissal
 * without a button, such as back, leaves the reason null and so resumes the session, except while
 * the host is being recreated for a configuration change.
 */
package com.renlevik.learn.app.session;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.learning.SkipRequest;

public class SkipStepsFragment extends DialogFragment {

    private static final String LOGGER_TAG = "SkipStepsFragment";

    /**
     * Null means resume; it is not saved across recreation, so a recreated dialog starts with no
     * choice.
     */
    private SkipRequest.SkipReason skipReason;

    public interface SkipStepsFragmentListener {
        void skipLearningSteps(SkipRequest.SkipReason reason);
        void resumeLearningSession();
    }

    private SkipStepsFragmentListener skipStepsFragmentListener;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Uses a custom dialog background style; the window itself is stretched to full screen in
        // onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogBackground);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, in which case there is
        // no window to size.
        Dialog dialog = getDialog(); if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skip_steps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        Metrics.LogEvent("SkipStepsFragment.onViewCreated");

        Button alreadyKnowButton = (Button) getView().findViewById(R.id.already_known_button);
        alreadyKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Skip Fragment.Already Know It");
                skipReason = SkipRequest.SkipReason.ALREADY_KNOW;
                // Dismissing removes the fragment, which leads to onDestroy reporting the stored
                // reason to the host.
                getDialog().dismiss();
            }
        });
        Button notInterestedButton = (Button) getView().findViewById((R.id.not_interested_button));
        notInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Skip Fragment.Not Interested");
                skipReason = SkipRequest.SkipReason.NOT_INTERESTED;
                getDialog().dismiss();
            }
        });
        Button resumeSessionButton = (Button) getView().findViewById(R.id.resume_session_button);
        resumeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Skip Fragment.Cancel");
                skipReason = null;
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Runs before onDetach, so the listener is still set here.
        if (skipReason == null) {
            // A dialog recreated with its activity is still open, so the session stays paused
            if (!getActivity().isChangingConfigurations()) {
                skipStepsFragmentListener.resumeLearningSession();
            }
        } else {
            skipStepsFragmentListener.skipLearningSteps(skipReason);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means the listener is set for the callbacks made in onDestroy.
        if (context instanceof SkipStepsFragmentListener) {
            skipStepsFragmentListener = (SkipStepsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SkipStepsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        skipStepsFragmentListener = null;
    }
}
