/*
 * Collects an issue choice and a free-text description, writes them into the caller's
 * SubmitSessionFeedbackRequest and sends it through LearningServiceRestClient, covering the form
 * with an overlay spinner while the call is in flight. The dropdown entries and the issue text
 * both come from SessionFeedbackIssueAdapter, built from l1 and l2, so those must be set before
 * the view is created. The button and selection handlers write sentFeedback and selectedPosition.
 * Those two fields decide whether Send may submit and which callback the host receives in
 * onDestroy.
 */
package com.renlevik.learn.app.session;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.SubmitSessionFeedbackRequest;
import com.renlevik.learn.service.learning.SubmitSessionFeedbackResponse;
import com.renlevik.learn.service.learning.SubmitSessionFeedbackRestRequest;

/**
 * Full-screen dialog for reporting a problem with a session. Callers supply l1, l2 and the request
 * through the chained with* methods before it is shown, and the host must implement the listener.
 * On destroy the host is told to thank the user or to resume the session, unless the dialog is
 * only recreated with its activity.
 */
public class SessionFeedbackFragment extends DialogFragment {
    private static final String LOGGER_TAG = "SessionFeedbackFragment";

    public interface SessionFeedbackFragmentListener {
        void resumeLearningSession();
        void presentThankYou();
    }

    private SubmitSessionFeedbackRequest submitSessionFeedbackRequest;
    private LanguageCode l1;
    private LanguageCode l2;
    /**
     * Set to true each time the view is created, so the first onItemSelected call afterwards is
     * ignored and not taken as the user's choice.
     */
    private boolean isInitialSelection;

    /**
     * Sentinel meaning no issue has been picked yet; Send refuses to submit while selectedPosition
     * still equals it.
     */
    private final int DEFAULT_SELECTED_POSITION = -1;
    /**
     * Becomes true only on a SUCCESS response; onDestroy reads it to choose the thank-you over
     * resuming the session.
     */
    private boolean sentFeedback = false;
    private int selectedPosition = DEFAULT_SELECTED_POSITION;

    private SessionFeedbackFragmentListener sessionFeedbackFragmentListener;

    public SessionFeedbackFragment() {

    }

    public LanguageCode getL1() {
        return l1;
    }

    /**
     * Returns this so the setup calls chain, for example new
     * SessionFeedbackFragment().withL1(a).withL2(b).withSubmitSessionFeedbackRequest(r).
     */
    public SessionFeedbackFragment withL1(LanguageCode l1) {
        this.l1 = l1;
        return this;
    }

    public LanguageCode getL2() {
        return l2;
    }

    public SessionFeedbackFragment withL2(LanguageCode l2) {
        this.l2 = l2;
        return this;
    }

