/*
 * Runs one spoken-language learning session screen. It fetches a batch of steps from the learning
 * service, shows them one at a time as speech bubbles, plays synthesized speech and records the
 * learner's answers for speech recognition. Control passes through startNextLearningStep, which
 * advances currentLearningStepPosition and hands each step to showLearningStep. Most step types
 * call startNextLearningStep again, either directly, after a delay, from the "tts-completed"
 * broadcast, or once the recognition result is posted; when the batch runs out, a new batch is
 * requested. Pauses from buttons, onPause, dialogs, silence or network loss set sessionPaused,
 * which blocks advancing until resumeLearningSession; endingSession marks the session as over.
 */
package com.renlevik.learn.app.session;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.audio.RecordingAnimationCanvasView;
import com.renlevik.android.networking.ASRRequestFactory;
import com.renlevik.android.networking.TTSRequestFactory;
import com.renlevik.android.networking.WebSocketClient;
import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.learning.LearningStep;
import com.renlevik.learn.learning.PromptLearningStep;
import com.renlevik.learn.learning.StepRecordContent;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.learning.ASRResult;
import com.renlevik.learn.service.learning.JourneySessionPauseRestMessage;
import com.renlevik.learn.service.learning.JourneySessionRequest;
import com.renlevik.learn.service.learning.JourneySessionResponse;
import com.renlevik.learn.service.learning.JourneySessionResumeRestMessage;
import com.renlevik.learn.service.learning.RecordingRequest;
import com.renlevik.learn.service.learning.RecordingResponse;
import com.renlevik.learn.service.learning.RecordingRestRequest;
import com.renlevik.learn.service.learning.SkipRequest;
import com.renlevik.learn.service.learning.SkipResponse;
import com.renlevik.learn.service.learning.SkipRestRequest;
import com.renlevik.learn.service.learning.StepsRequest;
import com.renlevik.learn.service.learning.StepsResponse;
import com.renlevik.learn.service.learning.StepsRestRequest;
import com.renlevik.learn.service.learning.SubmitSessionFeedbackRequest;
import com.renlevik.learn.service.learning.Transcription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for recording events, web socket results and speech audio, and for the
 * choices made in each dialog fragment this screen opens.
 */
