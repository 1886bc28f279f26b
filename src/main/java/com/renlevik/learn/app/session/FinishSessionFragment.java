/*
 * Shows a full-screen dialog that asks whether to end the learning session. Either button stores
 * the choice in finish and dismisses the dialog. The choice reaches the hosting activity only in
 * onDestroy, through the listener obtained in onAttach. Destroying the fragment for any other
 * reason, such as a back press, reports whatever finish holds then.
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

public class FinishSessionFragment extends DialogFragment {

    private final static String LOGGER_TAG = "FinishSessionFragment";

    public interface FinishSessionFragmentListener  {
        public void finishSession(boolean finish);
    }

    private FinishSessionFragmentListener finishSessionFragmentListener;
    /**
     * Starts false, so a destroy with no button press reports false to the listener.
     */
    private boolean finish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogBackground);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the full-screen sizing
        // applies only in dialog mode.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_session_conf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Metrics.LogEvent("FinishSessionFragment.onViewCreated");

        Button continueButton = getView().findViewById(R.id.finish_session_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Session Finish Fragment.Finish");
                // Set before dismissing, because dismissal removes the fragment and its onDestroy
                // reads this flag.
                finish = true;
                getDialog().dismiss();
            }
        });

        Button cancelButton = getView().findViewById(R.id.finish_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Session Finish Fragment.Cancel");
                // Cancel stores false explicitly, so the listener learns the session should go on.
                finish = false;
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Called before super.onDestroy and before onDetach clears the listener, so the listener
        // is still set here.
        finishSessionFragmentListener.finishSession(finish);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener; attaching to anything else fails at
        // once with a RuntimeException.
        if (context instanceof FinishSessionFragmentListener) {
            finishSessionFragmentListener = (FinishSessionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FinishSessionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the detached activity.
        finishSessionFragmentListener = null;
    }
}