    public SessionFeedbackFragment withSubmitSessionFeedbackRequest(SubmitSessionFeedbackRequest submitSessionFeedbackRequest) {
        this.submitSessionFeedbackRequest = submitSessionFeedbackRequest;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_feedback, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogBackground);
        // A dialog recreated with its activity gets back what the with* calls gave it.
        if (savedInstanceState != null) {
            submitSessionFeedbackRequest = (SubmitSessionFeedbackRequest) savedInstanceState.getSerializable("request");
            l1 = (LanguageCode) savedInstanceState.getSerializable("l1");
            l2 = (LanguageCode) savedInstanceState.getSerializable("l2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, or a recreated dialog loses its
        // request and languages.
        outState.putSerializable("request", submitSessionFeedbackRequest);
        outState.putSerializable("l1", l1);
        outState.putSerializable("l2", l2);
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
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Metrics.LogEvent(LOGGER_TAG + ".onViewCreated");

        final IssueSpinner sessionFeedbackSpinner = view.findViewById(R.id.session_feedback_issue_dropdown);
        // The adapter's entries and the array from getIssues are built the same way, so one
        // spinner position indexes both.
        SessionFeedbackIssueAdapter sessionFeedbackIssueAdapter = new SessionFeedbackIssueAdapter(getContext(), getL1(), getL2());
        sessionFeedbackIssueAdapter.setDropDownViewResource(R.layout.session_feedback_issue_item);
        sessionFeedbackSpinner.setAdapter(sessionFeedbackIssueAdapter);

        final EditText editText = view.findViewById(R.id.session_feedback_issue_edit_text);
        final EditText descriptionEditText =  view.findViewById(R.id.session_feedback_description_edit_text);
        final LinearLayout sessionFeedbackOverlaySpinner = view.findViewById(R.id.session_feedback_spinner_overlay);
        final Context context = getContext();

        isInitialSelection = true;
        sessionFeedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!isInitialSelection) {
                    // Copies the chosen issue's text into the edit field by index, rebuilding the
                    // list from the same languages the adapter used; for example, picking position
                    // 2 shows the lesson issue text and records 2.
                    editText.setText(SessionFeedbackIssueAdapter.getIssues(context, getL1(), getL2())[i]);
                    selectedPosition = i;
                } else {
                    isInitialSelection = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        Button cancelButton = getView().findViewById(R.id.session_feedback_cancel_button);
        // Both cancel buttons behave alike: they clear sentFeedback and dismiss, so onDestroy asks
        // the host to resume.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Learning Session.Feedback Fragment.Cancel");
                sentFeedback = false;
                getDialog().dismiss();
            }
        });

        Button dialogCancelButton = getView().findViewById(R.id.session_feedback_dialog_cancel_button);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Learning Session.Feedback Fragment.Dialog Cancel");
                sentFeedback = false;
                getDialog().dismiss();
            }
        });

        Button dialogSendButton = getView().findViewById(R.id.session_feedback_dialog_send_button);
        dialogSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Learning Session.Feedback Fragment.Dialog Send");

                if (selectedPosition == DEFAULT_SELECTED_POSITION) {
                    //We need an issue id before we can submit feedback to the server. Show a toast to explain this.
                    Toast.makeText(context, getString(R.string.session_feedback_no_issue_selected_toast), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The overlay covers the form until the server answers, and both response
                    // paths hide it again.
                    sessionFeedbackOverlaySpinner.setVisibility(View.VISIBLE);
                }

                //Send correct issue id
                submitSessionFeedbackRequest.setIssueId(SessionFeedbackIssueAdapter.ISSUE_IDS[sessionFeedbackSpinner.getSelectedItemPosition()]);
                // The request object belongs to the caller and is changed in place, so sending
                // again after a failure overwrites the issue and description set the first time.
                submitSessionFeedbackRequest.setIssueDescription(descriptionEditText.getText().toString());

                LearningServiceRestClient.submitRequest(
                        new SubmitSessionFeedbackRestRequest(
                                submitSessionFeedbackRequest,
                                new LearningServiceRestResponseHandler<SubmitSessionFeedbackResponse>() {
                                    @Override
                                    public void onSuccess(final SubmitSessionFeedbackResponse response) {
                                        sessionFeedbackOverlaySpinner.setVisibility(View.INVISIBLE);

                                        // Only SUCCESS marks the feedback as sent and closes the
                                        // dialog, unless the user closed it meanwhile. Any other
                                        // code leaves the dialog open, with a notice, so the user
                                        // can send again or cancel.
                                        switch(response.getResponseCode()) {
                                            case SUCCESS:
                                                Log.d(LOGGER_TAG, "Successfully submitted session feedback");
                                                sentFeedback = true;
                                                if (getDialog() != null) {
                                                    getDialog().dismiss();
                                                }
                                                break;
                                            default:
                                                Log.d(LOGGER_TAG, "Failed to submit feedback with response code: " + response.getResponseCode().toString());
                                                ErrorNotice.showNotice(context.getString(R.string.service_error_submitting_session_feedback));
                                                break;
                                        }
                                    }
                                    @Override
                                    public void onError(int httpResultCode) {
                                        Log.e(LOGGER_TAG, "Got an error (" + httpResultCode + ")" +" while attempting to submit session feedback");
                                        sessionFeedbackOverlaySpinner.setVisibility(View.INVISIBLE);
                                        ErrorNotice.showNotice(context.getString(R.string.service_error_submitting_session_feedback));
                                    }
                                }
                        )
                );
            }
        });
    }

    @Override
    public void onDestroy() {

        // Runs before super.onDestroy, while the listener set in onAttach is still present. A
        // dialog recreated with its activity is still open, so the session stays paused.
        if (sentFeedback) {
            sessionFeedbackFragmentListener.presentThankYou();
        } else if (!getActivity().isChangingConfigurations()) {
            sessionFeedbackFragmentListener.resumeLearningSession();
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SessionFeedbackFragmentListener) {
            // Throws when the host activity lacks the listener, so a wrong host fails at attach
            // time, not at the first callback.
            sessionFeedbackFragmentListener = (SessionFeedbackFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SessionFeedbackFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sessionFeedbackFragmentListener = null;
    }


}
