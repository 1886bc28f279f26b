/*
 * Full-screen dialog shown while a learning session is paused, offering to end or resume it. The
 * host activity must implement the listener interface, or onAttach throws. Arguments supply an
 * optional title and reason, and the reason text becomes visible either at once or, when
 * delay_body is set or absent, one minute later from a background thread. Both buttons only record
 * the choice in endSession and dismiss the dialog. The host learns the choice in onDestroy, so any
 * destroy that did not follow End session reports a resume.
 */
package com.renlevik.learn.app.session;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;

public class ResumeSessionFragment extends DialogFragment {

  public interface ResumeSessionFragmentListener {

    void endLearningSession(boolean routeToHome);
    void resumeLearningSession();

  }

  private static final String LOGGER_TAG = "ResumeSessionFragment";

  public static final String REASON_STRING_ARG = "reason";
  public static final String TITLE_STRING_ARG = "title";
  /**
   * Read with a default of true, so leaving this argument out delays the reason text.
   */
  public static final String DELAY_BODY_VISIBILITY_BOOLEAN_ARG = "delay_body";

  private String pauseMessage;

  private Thread pauseThread;

  /**
   * Set only by the two button handlers and read in onDestroy; while it stays false, the host is
   * told to resume.
   */
  private boolean endSession = false;

  private ResumeSessionFragmentListener resumeSessionFragmentListener;

  public ResumeSessionFragment() {
    Log.i(LOGGER_TAG, "Create fragment");
  }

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
      // Stretches the dialog window to fill the screen; getDialog returns null when the fragment
      // is not being shown as a dialog.
      dialog.getWindow().setLayout(width, height);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_resume_session, container, false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ResumeSessionFragmentListener) {
      resumeSessionFragmentListener = (ResumeSessionFragmentListener)context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement ResumeSessionFragmentListener");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Metrics.LogEvent(LOGGER_TAG + ".onViewCreated");

    String reason = getArguments().getString(REASON_STRING_ARG);
    String title = getArguments().getString(TITLE_STRING_ARG);
    boolean delayBody = getArguments().getBoolean(DELAY_BODY_VISIBILITY_BOOLEAN_ARG, true);

    final TextView pauseReasonTextView =
      (TextView)getView().findViewById(R.id.pause_reason_text);
    final TextView pauseTitleTextView =
      (TextView)getView().findViewById(R.id.pause_title_text);

    // An empty or missing argument leaves the layout's own text in place.
    if (StringUtils.isNotEmpty(reason)) {
      pauseReasonTextView.setText(reason);
    }

    if (StringUtils.isNotEmpty(title)) {
      pauseTitleTextView.setText(title);
    }

    Button finishSessionButton = getView().findViewById(R.id.end_session_button);
    finishSessionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Metrics.LogEvent("Learning Session.Resume Fragment.Finish");
        Log.i(LOGGER_TAG, "End session clicked");
        endSession = true;
        getDialog().dismiss();
      }
    });

    Button resumeButton = getView().findViewById(R.id.resume_session_button);
    resumeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Metrics.LogEvent("Learning Session.Resume Fragment.Resume");
        endSession = false;
        getDialog().dismiss();
      }
    });
    if (delayBody) {
      pauseThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
            // Posts to the UI thread because views may only be changed there; an interrupt during
            // the sleep skips this and the thread simply ends.
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                pauseReasonTextView.setVisibility(View.VISIBLE);
              }
            });
          } catch (InterruptedException e) {
            // do nothing
          }
        }
      });

      pauseThread.start();
    } else {
      pauseReasonTextView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDestroy() {

    Log.i(LOGGER_TAG, "on destroy endSession=" + endSession);

    super.onDestroy();

    // Stops a pending delayed reveal so it does not run after the fragment is gone.
    if (pauseThread != null) {
      pauseThread.interrupt();
    }

    // The listener is still set here because onDetach, which clears it, runs after onDestroy.
    if (endSession) {
      resumeSessionFragmentListener.endLearningSession(false);
    } else {
      resumeSessionFragmentListener.resumeLearningSession();
    }

  }

  @Override
  public void onDetach() {
    super.onDetach();
    resumeSessionFragmentListener = null;
  }
}