public class LearningSessionActivity extends LearnBaseActivity
        implements ASRRequestFactory.ASRRecordingEventListener, WebSocketClient.WebSocketClientCallback,
        FinishSessionFragment.FinishSessionFragmentListener,
        NetworkConnectingFailedFragment.NetworkConnectingFailedFragmentListener,
        NetworkConnectingFragment.NetworkConnectingFragmentListener,
        ResumeSessionFragment.ResumeSessionFragmentListener,
        SessionFeedbackFragment.SessionFeedbackFragmentListener,
        SkipStepsFragment.SkipStepsFragmentListener,
        TimeoutSessionFragment.TimeoutSessionFragmentListener {

    private static final String LOGGER_TAG = "LearningSessionActivity";
    /**
     * Sentinel passed to setStepTitle, compared ignoring case, that fades the title out instead of
     * showing text.
     */
    private static final String STEP_TITLE_GONE = "NONE";
    /**
     * Every dialog this screen shows uses this one tag.
     */
    private static final String DIALOG_FRAGMENT_TAG = "SkipConfirmation";
    /**
     * 1000 × 60 × 10 = 600,000 ms, the delay after a successful pause report before the session
     * times out.
     */
    private static final long MAX_PAUSE = 1000L * 60L * 10L; // 10 minutes
    /**
     * Duration in milliseconds of the title and recording-indicator fades when they are animated.
     */
    private static final int FADE_DURRATION = 100;
    /**
     * Means there is no current step; because it is negative, getCurrentLearningStep returns null
     * for it.
     */
    private static final int INVALID_STEP_POSITION = -100;

    private String learningSessionId;
    private boolean isPlacementTest;
    private LanguageCode l1;
    private LanguageCode l2;
    /**
     * While true, startNextLearningStep does nothing and recognition results are not posted; only
     * pauseLearningSession sets it and only resumeLearningSession clears it.
     */
    private boolean sessionPaused = false;
    /**
     * Once true, pause and resume requests are ignored and finished speech audio is not played, so
     * shutting the screen down does not trigger a pause dialog or a pause report.
     */
    private boolean endingSession = false;
    /**
     * The last step shown; when a batch ends it decides whether the title is cleared, which is
     * skipped if that step was a recording.
     */
    private LearningStep previousLearningStep;
    /**
     * The current batch from the service; null before the first load and after a skip, which makes
     * the next advance or resume fetch a new batch.
     */
    private List<LearningStep> learningSteps;
    private String learningJourneyId;
    private NetworkConnectingFragment connectingFragment;
    private TimeoutSessionFragment timeoutSessionFragment;
    /**
     * Null means no single bubble is on screen; initializeScreenState creates it and the exit
     * paths reset it to null.
     */
    private ScreenState screenState;
    /**
     * Collects speech audio chunks until ttsComplete, which plays them and sets the buffer back to
     * null.
     */
    private ByteArrayOutputStream ttsBuffer;
    protected BroadcastReceiver ttsCompletedBroadcastReciever;
    /**
     * Set by confirmation steps so the "tts-completed" receiver plays the exit animation before
     * advancing; the receiver clears it after one use.
     */
    private boolean ttsFinishShouldTriggerExit = false;
    private BubbleAnimationHelper bubbleAnimationHelper;
    /**
     * Runs the bubble animations one at a time in submission order; each task gets a latch that it
     * counts down when its animation call returns.
     */
    private BubbleAnimationSerialExecutor bubbleAnimationSerialExecutor;
    /**
     * Holds the single pending pause timeout, if any; it is cancelled on resume, on destroy and
     * before a new timer is set.
     */
    private Handler pauseTimer;
    /**
     * The last steps response; its multi-speaker flag chooses between the bubble list and the
     * single animated bubble.
     */
    private StepsResponse learningStepResponse;

    // A buffer of max events to save on the history. This is used for sending feedback
    // Head = Head.Previous = Head.Previous.Previous   // End of collection
    private LinkedList<SessionHistoryItem> sessionHistoryItems = new LinkedList<>();
    /**
     * Caps the history at the newest three dialogs; addSessionHistoryItem removes the oldest from
     * the head before appending.
     */
    private final int MAX_SESSION_HISTORY_ITEMS = 3; // 3 events deep

    public String getLearningJourneyId() {
        return learningJourneyId;
    }

    /**
     * Returns the list itself, not a copy, so callers see later changes and their own changes
     * reach this screen.
     */
    public LinkedList<SessionHistoryItem> getSessionHistoryItems() {
        return sessionHistoryItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the session settings from the launching intent, wires the buttons, builds the
        // bubble views and animation executor, and then starts the session. The steps after the
        // JourneyId check run only when that extra is present.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_session);
        this.learningSessionId = this.getIntent().getStringExtra("SessionId");
        this.l1 = LanguageCode.forValue(this.getIntent().getStringExtra("l1"));
        this.l2 = LanguageCode.forValue(this.getIntent().getStringExtra("l2"));
        // The field's initial false is the default when the extra is absent.
        this.isPlacementTest = this.getIntent().getBooleanExtra("isPlacementTest", this.isPlacementTest);
        Metrics.LogEvent("LearningSessionActivity.onCreate");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Copied to a final local for the listener; a placement test ends straight away instead of
        // asking in the finish dialog.
        final boolean finalIsPlacementTest = this.isPlacementTest;
        final Button finishButton = (Button)this.findViewById(R.id.finish_session_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(finalIsPlacementTest)
                    LearningSessionActivity.this.endLearningSession(false);
                else
                    LearningSessionActivity.this.presentFinishSessionFragment();
            }
        });

        final ImageButton feedbackButton = (ImageButton)this.findViewById(R.id.feedback_session_btn);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.LogEvent("Learning Session.Feedback");
                LearningSessionActivity.this.presentSessionFeedbackFragment();
            }
        });

        // The single bubble is used for single-speaker steps, while the recycler view below holds
        // the bubbles of multi-speaker dialogs.
        this.bubbleAnimationHelper = new BubbleWheelAnimationHelper((RelativeLayout)findViewById(R.id.single_bubble));
        this.bubbleAnimationHelper.setCorrectFx(MediaPlayer.create(getApplicationContext(), R.raw.correct));
        this.bubbleAnimationHelper.setRecastFx(MediaPlayer.create(getApplicationContext(), R.raw.recast));
        this.bubbleAnimationHelper.resetBubble();
        // A single-thread executor makes the queued animations play strictly in order.
        this.bubbleAnimationSerialExecutor = new BubbleAnimationSerialExecutor(Executors.newSingleThreadExecutor(), this.bubbleAnimationHelper);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.bubbles_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest bubbles at the bottom, next to the controls.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        bubblesAdapter = new BubblesDisplayAdapter();
        recyclerView.setAdapter(bubblesAdapter);

        recordingAnimationView = (RecordingAnimationCanvasView)findViewById(R.id.recording_visualizer);
        recordingAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the visualizer only logs a metric, and only while the recording
                // indicator is shown.
                if(isRecording()) {
                    Metrics.LogEvent("Learning Session.Recording Visualizer Press");
                }
            }
        });

        final ImageButton pauseButton = (ImageButton)this.findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Metrics.LogEvent("Learning Session.Pause.Human Press");
                LearningSessionActivity.this.pauseLearningSession(true,null);
            }
        });


        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next_button);
        // Skipping is offered only outside placement tests; in a test the next button is removed
        // from the layout.
        if(!this.isPlacementTest) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Metrics.LogEvent("Learning Session.Skip");
                    LearningSessionActivity.this.confirmAndSkipLearningStep();
                }
            });
        }
        else
            nextButton.setVisibility(View.GONE);

        this.learningJourneyId = this.getIntent().getStringExtra("JourneyId");
        // A session cannot run without a journey, since steps, skips and recordings are all sent
        // for it, so the screen closes before the receiver is registered or the session starts.
        if(this.learningJourneyId == null){
            Log.e(LOGGER_TAG,"Can not start learning session without journey");
            this.finish();
            return;
        }

        WebSocketClient.instance(this);

        // Speech playback completion drives the session forward: steps that spoke their prompt
        // leave advancing to this receiver instead of calling startNextLearningStep themselves.
        this.ttsCompletedBroadcastReciever = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOGGER_TAG,"TTS completed");
                if(ttsFinishShouldTriggerExit()) {
                    // If our TTS was suppose to trigger finishing the animation then we need to make sure it plays before moving on to the next step
                    final CountDownLatch latch = new CountDownLatch(1);
                    LearningSessionActivity.this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            LearningSessionActivity.this.bubbleAnimationHelper.exitAnimation();
                            screenState = null;
                            latch.countDown();
                            LearningSessionActivity.this.startNextLearningStep();
                        }
                    }, latch);

                    //The variable should be reset so that subsequent playbacks don't trigger the animation.
                    LearningSessionActivity.this.setTtsFinishShouldTriggerExit(false);
                }
                else{
                    LearningSessionActivity.this.startNextLearningStep();
                }
            }
        };
        // Listens only for the local "tts-completed" action; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsCompletedBroadcastReciever,
                new IntentFilter("tts-completed"));

        // startLearningSession checks the microphone permission before the first step is
        // requested.
        this.startLearningSession();
    }

    @Override
    public void endLearningSessionFromTimeout() {
        // Set before finish so the onPause that follows does not pause the session again or report
        // a pause.
        this.endingSession = true;
        this.finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ttsCompletedBroadcastReciever);
        // Drops the feedback history along with the screen.
        this.sessionHistoryItems.clear();
        // A pending pause timeout must not reach the fragments of a destroyed screen
        if(this.pauseTimer != null) {
            this.pauseTimer.removeCallbacksAndMessages(null);
        }
        // The sound effects' players go with the screen
        if(this.bubbleAnimationHelper.getCorrectFx() != null) {
            // Each player is released and then set to null so the null check skips it on any later
            // release.
            this.bubbleAnimationHelper.getCorrectFx().release();
            this.bubbleAnimationHelper.setCorrectFx(null);
        }
        if(this.bubbleAnimationHelper.getRecastFx() != null) {
            this.bubbleAnimationHelper.getRecastFx().release();
            this.bubbleAnimationHelper.setRecastFx(null);
        }
    }

    @Override
    public void onBackPressed(){
        // Marks the session as ending so the onPause caused by leaving does not show the resume
        // dialog or report a pause.
        this.endingSession=true;
        super.onBackPressed();
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i(LOGGER_TAG, "onPause");
        // Playback stops on every pause, even when the session is already ending.
        AudioComponentFactory.interruptPlayback();
        if(!this.endingSession) {
            // Leaving the screen pauses the session with the resume dialog, so coming back starts
            // from that dialog.
            this.pauseLearningSession(true, null);
        }
    }

    private void showSessionTimeout(){
        // Shows the timeout screen as a fragment in the activity layout, on the back stack.
        // commitAllowingStateLoss keeps the commit from throwing when the timer fires after the
        // activity's state has been saved.
        Metrics.LogEvent("Learning Session.Time Out");
        FragmentManager fm = getSupportFragmentManager();
        this.timeoutSessionFragment = new TimeoutSessionFragment();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.learning_session_activity_layout, this.timeoutSessionFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void pauseLearningSession(boolean showPauseFragment, String pauseReason){
        // Only the first call while neither paused nor ending has any effect; later calls just
        // log. Audio and recording always stop. Only when showPauseFragment is true does it show
        // the resume dialog, report the pause and arm the ten-minute timeout. For example, the
        // pause button arms the timer, but opening the skip, finish or feedback dialog pauses
        // without one.
        Log.i(LOGGER_TAG,"Pausing");
        if(!this.sessionPaused && !this.endingSession) {
            this.sessionPaused = true;
            AudioComponentFactory.interruptPlayback();
            ASRRequestFactory.stopRecording();
            if(showPauseFragment) {
                // pauseReason becomes the dialog body, such as the silence message; null leaves
                // the body argument out.
                final ResumeSessionFragment resumeSessionFragment = this.presentPauseFragment(pauseReason, null, null);

                JourneySessionRequest request = new JourneySessionRequest();
                request.setJourneySessionId(this.learningSessionId);

                LearningServiceRestClient.submitRequest(
                        new JourneySessionPauseRestMessage(request, new LearningServiceRestResponseHandler<JourneySessionResponse>() {

                    @Override
                    public void onSuccess(JourneySessionResponse response) {
                        // Runs on the main thread. endingSession is set first so later
                        // pause, resume and onPause calls do nothing once the session has timed
                        // out.
                        Runnable pauseTimeoutTask = new Runnable() {
                            @Override
                            public void run() {
                                LearningSessionActivity.this.endingSession = true;
                                if(resumeSessionFragment != null) {
                                    resumeSessionFragment.dismissAllowingStateLoss();
                                }
                                LearningSessionActivity.this.showSessionTimeout();
                            }
                        };

                        // Only one timeout may be pending, so any earlier timer is cancelled
                        // before a new one is made.
                        if(LearningSessionActivity.this.pauseTimer!=null)
                            LearningSessionActivity.this.pauseTimer.removeCallbacksAndMessages(null);
                        // A main-looper handler makes the timeout run on the UI thread, where it
                        // can dismiss and add fragments.
                        LearningSessionActivity.this.pauseTimer = new Handler(getMainLooper());
                        LearningSessionActivity.this.pauseTimer.postDelayed(pauseTimeoutTask, MAX_PAUSE);
                    }

                    @Override
                    public void onError(int errorStatusCode) {
                        Log.e(LOGGER_TAG, "Got an error (" + errorStatusCode + ") while attempting to pause");
                    }
                }));

            }
        }
        else{
            Log.w(LOGGER_TAG,"Attempting to pause while paused");
        }
    }

    /**
     * Each argument is put in the bundle only when it is non-null, so absent values leave their
     * keys out entirely. The fragment is returned so the pause timeout can dismiss it.
     */
    public ResumeSessionFragment presentPauseFragment(String commentBody, String commentTitle, Boolean addDelay){
        FragmentManager fm = getSupportFragmentManager();
        ResumeSessionFragment resumeSessionFragment = new ResumeSessionFragment();
        Bundle bundle = new Bundle();
        if(commentBody != null) {
            bundle.putString(ResumeSessionFragment.REASON_STRING_ARG, commentBody);
        }
        if(commentTitle != null) {
            bundle.putString(ResumeSessionFragment.TITLE_STRING_ARG, commentTitle);
        }
        if(addDelay != null){
            bundle.putBoolean(ResumeSessionFragment.DELAY_BODY_VISIBILITY_BOOLEAN_ARG,addDelay);
        }
        resumeSessionFragment.setArguments(bundle);
        resumeSessionFragment.show(fm, DIALOG_FRAGMENT_TAG);
        return resumeSessionFragment;
    }

    public FinishSessionFragment presentFinishSessionFragment() {
        // Pauses without a dialog so no step advances behind the finish dialog; finishSession then
        // ends the session or resumes it.
        this.pauseLearningSession(false,null);
        FragmentManager fm = getSupportFragmentManager();
        FinishSessionFragment finishSessionFragment = new FinishSessionFragment();
        finishSessionFragment.show(fm, DIALOG_FRAGMENT_TAG);
        return finishSessionFragment;
    }

    @Override
    public void resumeLearningSession(){
        // Acts only when paused and not ending. With no batch it loads one; otherwise it shows the
        // current step again, first stepping back over recording steps. For example, in
        // [PRESENT_TEXT_TTS, RECORDING, RECORDING] at position 2 it moves back to 0 and replays
        // the prompt, stopping at 0 even if that step is a recording. It then cancels the timeout
        // and reports the resume.
        Log.i(LOGGER_TAG,"resumeLearningSession");
        if(!this.endingSession) {
            if (this.sessionPaused) {
                this.sessionPaused = false;
                if(learningSteps == null){
                    loadLearningSteps();
                }else
                {
                    // TODO: Validate this or reload session or something
                    int stepIndex = currentLearningStepPosition;
                    LearningStep step = getCurrentLearningStep();
                    // Step back past recording steps so the prompt before them is shown again
                    while(step != null && step.getStepType() == LearningStep.StepType.RECORDING && currentLearningStepPosition > 0) {
                        currentLearningStepPosition--;
                        step = getCurrentLearningStep();
                    }
                    // Null when the position lies outside the list, such as the -1 left when a
                    // batch loaded while the session was paused; a reload then starts the batch
                    // again.
                    if(step != null) {
                        showLearningStep(step);
                    }
                    else
                    {
                        //Something went wrong; step doesn't exist
                        loadLearningSteps();
                    }
                }
                // Cancelled so the pause timeout cannot end a session that has already
                // resumed, whether or not its steps had loaded.
                if(pauseTimer!=null)
                {
                    pauseTimer.removeCallbacksAndMessages(null);
                }

                // The resume is reported even when the matching pause was never reported, for
                // example after the skip dialog.
                JourneySessionRequest sessionRequest = new JourneySessionRequest();
                sessionRequest.setJourneySessionId(LearningSessionActivity.this.learningSessionId);
                LearningServiceRestClient.submitRequest(new JourneySessionResumeRestMessage(sessionRequest, new LearningServiceRestResponseHandler<JourneySessionResponse>(){

                    @Override
                    public void onSuccess(JourneySessionResponse responseObject) {
                    }

                    @Override
                    public void onError(int errorStatusCode) {
                        Log.e(LOGGER_TAG, "Got an error (" + errorStatusCode + ") while attempting to pause");
                    }
                }));
            }else{
                Log.w(LOGGER_TAG,"Attempting to resume session while not paused");
            }
        }
    }

    @Override
    public void presentThankYou() {
        // Reuses the resume dialog for the thank-you text, passing false as its delay argument.
        this.presentPauseFragment(getString(R.string.session_feedback_thank_you_body),getString(R.string.session_feedback_thank_you_title), false);
    }



    private void clearLearningSteps(){
        // Nulling the batch makes the next advance or resume fetch a new one; the invalid position
        // keeps getCurrentLearningStep from touching the null list.
        this.learningSteps = null;
        this.previousLearningStep = null;
        this.currentLearningStepPosition = INVALID_STEP_POSITION;
        this.clearContentDisplay(true);
    }

    private void clearContentDisplay(boolean clearTopicOfLesson){
        // Works on the UI thread. It empties the bubble list and queues an exit animation only
        // when a single bubble is showing. Resetting screenState makes the next text step play its
        // enter animation again; the title is cleared only on request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bubblesAdapter.clearBubbles();
                if(screenState != null){
                    final CountDownLatch latch = new CountDownLatch(1);
                    bubbleAnimationSerialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            bubbleAnimationHelper.exitAnimation();
                            latch.countDown();
                        }
                    }, latch);

                    screenState = null;
                }
                if(clearTopicOfLesson) {
                    setStepTitle(STEP_TITLE_GONE, true);
                }
            }
        });
    }

    protected void loadLearningSteps() {
        // Shows the spinner and disables skipping until steps arrive. In screenshot mode it builds
        // one local step and fakes the recording indicator instead of calling the service.
        boolean takingScreenShot = SayHiLearnApplicationContext.isTakingScreenshots();
        final View stepsLoadingProgressIndicator = findViewById(R.id.steps_loading_progress_indicator);
        stepsLoadingProgressIndicator.setVisibility(View.VISIBLE);

        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next_button);
        nextButton.setEnabled(false);
        if(takingScreenShot) {
            stepsLoadingProgressIndicator.setVisibility(View.GONE);
            nextButton.setEnabled(true);

            // Shows the recording indicator and visualizer 100 ms later without any recording.
            Handler pauser = new Handler();
            pauser.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRecordingWillStart();
                }
            }, 100);

            this.learningSteps = new ArrayList<LearningStep>();
            LearningStep questionsFromMaggie = new LearningStep();
            questionsFromMaggie.setStepType(LearningStep.StepType.PRESENT_TEXT_TTS);
            questionsFromMaggie.setTitleText(getString(R.string.screenshot_session_title));

            Map promptData = new HashMap();
            if(LearnPreferencesFactory.getSelectedL1() == LanguageCode.EnglishUnitedStates) {
                promptData.put("promptText", "\u00bfCu\u00e1l es el clima in Nueva York?");
                promptData.put("languageCode", LanguageCode.SpanishUnitedStates.getLanguageCode());
            }
            else
            {
                promptData.put("promptText", "What is the weather today in New York?");
                promptData.put("languageCode", LanguageCode.EnglishUnitedStates.getLanguageCode());
            }
            // A non-empty SSML sends presentTextTTSStep down the speech path, although executeTTS
            // queues nothing while screenshots are being taken.
            promptData.put("promptSsml","<speak>Screenshot</speak>");
            questionsFromMaggie.setStepData(promptData);
            // Progress is a fraction; setStepProgress turns 0.33 into 33 on the bar.
            questionsFromMaggie.setProgress(0.33f);
            this.learningSteps.add(questionsFromMaggie);

            this.learningStepResponse = new StepsResponse();
            this.learningStepResponse.setMultiSpeakerDialog(false);

            // -1 so that the increment in startNextLearningStep lands on index 0.
            this.currentLearningStepPosition = -1;
            this.startNextLearningStep();
        }
        else {

            StepsRequest stepsRequest = new StepsRequest(this.getLearningJourneyId());
            LearningServiceRestClient.submitRequest(new StepsRestRequest(stepsRequest, new LearningServiceRestResponseHandler<StepsResponse>() {
                @Override
                public void onSuccess(StepsResponse response) {
                    // Only the view changes are posted to the UI thread; the fields below are set
                    // in the callback itself.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.steps_loading_progress_indicator).setVisibility(View.GONE);
                            ImageButton nextButton = (ImageButton) findViewById(R.id.next_button);
                            nextButton.setEnabled(true);
                        }
                    });
                    LearningSessionActivity.this.learningStepResponse = response;
                    LearningSessionActivity.this.learningSteps = response.getSteps();
                    // Resets to -1 so the new batch starts at index 0 after startNextLearningStep
                    // increments it.
                    LearningSessionActivity.this.currentLearningStepPosition = -1;
                    if (LearningSessionActivity.this.learningSteps.isEmpty()) {
                        Log.e(LOGGER_TAG, "Recieved empty learning steps from service");
                        // An empty batch ends the session as not completed, which for placement
                        // tests opens the recap with isTestComplete false.
                        LearningSessionActivity.this.endLearningSession(false);
                    } else {
                        LearningSessionActivity.this.startNextLearningStep();
                    }
                }

                @Override
                public void onError(int errorStatusCode) {
                    Log.e(LOGGER_TAG, "Got an error (" + errorStatusCode + ") while attempting to fetch steps");
                    // A failed fetch shows a notice and closes the screen with no recap.
                    ErrorNotice.showNotice(LearningSessionActivity.this.getString(R.string.service_error_submitting_get_steps));
                    LearningSessionActivity.this.endLearningSessionWithError();
                }
            }));

            Log.i(LOGGER_TAG, "Submitted fetch steps request");
        }
    }

    private void addSessionHistoryItem(LearningStep step){
        // Called only for PRESENT_TEXT_TTS steps. A step from a dialog other than the newest
        // item's appends a new item, after trimming the list below three. A step from the same
        // dialog only updates the phrase and segment ids that are non-null. For example, history
        // A, B, C followed by a step from dialog D becomes B, C, D. Objects.equals treats two null
        // dialog ids as the same dialog.
        SessionHistoryItem historyItem = this.sessionHistoryItems.peekLast();

        if(historyItem == null || !Objects.equals(step.getDialogId(), historyItem.getDialogId())){
            // This is a new SessionHistoryItem
            historyItem = new SessionHistoryItem()
                    .withDialogId(step.getDialogId())
                    .withCurrentPhraseId(step.getPhraseId())
                    .withCurrentSegmentId(step.getSegmentId());

            while(this.sessionHistoryItems.size() >= this.MAX_SESSION_HISTORY_ITEMS){
                this.sessionHistoryItems.removeFirst();
            }

            this.sessionHistoryItems.add(historyItem);
        }
        else{
            // This is the same Dialog as the previous SessionHistoryItem
            if(step.getPhraseId()!=null)
                historyItem.setCurrentPhraseId(step.getPhraseId());
            if(step.getSegmentId()!=null)
                historyItem.setCurrentSegmentId(step.getSegmentId());
        }
    }

    private SubmitSessionFeedbackRequest buildSubmitSessionFeedbackRequest(){
        // Walks the history from newest to oldest: the newest item supplies the current dialog,
        // phrase and segment, and the rest become previous dialog ids, newest first. For B, C, D
        // the current dialog is D and the previous ids are [C, B]. An empty history leaves the
        // current ids unset and sends an empty list.
        SubmitSessionFeedbackRequest request = new SubmitSessionFeedbackRequest();

        boolean current = true;
        List<String> previousDialogIds = new ArrayList<>();
        for(Iterator<SessionHistoryItem> i = this.sessionHistoryItems.descendingIterator(); i.hasNext();){
            SessionHistoryItem historyItem = i.next();
            if(current){
                current = false;
                request.setCurrentDialogId(historyItem.getDialogId());
                request.setCurrentPhraseId(historyItem.getCurrentPhraseId());
                request.setCurrentSegmentId(historyItem.getCurrentSegmentId());
            }else{
                previousDialogIds.add(historyItem.getDialogId());
            }
        }

        request.setPreviousDialogIds(previousDialogIds);

        request.setTokenId(LearnPreferencesFactory.getTokenId());
        request.setDeviceId(LearnPreferencesFactory.getDeviceId());
        request.setJourneyId(this.learningJourneyId);
        request.setSessionId(this.learningSessionId);
        request.setL1(this.l1.toString());
        request.setL2(this.l2.toString());

        return request;
    }

    // TODO: AST: Separate this out into two background processes. The first technically isn't involved with switching to the next step, it's for
    //  interpreting the results and waiting for the animation to complete.
    protected void showLearningStep(final LearningStep step){
        // Shows one step by type, after setting its title and progress. Every step type except
        // UNKNOWN and END_LEARNING becomes previousLearningStep.
        Log.i(LOGGER_TAG, "showLearningStep: " + step);
        Log.i(LOGGER_TAG, "Step Speaker: " + (step == null ? null : step.getSpeaker()));
        // A null step or DONEZO ends the visible batch: the display is cleared, keeping the title
        // only when the step before was a recording, and the next advance is posted to the UI
        // thread so it runs after this call returns.
        if(step == null || step.getStepType() == LearningStep.StepType.DONEZO){

            this.clearContentDisplay(this.previousLearningStep == null || this.previousLearningStep.getStepType() != LearningStep.StepType.RECORDING);
            this.previousLearningStep = step;
            new Thread(new Runnable(){
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startNextLearningStep();
                        }
                    });
                }
            }).start();
            // TODO: Methodize me
            return;
        }

        // Title and progress are set before the type switch, so even UNKNOWN and END_LEARNING
        // steps update them.
        this.setStepTitle(step.getTitleText(), true);
        this.setStepProgress(step.getProgress());

        switch (step.getStepType()){
            case UNKNOWN:
                // Returns without advancing and without recording the step as previous.
                Log.e(LOGGER_TAG,"Step Type UNKNOWN shouldn't happen");
                return;
            case PRESENT_TEXT_TTS:
                // Only text-and-speech steps enter the feedback history.
                addSessionHistoryItem(step);
                this.presentTextTTSStep(step);
                break;
            case CONFIRMATION:
                this.presentConfirmationStep(step);
                break;
            case PRESENT_TTS:
                this.presentTTSStep(step);
                break;
            case RECORDING:
                this.presentRecordingStep(step);
                break;
            case END_LEARNING:
                // Ends the session as completed; returning here leaves previousLearningStep
                // unchanged.
                this.endLearningSession(true);
                return;
            case PAUSE:
                this.processPauseLearningStep(step);
                break;
        }

        this.previousLearningStep = step;
    }

    protected void processPauseLearningStep(final LearningStep step){
        // Waits off the UI thread for the step's "pauseTimeMs", parsed from its string form, so
        // 1500 and "1500" both wait 1.5 s; without that key it waits 300 ms. A value that fails to
        // parse throws before sleeping, so the step advances with no wait. The advance is posted
        // to the UI thread and does nothing if the session was paused meanwhile.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Thread.sleep(step.getStepData().containsKey("pauseTimeMs") ? Long.valueOf(step.getStepData().get("pauseTimeMs").toString()) : 300);
                }
                catch (Exception e){

                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startNextLearningStep();
                    }
                });
            }
        }).start();
    }


    protected void startLearningSession() {
        // Logs the start metrics, hides the title, progress and recording indicator at once, and
        // clears the ending and previous-step state. Without the microphone permission it shows a
        // dialog whose button closes the screen. Otherwise it advances, and since no batch exists
        // yet this triggers loadLearningSteps.
        Log.i(LOGGER_TAG, "Starting learning session");

        Map<String,String> eventData = new HashMap<String,String>();
        eventData.put("l1",this.l1.getLanguageCode());
        eventData.put("l2",this.l2.getLanguageCode());
        eventData.put("duration",Metrics.StringOrNull(this.getIntent().getStringExtra("currentDuration")));
        Metrics.LogEvent("Learning Session.Start", eventData);
        this.setStepTitle(STEP_TITLE_GONE, false);
        this.setStepProgress(0);
        this.setRecordingVisible(false, false);

        this.endingSession = false;
        this.previousLearningStep = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.microphone_required_title)
                    .setMessage(R.string.microphone_required_body)
                    .setPositiveButton(R.string.alert_btn_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LearningSessionActivity.this.endLearningSessionWithError();
                        }
                    }).show();
        } else {
            this.startNextLearningStep();
        }
    }

    @Override
    public void endLearningSession(boolean completed){
        // endingSession is set before finish so the pause path stays quiet. Placement tests go to
        // their recap with all original extras plus isTestComplete equal to completed. Other
        // sessions go to the session recap with the session id, both language codes and the
        // duration extra.
        Log.i(LOGGER_TAG,"Ending learning session");
        this.endingSession = true;
        this.finish();



        Intent nextActivityIntent = null;
        if(completed && this.isPlacementTest){
            nextActivityIntent = new Intent(this, PlacementTestRecapActivity.class);
            nextActivityIntent.putExtras(this.getIntent().getExtras());
            nextActivityIntent.putExtra("isTestComplete",true);
        }
        else if(this.isPlacementTest){
            nextActivityIntent = new Intent(this, PlacementTestRecapActivity.class);
            nextActivityIntent.putExtras(this.getIntent().getExtras());
            nextActivityIntent.putExtra("isTestComplete",false);
        }
        else {
            nextActivityIntent = new Intent(this, SessionRecapActivity.class);
            nextActivityIntent.putExtra("SessionId", this.getIntent().getStringExtra("SessionId"));
            nextActivityIntent.putExtra("l1", this.l1.getLanguageCode());
            nextActivityIntent.putExtra("l2", this.l2.getLanguageCode());
            nextActivityIntent.putExtra("duration", this.getIntent().getStringExtra("currentDuration"));
        }
        this.startActivity(nextActivityIntent);
    }

    public void endLearningSessionWithError(){
        // Closes the screen without opening any recap screen.
        this.finish();
    }

    private void setStepTitle(String text, boolean animated){
        // A null text leaves the title unchanged. The sentinel empties and fades out the
        // container, and any other text is padded with two spaces on each side and faded in.
        // Animated fades take 100 ms; otherwise the duration is 0.
        ViewGroup sessionTitleContainer = (ViewGroup) this.findViewById(R.id.step_title_container);
        TextView sessionTitleText = (TextView) this.findViewById(R.id.step_title);
        if(text != null){
            if(text.equalsIgnoreCase(STEP_TITLE_GONE)){
                sessionTitleText.setText("");
                sessionTitleContainer.animate().alpha(0).setDuration(animated ? FADE_DURRATION : 0);
            }else{
                // TODO: Consider doing this programmatically. Perhaps after a layout fix?
                sessionTitleText.setText(String.format("  %s  ", text));
                sessionTitleContainer.animate().alpha(1).setDuration(animated ? FADE_DURRATION : 0);
            }
        }
    }

    private void setStepProgress(float progressPercent){
        // Takes a fraction and shows a percentage; the cast truncates, so 0.999 shows 99.
        ProgressBar stepProgress = (ProgressBar) this.findViewById(R.id.steps_controls_progress);
        stepProgress.setProgress((int)(progressPercent * 100));
    }

    protected RecordingAnimationCanvasView recordingAnimationView = null;
    private BubblesDisplayAdapter bubblesAdapter;
    private boolean isRecording = false;
    private void setRecordingVisible(final boolean visible, final boolean animated){
        // The flag changes immediately on the calling thread, while the fade is posted to the UI
        // thread.
        this.isRecording = visible;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup recordingIndicator = (ViewGroup)LearningSessionActivity.this.findViewById(R.id.recording_indicator_container);
                recordingIndicator.animate().alpha(visible ? 1 : 0).setDuration(animated ? FADE_DURRATION : 0);
            }
        });
    }

    public boolean ttsFinishShouldTriggerExit(){
        return this.ttsFinishShouldTriggerExit;
    }

    private boolean isRecording(){
        return isRecording;
    }

    public void setTtsFinishShouldTriggerExit(boolean value){
        this.ttsFinishShouldTriggerExit = value;
    }

    // TODO: Update this so we can handle displaying info
    private void presentConfirmationStep(final LearningStep step){
        // In single-speaker sessions the bubble shows the prompt with a reveal animation when its
        // text differs, and a correct animation when the last validation was CORRECT. It then
        // either speaks, leaving the exit and advance to the "tts-completed" receiver, or exits
        // and advances at once. In multi-speaker sessions it just advances.
        Map<String,String> eventData = new HashMap<String,String>();

        // The step data map is turned into a typed prompt with Jackson.
        final PromptLearningStep content = new ObjectMapper().convertValue(step.getStepData(), PromptLearningStep.class);
        boolean skipTTS = content.promptSsmlIsEmpty();

        // If we have a conversation with multiple speakers we don't want to show our random popups.
        if(!this.learningStepResponse.isMultiSpeakerDialog())
        {
            // If we're showing the same prompt; then we won't trigger a reveal animation
            if(!Objects.equals(this.bubbleAnimationHelper.getBubbleText().getText(), content.getPromptText())) {
                final CountDownLatch latch = new CountDownLatch(1);
                this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        bubbleAnimationHelper.revealAnimation(content.getPromptText());
                        latch.countDown();
                    }
                }, latch);
            }
            if(step.getLastValidation() == LearningStep.StepValidationResultType.CORRECT)
            {
                final CountDownLatch latch = new CountDownLatch(1);
                            this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                            LearningSessionActivity.this.bubbleAnimationHelper.correctAnimation();
                                            latch.countDown();
                                        }
                            }, latch);
            }
            // If we have no TTS; then we can just clear the screen
            if(!skipTTS) {
                // The flag is set before the speech is queued so the receiver sees it when
                // playback completes.
                this.setTtsFinishShouldTriggerExit(true);
                eventData = this.executeTTS(content, eventData, step.getSpeaker(), false);
            }
            else
            {
                // With no speech to wait for, the exit animation and the advance both run inside
                // one queued task, after any reveal or correct animation queued above.
                final CountDownLatch latch = new CountDownLatch(1);
                this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        bubbleAnimationHelper.exitAnimation();
                        screenState = null;
                        latch.countDown();
                        startNextLearningStep();
                    }
                }, latch);
            }
        }
        else
        {
            this.startNextLearningStep();
        }

        Metrics.LogEvent("LearningSessionActivity.presentConfirmationStep", eventData);
    }

    /**
     * Per-bubble flags so that the enter and recast animations play at most once for each bubble;
     * isMultiSpeakerDialog records the mode the state was built for.
     */
    private class ScreenState {
        public boolean hasPresentedEnterAnimation;
        public boolean hasPresentedRecastAnimation;
        public boolean isMultiSpeakerDialog;
    }

    private void initializeScreenState(){
        // Creates the state when none exists. If the batch's speaker mode no longer matches the
        // state, it clears the display, keeping the title, and calls itself to build fresh state.
        if(this.screenState == null){
            this.screenState = new ScreenState();
            this.screenState.hasPresentedEnterAnimation = false;
            this.screenState.hasPresentedRecastAnimation = false;
            this.screenState.isMultiSpeakerDialog = this.learningStepResponse.isMultiSpeakerDialog();

        }else if(this.screenState.isMultiSpeakerDialog != this.learningStepResponse.isMultiSpeakerDialog()){
            clearContentDisplay(false);
            initializeScreenState();
        }
    }

    private void presentEnterAnimation(final String promptText){
        // Runs once per bubble. It resets the bubble, sets its text, gives empty text a minimum
        // width of 200, and plays the enter animation. The flag is set as soon as the task is
        // queued, not when it runs.
        if(!this.screenState.hasPresentedEnterAnimation) {
            final CountDownLatch latch = new CountDownLatch(1);
            this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    bubbleAnimationHelper.resetBubble();
                    bubbleAnimationHelper.getBubbleText().setText(promptText);
                    if ((promptText == null) || Objects.equals(promptText, "")) {
                        // Give a bubble without text a minimum width
                        bubbleAnimationHelper.getBubbleText().setMinimumWidth(200);
                    }
                    bubbleAnimationHelper.enterAnimation();
                    latch.countDown();
                }
            }, latch);

            this.screenState.hasPresentedEnterAnimation = true;
        }
    }

    private boolean presentRecastAnimation(LearningStep step){
        // Returns true only when the step is a recast and this bubble has not yet shown one;
        // executeTTS uses that to hold the speech until the recast sound finishes.
        if(step.getRecast() && !this.screenState.hasPresentedRecastAnimation) {
            final CountDownLatch latch = new CountDownLatch(1);
            this.bubbleAnimationSerialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    bubbleAnimationHelper.recastAnimation();
                    latch.countDown();
                }
            }, latch);
            this.screenState.hasPresentedRecastAnimation = true;
            return true;
        }
        return false;
    }

    private void presentTextTTSStep(final LearningStep step){
        // In a single-speaker session the prompt goes into the single bubble with enter and recast
        // animations. In a multi-speaker session the step's segment bubble is found or created,
        // aligned Speaker1 to the start, Speaker2 to the end and others to the centre. A correct
        // validation gets a thumbs-up badge; a recast gets a question mark if the batch has more
        // steps and no badge otherwise. The step then speaks, or advances at once when it has no
        // SSML.
        Map<String,String> eventData = new HashMap<String,String>();

        final PromptLearningStep promptStep = new ObjectMapper().convertValue(step.getStepData(), PromptLearningStep.class);
        BubbleContent.BubbleAlignment alignment = BubbleContent.BubbleAlignment.CENTER;
        boolean presentedRecastAnimation = false;
        initializeScreenState();
        if(this.learningStepResponse.isMultiSpeakerDialog()) {
            if (step.getSpeaker() == LearningStep.Speaker.Speaker1) {
                alignment = BubbleContent.BubbleAlignment.START;
            } else if (step.getSpeaker() == LearningStep.Speaker.Speaker2) {
                alignment = BubbleContent.BubbleAlignment.END;
            }
        }
        // Uses the mode stored in screenState, which initializeScreenState has just matched to the
        // response.
        if(!this.screenState.isMultiSpeakerDialog) {
            presentEnterAnimation(promptStep.getPromptText());
            presentedRecastAnimation = presentRecastAnimation(step);
        }
        else
        {
            BubbleContent existingBubble  = this.bubblesAdapter.getContentForSegment(step.getSegmentId());
            // A new bubble is made only for a segment with no bubble yet and non-empty text, so an
            // empty prompt never adds a blank bubble.
            if(existingBubble == null && StringUtils.isNotEmpty(promptStep.getPromptText())) {
                existingBubble = new BubbleContent();
                existingBubble.setSegmentId(step.getSegmentId());
                existingBubble.setText(promptStep.getPromptText());
                existingBubble.setAlignment(alignment);
            }
            if(step.getSpeaker() == LearningStep.Speaker.Narrator){
                // Narrator lines are not shown as a bubble
                existingBubble = null;
            }
            if(existingBubble != null) {

                if(StringUtils.isNotEmpty(promptStep.getPromptText())){
                    existingBubble.setText(promptStep.getPromptText());
                }

                if(step.getLastValidation() == LearningStep.StepValidationResultType.CORRECT)
                {
                    existingBubble.setBadge(BubbleContent.BubbleBadge.THUMBS_UP);
                }
                else if(step.getRecast()) {
                    // getNextLearningStep returns null on the batch's last step, which then gets
                    // no question mark.
                    if (this.getNextLearningStep() != null) {
                        existingBubble.setBadge(BubbleContent.BubbleBadge.QUESTION_MARK);
                    } else {
                        existingBubble.setBadge(BubbleContent.BubbleBadge.NONE);
                    }
                }

                // The adapter receives the found or new bubble whether or not its text or badge
                // changed.
                this.bubblesAdapter.addOrUpdateBubble(existingBubble);
            }
        }

        // With no SSML the step advances at once; otherwise the "tts-completed" receiver advances
        // after playback.
        if(!promptStep.promptSsmlIsEmpty()) {
            eventData = this.executeTTS(promptStep, eventData, step.getSpeaker(), presentedRecastAnimation);
        }
        else
        {
            this.startNextLearningStep();
        }

        Metrics.LogEvent("LearningSessionActivity.presentTextTTSStep", eventData);
    }

    private void presentTTSStep(final LearningStep step){
        // Speaks without showing new text, playing only the recast animation on the bubble already
        // shown, and holds the speech for the recast sound when that animation plays.
        Map<String,String> eventData = new HashMap<String,String>();

        final PromptLearningStep promptStep = new ObjectMapper().convertValue(step.getStepData(), PromptLearningStep.class);
        initializeScreenState();
        boolean recastOnHold = presentRecastAnimation(step);

        if(!promptStep.promptSsmlIsEmpty()) {
            eventData = this.executeTTS(promptStep, eventData, step.getSpeaker(), recastOnHold);
        }
        else
        {
            this.startNextLearningStep();
        }
        Metrics.LogEvent("LearningSessionActivity.presentTTSStep", eventData);
    }

    private Map<String,String> executeTTS(PromptLearningStep promptStep, Map<String,String> eventData, LearningStep.Speaker speaker, boolean showRecast) {
        // An explicit SSML voice wins. Otherwise Narrator and Speaker2 get a female voice and
        // Speaker1 a non-female one, while any other speaker keeps the request's default. The
        // passed map is returned with ttsEmpty and ttsLanguage added.
        String promptSsml = promptStep.getPromptSsml();
        eventData.put("ttsEmpty",Metrics.BooleanString(StringUtils.isEmpty(promptSsml)));
        eventData.put("ttsLanguage",promptStep.getLanguageCode().toString());

        final TTSRequestFactory.TTSRequest finalTTSRequest = new TTSRequestFactory.TTSRequest();
        finalTTSRequest
                .withAudioLanguageCode(promptStep.getLanguageCode().toString())
                .withTransactionRefId("ll-testing")
                .withSsmlMarkupFormat(TTSRequestFactory.TTSRequest.SSMLMarkupFormat.Polly)
                .withSsml(promptSsml);
        if(StringUtils.isNotEmpty(promptStep.getSsmlVoice())){
            finalTTSRequest.setVoice(promptStep.getSsmlVoice());
        } else if(speaker == LearningStep.Speaker.Narrator){
            finalTTSRequest.setFemaleVoice(true);
        } else if(speaker == LearningStep.Speaker.Speaker1){
            finalTTSRequest.setFemaleVoice(false);
        } else if(speaker == LearningStep.Speaker.Speaker2){
            finalTTSRequest.setFemaleVoice(true);
        }

        if(!SayHiLearnApplicationContext.isTakingScreenshots()) {
            // With a recast, queueing waits for the recast sound player's completion callback, so
            // the speech follows the sound instead of overlapping it.
            if (showRecast) {
                // Queue the TTS only once the recast sound has finished
                bubbleAnimationHelper.getRecastFx().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        TTSRequestFactory.queueTTSRequest(finalTTSRequest);
                    }
                });
            } else {
                TTSRequestFactory.queueTTSRequest(finalTTSRequest);
            }
        }
        return eventData;
    }

    private void presentRecordingStep(final LearningStep step){
        // TODO: Consider enabling the manual ASR pause button. This would automatically pause after a given
        //  length, but would allow the user to manually stop the recording

        Map<String,String> eventData = new HashMap<String,String>();

        // The permission is checked again at each recording step because it can be withdrawn
        // mid-session; without it the dialog's button closes the screen.
        boolean hasMicPermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        eventData.put("micPermissions", Metrics.BooleanString(hasMicPermissions));

        if (!hasMicPermissions) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.microphone_required_title)
                    .setMessage(R.string.microphone_required_body)
                    .setPositiveButton(R.string.alert_btn_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LearningSessionActivity.this.endLearningSessionWithError();
                        }
                    }).show();
        } else {
            StepRecordContent recordingStep = new ObjectMapper().convertValue(step.getStepData(), StepRecordContent.class);
            eventData.put("asrLanguage",recordingStep.getLanguageCode().toString());
            // Registers this screen to receive the recording start and stop events for this
            // request.
            ASRRequestFactory.setASRRecordingEventListener(this);
            // Recognition uses the step's language and 16-bit PCM at 16 kHz; the step advances
            // later, in asrResult, not here.
            ASRRequestFactory.ASRRequest finalASRRequest = new ASRRequestFactory.ASRRequest()
                    .withLanguageCode(recordingStep.getLanguageCode().toString())
                    .withAudioFormat("audio/x-pcm;codec=pcm;bit=16;rate=16000");

            try {
                // The step metadata is serialized with Jackson and re-parsed as a JSONObject; if
                // that fails, the error is logged and the request is queued without metadata.
                JSONObject metaData = new JSONObject(new ObjectMapper().writeValueAsString(step.getMetadata()));
                finalASRRequest.setClientJsonMetadata(metaData);
            } catch (Exception e) {
                Log.e(LOGGER_TAG, e.toString());
            }

            ASRRequestFactory.queueASRRequest(finalASRRequest);
        }
        Metrics.LogEvent("LearningSessionActivity.presentRecordingStep", eventData);
    }

    // ASR Event Listener
    @Override
    public void onRecordingStopped(final boolean noVoiceActivity){
        // Hides the indicator and stops the visualizer. When no voice was heard, it pauses with
        // the silence reason, which also shows the resume dialog and arms the timeout.
        Log.d(LOGGER_TAG, "Recording Stopped");
        this.setRecordingVisible(false, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LearningSessionActivity.this.recordingAnimationView.endDisplay();
                if(noVoiceActivity) {
                    Metrics.LogEvent("Learning Session.Pause.Auto Clicked");
                    LearningSessionActivity.this.pauseLearningSession(true, LearningSessionActivity.this.getString(R.string.paused_reason_silence));
                }
            }
        });
    }

    /**
     * Shows the recording indicator and starts the visualizer for the primary user; screenshot
     * mode calls this without any recording.
     */
    @Override
    public void onRecordingWillStart(){
        Log.d(LOGGER_TAG, "Recording Will Start");
        this.setRecordingVisible(true, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LearningSessionActivity.this.recordingAnimationView.beginDisplay(RecordingAnimationCanvasView.UserPosition.PRIMARY_USER);
            }
        });
    }

    @Override
    public void onRecordingStarted(){
        Log.d(LOGGER_TAG, "Recording Started");
    }
    /**
     * Index in learningSteps of the step being shown: -1 after a batch loads and before its first
     * step, or the invalid marker after the batch is cleared.
     */
    private int currentLearningStepPosition = INVALID_STEP_POSITION;

    private LearningStep getCurrentLearningStep(){

        // A non-negative position requires a non-null list; clearLearningSteps keeps this true by
        // setting the invalid position together with the null list.
        if(currentLearningStepPosition >= 0 && currentLearningStepPosition < learningSteps.size()){
            return learningSteps.get(currentLearningStepPosition);
        }
        return null;
    }

    private LearningStep getNextLearningStep(){
        // Null when there is no batch or the current step is its last.
        if(this.learningSteps!=null && !this.learningSteps.isEmpty() && currentLearningStepPosition+1 < this.learningSteps.size()){
            return this.learningSteps.get(currentLearningStepPosition+1);
        }
        return null;
    }

    public void startNextLearningStep(){
        // Ignored while paused. With no batch, or with the position already on the last index, it
        // requests a new batch instead, and loadLearningSteps calls back here after resetting the
        // position. For example, with 3 steps at position 2, 2 + 1 >= 3 triggers the reload.
        if(!sessionPaused) {
            LearningStep nextStep = null;
            if (this.learningSteps == null || this.learningSteps.isEmpty() || currentLearningStepPosition + 1 >= learningSteps.size()) {
                Log.d(LOGGER_TAG, "Learning steps empty");
                loadLearningSteps();
                return;
            }
            Log.d(LOGGER_TAG, "Next step");
            currentLearningStepPosition++;
            nextStep = getCurrentLearningStep();
            // Null here only when the incremented position is still negative, which falls back to
            // a reload.
            if(nextStep == null)
            {
                loadLearningSteps();
            }
            else {
                showLearningStep(nextStep);
            }
        }
        else{
            Log.w(LOGGER_TAG, "Attempting to advance steps while paused");
        }
    }

    // Skip
    protected void confirmAndSkipLearningStep(){
        // Pauses without a dialog so nothing advances while the skip confirmation is open; the
        // answer returns through the listener methods on this screen.
        this.pauseLearningSession(false,null);
        FragmentManager fm = getSupportFragmentManager();
        SkipStepsFragment skipStepsFragment = new SkipStepsFragment();

        skipStepsFragment.show(fm, DIALOG_FRAGMENT_TAG);
    }

    protected void presentSessionFeedbackFragment(){
        // Pauses without a dialog, then builds the feedback request from the history as it stands
        // when the dialog opens.
        this.pauseLearningSession(false,null);
        FragmentManager fm = getSupportFragmentManager();
        SessionFeedbackFragment feedbackFragment = new SessionFeedbackFragment();

        SubmitSessionFeedbackRequest request = this.buildSubmitSessionFeedbackRequest();
        feedbackFragment
                .withSubmitSessionFeedbackRequest(request)
                .withL1(this.l1)
                .withL2(this.l2)
                .show(fm, DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void skipLearningSteps(SkipRequest.SkipReason skipReason) {
        // Sends a skip for the current step's segment. On success the batch is cleared before
        // resuming, so resume fetches new steps. On failure, or with no current step, it resumes
        // by showing the current step again.
        LearningStep currentStep = this.getCurrentLearningStep();

        if(currentStep != null) {
            SkipRequest skipRequest = new SkipRequest(this.getLearningJourneyId(), currentStep.getSegmentId(), skipReason);
            LearningServiceRestClient.submitRequest(new SkipRestRequest(skipRequest, new LearningServiceRestResponseHandler<SkipResponse>() {
                @Override
                public void onSuccess(SkipResponse response) {
                    LearningSessionActivity.this.clearLearningSteps();
                    LearningSessionActivity.this.resumeLearningSession();
                }

                @Override
                public void onError(int errorStatusCode) {
                    Log.e(LOGGER_TAG, "Got an error (" + errorStatusCode + ") while attempting to skip");
                    ErrorNotice.showNotice(LearningSessionActivity.this.getString(R.string.service_error_submitting_skip_steps));
                    LearningSessionActivity.this.resumeLearningSession();
                }
            }));

            Log.i(LOGGER_TAG, "Submitted skip request");
        } else{
            Log.e(LOGGER_TAG, "Failed to get current step in order to skip");
            this.resumeLearningSession();
        }
    }

    // WebSocketCallbacks
    @Override
    public void asrResult(JSONObject resultData){
        // Handled only while the current step is a recording. A "text" field gives status OK with
        // that transcription, plus any "transcriptions" entries mapped with Jackson, where entries
        // that fail to convert are logged and skipped. A "message" equal, ignoring case, to "Audio
        // not recognized" gives NOT_RECOGNIZED; anything else stays ERROR. A JSON error keeps
        // whatever status was reached before it.
        Log.i(LOGGER_TAG, "Got ASR result: " + resultData);
        if(this.getCurrentLearningStep() != null && this.getCurrentLearningStep().getStepType() == LearningStep.StepType.RECORDING) {
            StepRecordContent recordingStep = new ObjectMapper().convertValue(this.getCurrentLearningStep().getStepData(), StepRecordContent.class);
            ASRResult asrResult = null;
            ASRResult.ASRResultCode status = ASRResult.ASRResultCode.ERROR;
            String bestTranscription = null;
            List<Transcription> hypotheses = null;

            try {
                if (resultData.has("text")) {
                    bestTranscription = resultData.getString("text");
                    status = ASRResult.ASRResultCode.OK;

                    if(resultData.has("transcriptions")) {
                        hypotheses = new ArrayList<>();
                        JSONArray hypothesisArray = resultData.getJSONArray("transcriptions");
                        ObjectMapper mapper = new ObjectMapper();

                        for (int i = 0; i < hypothesisArray.length(); i++) {
                            JSONObject hypothesis = hypothesisArray.getJSONObject(i);
                            try {
                                Transcription transcription = mapper.readValue(hypothesis.toString(), Transcription.class);
                                hypotheses.add(transcription);
                            } catch (IOException e) {
                                Log.e(LOGGER_TAG, "Error converting to Transcription", e);
                            }
                        }
                    }

                } else if (resultData.has("message") && resultData.getString("message").equalsIgnoreCase("Audio not recognized")) {
                    status = ASRResult.ASRResultCode.NOT_RECOGNIZED;
                }
            } catch (JSONException jx) {
                Log.e(LOGGER_TAG, "Error parsing ASR response JSON");
                jx.printStackTrace();
            }


            asrResult = new ASRResult(bestTranscription, recordingStep.getLanguageCode(), status, hypotheses);
            // Attaches the metadata of the last captured audio to the result.
            asrResult.setAudioMetadata(ASRRequestFactory.getInstance().getLastAudioMetadata());
            // A result arriving while paused is dropped; resuming steps back to the prompt, so the
            // learner records again.
            if (!this.sessionPaused) {
                RecordingRequest recordingRequest = new RecordingRequest(this.getLearningJourneyId(), this.getCurrentLearningStep().getSegmentId(), asrResult);
                LearningServiceRestClient.submitRequest(new RecordingRestRequest(recordingRequest, new LearningServiceRestResponseHandler<RecordingResponse>() {
                    @Override
                    public void onSuccess(RecordingResponse response) {
                        Log.i(LOGGER_TAG, "recast=" + response.isRecast());
                        Log.i(LOGGER_TAG, "validated=" + response.isValidated());
                        // Advances whether or not the service flagged a recast or validation.
                        LearningSessionActivity.this.startNextLearningStep();
                    }

                    @Override
                    public void onError(int errorStatusCode) {
                        Log.e(LOGGER_TAG, "Got an error (" + errorStatusCode + ") while attempting record response");
                        ErrorNotice.showNotice(LearningSessionActivity.this.getString(R.string.service_error_submitting_recording));
                        // Advances after a failed post too, so a service error does not stall the
                        // session.
                        LearningSessionActivity.this.startNextLearningStep();
                    }
                }));

                Log.i(LOGGER_TAG, "Submitted recording result request");
            }
        }
        else{
            Log.w(LOGGER_TAG, "We got ASR results, but we're not in a recording step. User may have skipped...");
        }
    }

    @Override
    public void translationResult(JSONObject resultData){

    }

    @Override
    public void ttsData(byte[] chunk) {
        // The buffer is created on the first chunk, and chunks are appended in arrival order.
        if(this.ttsBuffer == null){
            this.ttsBuffer = new ByteArrayOutputStream();
        }
        this.ttsBuffer.write(chunk, 0, chunk.length);
    }

    @Override
    public void ttsComplete(){
        Log.d(LOGGER_TAG, "TTS Recieve Completed");
        // While ending, the finished audio is not played; the buffer is reset either way so the
        // next speech starts empty.
        if(!this.endingSession) {
            AudioComponentFactory.AudioClip ttsAudio = new AudioComponentFactory.AudioClip();
            ttsAudio.setAudioData(this.ttsBuffer.toByteArray());
            AudioComponentFactory.queuePlaybackAudioClip(ttsAudio);
        }
        this.ttsBuffer = null;
    }

    @Override
    public void finishSession(boolean finishSession){
        // The finish dialog's answer: true logs the finish metric and ends the session as not
        // completed, and false resumes.
        if(finishSession) {
            Map<String,String> eventData = new HashMap<String,String>();
            eventData.put("l1",this.l1.getLanguageCode());
            eventData.put("l2",this.l2.getLanguageCode());
            eventData.put("duration",Metrics.StringOrNull(this.getIntent().getStringExtra("currentDuration")));
            Metrics.LogEvent("Learning Session.Finish", eventData);
            this.endLearningSession(false);
        }
        else{
            this.resumeLearningSession();
        }
    }

    // We've received a connected event from WebSocketClient consumers
    @Override
    public void connected(boolean connected){
        // Only a failed connection is handled here: any connecting dialog is dismissed and the
        // failure dialog offers going home or trying again.
        if(!connected) {
            if(this.connectingFragment != null) {
                this.connectingFragment.dismiss();
                this.connectingFragment = null;
            }
            FragmentManager fm = getSupportFragmentManager();
            NetworkConnectingFailedFragment connectingFailedFragment = new NetworkConnectingFailedFragment();
            connectingFailedFragment.show(fm, DIALOG_FRAGMENT_TAG);
        }
    }

    @Override
    public void networkFailedGoHome(){
        // Ends the session as not completed, leading to the recap screen.
        this.endLearningSession(false);
    }

    @Override
    public void networkFailedTryAgain(){
        // Keeps the new connecting dialog in connectingFragment so a later restored connection
        // dismisses it and resumes.
        FragmentManager fm = getSupportFragmentManager();
        this.connectingFragment = new NetworkConnectingFragment();
        this.connectingFragment.show(fm, DIALOG_FRAGMENT_TAG);
    }

    @Override
    protected void networkConnectionChange(boolean connected){
        // On loss it pauses without a dialog and shows the connecting dialog, once per outage
        // because of the connectingFragment guard. An IllegalStateException while showing is
        // logged, with connectingFragment already set. On restore, dismissal and resume happen
        // only when a connecting dialog is recorded.
        if(!connected) {
            //Overlay a connection failed overlay thing
            if(this.connectingFragment == null) {
                this.pauseLearningSession(false,null);
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    this.connectingFragment = new NetworkConnectingFragment();
                    this.connectingFragment.show(fm, DIALOG_FRAGMENT_TAG);
                }
                catch (IllegalStateException ise){
                    Log.i(LOGGER_TAG, "IllegalStateException when trying to show connection dialog.", ise);
                }
            }
        }
        else if(this.connectingFragment != null){
            this.connectingFragment.dismiss();
            this.connectingFragment = null;
            this.resumeLearningSession();
        }
    }
}
