/*
 * Shows a full-screen dialog after a failed connection, offering to go home or try again. The
 * buttons set a flag and dismiss the dialog. onDestroy then reports the outcome to the hosting
 * activity through the listener, which is set in onAttach and cleared in onDetach. Sizing and
 * style match the other session dialogs.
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

public class NetworkConnectingFailedFragment extends DialogFragment {

    private final static String LOGGER_TAG = "NetworkConnectingFailedFragment";

    public interface NetworkConnectingFailedFragmentListener  {
        public void networkFailedGoHome();
        public void networkFailedTryAgain(); 
    }

    private NetworkConnectingFailedFragmentListener networkConnectingFailedFragmentListener;
    /**
     * Only tryAgain is read in onDestroy. Any dismissal other than the retry button, including
     * back, reports go home; a recreation with the activity reports nothing.
     */
    private boolean goHome = false;
    /**
     * Set only by the retry button, just before it dismisses the dialog.
     */
    private boolean tryAgain = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogBackground);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, in which case no
        // full-screen sizing is applied.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connecting_failed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Metrics.LogEvent("NetworkConnectingFailedFragment.onViewCreated");

        Button goHomeButton = getView().findViewById(R.id.go_hom_btn);
        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Network Fragment.GoHome");
                goHome = true;
                // Dismissing removes the fragment, which leads to onDestroy and the go-home
                // callback unless the activity is changing configuration.
                getDialog().dismiss();
            }
        });

        Button retryButton = getView().findViewById(R.id.try_again_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Network Fragment.TryAgain");
                // Set before dismissing so that onDestroy, reached through the dismissal, reports
                // a retry.
                tryAgain = true;
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // onDestroy comes before onDetach, so the listener is still set. Exactly one of the two
        // callbacks runs per destroy, but none while the dialog is recreated with its activity.
        if (tryAgain) {
            networkConnectingFailedFragmentListener.networkFailedTryAgain();
        } else if (!getActivity().isChangingConfigurations()) {
            networkConnectingFailedFragmentListener.networkFailedGoHome();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener; attaching to anything else fails at
        // once with a RuntimeException.
        if (context instanceof NetworkConnectingFailedFragmentListener) {
            networkConnectingFailedFragmentListener = (NetworkConnectingFailedFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NetworkConnectingFailedFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the activity it left.
        networkConnectingFailedFragmentListener = null;
    }
}
