/*
 * Shows a full-screen "connecting" dialog with a timeout. When its view is created it starts a
 * worker thread that sleeps 15 seconds, then, on the UI thread, reports connected(false) to the
 * hosting activity and dismisses itself. onDestroy interrupts that thread, so a dialog removed
 * before the timeout reports nothing. The listener comes from onAttach and is cleared in onDetach;
 * a null listener blocks the timeout report.
 */
package com.renlevik.learn.app.session;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;

public class NetworkConnectingFragment extends DialogFragment {

    private final static String LOGGER_TAG = "FinishSessionFragment";

    public interface NetworkConnectingFragmentListener  {
        public void connected(boolean connected);
    }

    private NetworkConnectingFragmentListener connectingFragmentListener;
    /**
     * The timeout thread started in onViewCreated, interrupted and cleared in onDestroy.
     */
    private Thread pauseThread;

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
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connecting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Metrics.LogEvent("NetworkConnectingFragment.onViewCreated");

        // Reports a failed connection if the dialog is still shown after the timeout
        pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks only this worker for 15 seconds. An interrupt from onDestroy throws
                    // InterruptedException, which ends the thread without reporting.
                    Thread.sleep(15_000);
                    // The listener and dismiss must run on the UI thread, not on this worker
                    // thread, and only while the dialog is still attached.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, since the fragment may detach
                                // between posting and running, and onDetach nulls the listener.
                                if (connectingFragmentListener != null) {
                                    connectingFragmentListener.connected(false);
                                    // Dismissal leads to onDestroy, whose interrupt then has no
                                    // effect on the already finished thread.
                                    dismiss();
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        // A new thread starts each time the view is created.
        pauseThread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pauseThread != null) {
            // Wakes the sleeping thread so it exits before the timeout; nulling drops the only
            // reference.
            pauseThread.interrupt();
            pauseThread = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener; attaching to anything else fails at
        // once with a RuntimeException.
        if (context instanceof NetworkConnectingFragmentListener) {
            connectingFragmentListener = (NetworkConnectingFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NetworkConnectingFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, the UI-thread check in the timeout skips the report.
        connectingFragmentListener = null;
    }
}
