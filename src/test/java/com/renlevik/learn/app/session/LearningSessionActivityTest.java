/*
 * Drives the learning session screen end to end under Robolectric. Each test starts a fresh
 * account at the splash screen, creates a session through the app's own request chain, and then
 * follows prompts, dialogs, device turns and the recap through what the app logs and shows. The
 * stack list mirrors the back stack: next waits for the app to start an activity, stops the one
 * below, drops it if it is finishing or keeps no history, and builds the new one, which top then
 * reads. The until helper alternates short runs of the app with 50 ms clock steps until a
 * condition holds, and on timeout fails with the session's recent log lines. tearDown backs out of
 * any live session, destroys the stack newest first and stops recording, so nothing carries into
 * the next test.
 */
package com.renlevik.learn.app.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.datatheorem.android.trustkit.TrustKit;
import com.renlevik.android.broadcast.BroadcastFactory;
import com.renlevik.android.networking.ASRRequestFactory;
import com.renlevik.android.networking.ASRWorker;
import com.renlevik.learn.R;
import com.renlevik.learn.app.account.SignInNagActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.PlacementTestUtils;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;
import com.renlevik.learn.service.learning.JourneyStatsRequest;
import com.renlevik.learn.service.learning.JourneyStatsResponse;
import com.renlevik.learn.service.learning.JourneyStatsRestMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LearningSessionActivityTest {
    /** Activities on screen, newest last, as the system keeps them. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
    }

    @After
    public void tearDown() {
        // The user leaves a session still on screen with Back, and no recording goes on into the next test.
        for (ActivityController<? extends Activity> c : stack)
            if (c.get() instanceof LearningSessionActivity && !c.get().isFinishing())
                c.get().onBackPressed();
        // Newest first, so each screen is destroyed before the one it was started from; each is
        // paused and stopped before destroy, in lifecycle order.
        for (int i = stack.size() - 1; i >= 0; i--)
            stack.get(i).pause().stop().destroy();
        // Runs after every screen is destroyed, so a recorder the session started cannot be
        // restarted by it.
        ASRWorker.stopRecordingUntilIdle();
        // The condition never holds, so this simply lets the app run for 300 ms and finish pending
        // work.
        Host.runUntil(() -> false, 300);
    }

    /** 16 kHz samples: silence, a tone of the given amplitude, then silence, in milliseconds. */
    static short[] voice(int amplitude, int silenceMs, int toneMs, int afterMs) {
        // 16 samples per millisecond at 16 kHz. For example, voice(3000, 300, 600, 3000) spans
        // 3900 ms, which is 62400 samples, with the tone in samples 4800 to 14399; every other
        // sample keeps the array's zero.
        short[] s = new short[(silenceMs + toneMs + afterMs) * 16];
        // i counts from the tone's start, so each tone begins at phase zero; an amplitude above
        // 32767 would wrap in the short cast.
        for (int i = 0; i < toneMs * 16; i++)
            s[silenceMs * 16 + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        return s;
    }

    static short[] concat(short[] a, short[] b) {
        // copyOf pads a with zeros up to the combined length, then b fills the tail, so the
        // microphone hears a and then b.
        short[] s = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, s, a.length, b.length);
        return s;
    }

    /** Runs the app, the clock moving as real time does, until cond holds. */
    static void until(String what, BooleanSupplier cond, long ms) {
        // The deadline is on the wall clock, so a slow machine gets fewer rounds within the same
        // ms. A round where cond holds returns at once; otherwise the app's clock moves on 50
        // before the next round.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (Host.runUntil(cond, 40))
                return;
            Host.advance(50);
        }
        // Names the wait and appends the session's last 12 log lines.
        throw new AssertionError("timed out waiting for " + what + "; the app last logged: " + lastLogged(12));
    }

    /** The session's, the recorder's and the player's last log lines, oldest first, for a failure message. */
    static String lastLogged(int count) {
        List<String> lines = new ArrayList<>();
        // Keeps only the session, recorder and player tags, and drops the repeated
        // playback-progress line so it cannot crowd out the lines that show where the session
        // stopped.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.tag != null && l.tag.matches("LearningSessionActivity|ASRRequestRunnable|PlaybackRunnable") && !"Playback is in progress".equals(l.msg))
                lines.add(l.tag + ": " + l.msg);
        // Keeps the newest count lines. With fewer lines, max(0, …) keeps all of them: for
        // example, 5 lines and a count of 12 give all 5.
        return String.join(" | ", lines.subList(Math.max(0, lines.size() - count), lines.size()));
    }

    /**
     * Throws while stack is empty, which is the case until next has run once.
     */
    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Shows the activity the app starts next. The one below stops as on a device, and goes away
     * when it finished or keeps no history.
     */
    @SuppressWarnings("unchecked")
    Activity next(long ms) {
        // A one-element array lets the lambda store the intent it finds, so the until condition
        // both polls for the intent and keeps it.
        final Intent[] started = {null};
        // Host.nextStarted gives null until the app has started something; the first non-null
        // intent is kept.
        until("an activity to start", () -> (started[0] = Host.nextStarted()) != null, ms);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.pause().stop();
            // Otherwise the screen below stays on the list, stopped, until tearDown destroys it.
            if (below.get().isFinishing() || noHistory(below.get())) {
                below.destroy();
                stack.remove(below);
            }
        }
        try {
            // The class comes from the intent's component, so next handles only intents that name
            // their activity.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, with the started intent as
            // the activity's getIntent().
            stack.add(Robolectric.buildActivity(cls, started[0]).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return top();
    }

    /** Whether the system drops the activity once the user leaves it (the manifest's noHistory). */
    static boolean noHistory(Activity a) {
        try {
            // Reads the flag from the manifest entry the package manager holds; an unknown
            // component counts as keeping its history.
            return (a.getPackageManager().getActivityInfo(a.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A fresh account from the launcher, the process set up as the home screen does it, then a
     * Timed session of the given theme, created by the app's own request chain (as the placement
     * recap's Start does), followed through the preview and the sound disclaimer.
     */
    LearningSessionActivity startSession(String theme, JourneySessionCreateRequest.JourneySessionType type, boolean placement) {
        // The splash screen runs under a 2000 ms limit, and the activity it returns serves as the
        // Context for every call below.
        Activity launched = Host.launch(SplashActivity.class, 2000);
        // Broadcasts and microphone permission are set up before the request chain, ahead of any
        // session screen starting.
        BroadcastFactory.initializeWithContext(launched);
        ASRRequestFactory.setMicPermission(true);
        try {
            TrustKit.initializeWithNetworkSecurityConfiguration(launched);
        } catch (IllegalStateException alreadyDone) {
            // once a process, as HomeActivity does
        }
        // The preview that the next call expects is started as the result of this chain; both
        // durations are "10", and the theme is passed in every theme slot.
        PlacementTestUtils.loadJourneyAndCreateJourneySession(LanguageCode.EnglishUnitedStates, LanguageCode.SpanishMexico, launched,
                type, placement, "10", theme, "10", theme, theme);
        // room for a cold, small machine: each wait ends as soon as its screen starts
        assertEquals(SessionPreviewActivity.class, next(20000).getClass());
        Activity a = next(20000);
        // When the disclaimer shows, one more next reaches the session. Otherwise the screen after
        // the preview must already be the session, or the cast below throws.
        if (a instanceof SoundDisclaimerActivity)
            a = next(30000);
        return (LearningSessionActivity) a;
    }

    static JourneyStatsResponse stats() {
        // A synchronous request for the current journey's stats, so the first test can compare
        // total words before and after its session.
        return LearningServiceRestClient.submitSyncRequest(new JourneyStatsRestMessage(
                new JourneyStatsRequest(LearnPreferencesFactory.getCurrentJourneyId()), null));
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so any view of the activity's layout is found by its id; the
        // cast throws if that id is not a TextView.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(android.view.View v, int id) {
        // Trimmed, so surrounding spaces in a label do not break exact checks such as equals("2").
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void timedSessionRunsFromPreviewToRecapWithARightAndAWrongAnswer() {
        // First answer spoken clearly, the second mumbled: the VAD hears both, the recogniser only the first.
        Host.microphone(concat(voice(3000, 300, 600, 3000), voice(300, 300, 600, 3000)));
        LearningSessionActivity session = startSession("travel", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        // Read after the session starts but before any answer, so the later check counts only the
        // words this session adds.
        int wordsBefore = stats().getTotalWords();
        RecyclerView bubbles = session.findViewById(R.id.bubbles_recycler_view);

        // Only the first bubble is awaited; the session then runs through both prompts on its own
        // to the recap, which is why that wait allows 60 s.
        until("the first prompt's bubble", () -> bubbles.getAdapter().getItemCount() > 0, 10000);
        Activity recap = next(60000);
        assertEquals(SessionRecapActivity.class, recap.getClass());
        // both lines of the two-speaker dialog stay as bubbles; the mumbled one is marked as recast
        BubblesDisplayAdapter shown = (BubblesDisplayAdapter) bubbles.getAdapter();
        assertEquals("Al aeropuerto, por favor.", shown.getContentForSegment("es-tr-taxi.s1").getText());
        assertEquals(BubbleContent.BubbleBadge.QUESTION_MARK, shown.getContentForSegment("es-tr-taxi.s2").getBadge());
        // The phrase count is filled in after the recap starts, so it is polled rather than read
        // once.
        until("the recap", () -> text(recap, R.id.session_phrases_label).equals("2"), 5000);
        assertEquals("1", text(recap, R.id.session_time_label));
        // Four more words on the journey than before the session.
        assertEquals(wordsBefore + 4, stats().getTotalWords());

        // a device with a browser: the survey opens in it
        String url = recap.getString(R.string.session_recap_survey_url);
        // Registers a browser for exactly this VIEW intent, so the survey link resolves to an
        // activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(recap.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)), browser);
        recap.findViewById(R.id.submit_session_feedback_btn).performClick();
        // Read straight from Host rather than through next, because next would try to build the
        // browser, which is no class of this app.
        Intent survey = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals(url, survey.getDataString());

        // first finished session, not signed in by SMS: Done opens the sign-in nag
        recap.findViewById(R.id.done_session_btn).performClick();
        assertTrue(recap.isFinishing());
        // As with the browser, the nag is only read from Host and never shown.
        Intent nag = Host.nextStarted();
        assertNotNull(nag);
        assertEquals(SignInNagActivity.class.getName(), nag.getComponent().getClassName());
    }

    /** Waits until the app has logged a line containing this text. */
    static void logged(String text, long ms) {
        // Matches any message logged during this test, including earlier ones, so a second wait
        // for the same text returns at once.
        until("the app to log " + text, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text)), ms);
    }

    /** The dialog the session shows (all of its dialogs share one tag), or null. */
    static DialogFragment dialog(LearningSessionActivity session) {
        // Gives null once a dismissed dialog's removal has run; the cast throws if some other
        // fragment holds the tag.
        return (DialogFragment) session.getSupportFragmentManager().findFragmentByTag("SkipConfirmation");
    }

    static void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // A 100 ms run after the click lets the dismissal and the session's reaction happen before
        // the caller checks.
        Host.runUntil(() -> false, 100);
    }

    @Test
    public void pauseShowsResumeDialogResumeGoesOnAndTenMinutesPausedTimeOut() {
        LearningSessionActivity session = startSession("travel", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        // Waits for the first spoken-text prompt, so the pause reaches a session that is running.
        logged("Type: PRESENT_TEXT_TTS", 10000);
        session.findViewById(R.id.pause_button).performClick();
        until("the resume dialog", () -> dialog(session) instanceof ResumeSessionFragment, 3000);
        tap(dialog(session), R.id.resume_session_button);
        assertNull(dialog(session));
        // the session goes on from its prompt
        logged("Type: RECORDING", 15000);
        // the app goes to the background, its state saved: the session pauses there
        stack.get(stack.size() - 1).pause().stop();
        until("the resume dialog", () -> dialog(session) instanceof ResumeSessionFragment, 3000);
        Host.runUntil(() -> false, 1500); // the stand-in acknowledges the pause
        // Ten minutes, 600000 ms, pass in one step, and then 200 ms of running lets the session
        // react.
        Host.advance(10 * 60 * 1000);
        Host.runUntil(() -> false, 200);
        assertNull(dialog(session));
        // The timeout is looked up by type among all fragments: dialog() has just returned null,
        // so it does not sit under that tag.
        Fragment timeout = session.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TimeoutSessionFragment).findFirst().orElse(null);
        assertNotNull(timeout);
        tap(timeout, R.id.timeout_session_btn);
        // Its button only finishes the session; no other screen is started.
        assertTrue(session.isFinishing());
        assertNull(Host.nextStarted());
    }

    @Test
    public void silenceWhileRecordingPausesWithItsReason() {
        LearningSessionActivity session = startSession("numbers", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        // No microphone input is set in this test.
        logged("Recording Started", 20000);
        // nobody speaks: the recording runs to its limit, 55 s, and then the session pauses
        logged("Recording Stopped", 75000);
        // Up to 10 s is allowed for the pause to show after the stop.
        until("the pause dialog", () -> dialog(session) instanceof ResumeSessionFragment, 10000);
        // The reason is checked twice: once as the fragment's argument and once as the text it
        // shows.
        assertEquals(session.getString(R.string.paused_reason_silence), dialog(session).getArguments().getString("reason"));
        assertEquals(session.getString(R.string.paused_reason_silence), text(dialog(session).getView(), R.id.pause_reason_text));
    }

    @Test
    public void skipReasonsPostASkipAndMovePastTheDialogWhileResumeGoesBack() {
        LearningSessionActivity session = startSession("basics-1", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        // In basics-1, the first dialog step is titled Saying hello, and the one after it is
        // Names.
        until("the first dialog's title", () -> text(session, R.id.step_title).equals("Saying hello"), 10000);
        session.findViewById(R.id.next_button).performClick();
        until("the skip dialog", () -> dialog(session) instanceof SkipStepsFragment, 3000);
        // Resume closes the skip dialog and keeps the same step.
        tap(dialog(session), R.id.resume_session_button);
        assertNull(dialog(session));
        assertEquals("Saying hello", text(session, R.id.step_title));
        session.findViewById(R.id.next_button).performClick();
        until("the skip dialog", () -> dialog(session) instanceof SkipStepsFragment, 3000);
        // Choosing a reason skips to the next step.
        tap(dialog(session), R.id.not_interested_button);
        until("the next dialog's title", () -> text(session, R.id.step_title).equals("Names"), 10000);

        // turned with the skip dialog open: the dialog stays and the session waits for the choice
        session.findViewById(R.id.next_button).performClick();
        until("the skip dialog", () -> dialog(session) instanceof SkipStepsFragment, 3000);
        LearningSessionActivity turned = turn();
        tap(dialog(turned), R.id.resume_session_button);
        assertNull(dialog(turned));
    }

    /** The device turns: the session's screen is recreated, and its dialog resumes nothing meanwhile. */
    LearningSessionActivity turn() {
        // Counts resumeLearningSession log lines; the count must be unchanged after the recreate
        // and 300 ms of running.
        long resumes = resumes();
        // recreate rebuilds the activity inside the same controller, so the stack entry stays
        // valid but holds a new instance; callers use turned from here on, not the old reference.
        LearningSessionActivity turned = (LearningSessionActivity) stack.get(stack.size() - 1).recreate().get();
        Host.runUntil(() -> false, 300);
        assertEquals(resumes, resumes());
        return turned;
    }

    static long resumes() {
        // An exact match on the message, so lines that merely contain the word are not counted.
        return ShadowLog.getLogs().stream().filter(l -> "resumeLearningSession".equals(l.msg)).count();
    }

    @Test
    public void feedbackNeedsAnIssueThenIsSentAndThanked() {
        LearningSessionActivity session = startSession("travel", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        logged("Type: PRESENT_TEXT_TTS", 10000);
        session.findViewById(R.id.feedback_session_btn).performClick();
        until("the feedback dialog", () -> dialog(session) instanceof SessionFeedbackFragment, 3000);
        // turned with the dialog open: it stays, with what it was opened with, and the session stays paused
        LearningSessionActivity turned = turn();
        DialogFragment feedback = dialog(turned);
        // Send with no issue chosen only shows a toast, and no log line mentions /feedback.
        tap(feedback, R.id.session_feedback_dialog_send_button);
        assertEquals(session.getString(R.string.session_feedback_no_issue_selected_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("/feedback")));
        Spinner issues = feedback.getView().findViewById(R.id.session_feedback_issue_dropdown);
        // With entry 1 picked, the next send goes through and is answered by the thank-you.
        issues.setSelection(1);
        Host.runUntil(() -> false, 100);
        tap(feedback, R.id.session_feedback_dialog_send_button);
        until("the thank-you", () -> dialog(turned) instanceof ResumeSessionFragment, 5000);
        // The thank-you reuses ResumeSessionFragment, but with its own title.
        assertEquals(session.getString(R.string.session_feedback_thank_you_title), text(dialog(turned).getView(), R.id.pause_title_text));

        // sent again, then closed before the reply comes: the session goes on
        tap(dialog(turned), R.id.resume_session_button);
        turned.findViewById(R.id.feedback_session_btn).performClick();
        until("the feedback dialog", () -> dialog(turned) instanceof SessionFeedbackFragment, 3000);
        DialogFragment again = dialog(turned);
        // Short runs between steps let the spinner's selection reach the fragment before Send is
        // pressed.
        Host.runUntil(() -> false, 100);
        ((Spinner) again.getView().findViewById(R.id.session_feedback_issue_dropdown)).setSelection(2);
        Host.runUntil(() -> false, 100);
        again.getView().findViewById(R.id.session_feedback_dialog_send_button).performClick();
        // Dismissed right after Send, before any reply. executePendingTransactions removes it at
        // once, and the 1500 ms run gives the reply time to arrive after the dialog is closed.
        again.dismiss();
        again.getFragmentManager().executePendingTransactions();
        Host.runUntil(() -> false, 1500);
        assertNull(dialog(turned));
    }

    @Test
    public void finishCancelGoesBackAndFinishEndsInTheRecap() {
        LearningSessionActivity session = startSession("travel", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        logged("Type: PRESENT_TEXT_TTS", 10000);
        session.findViewById(R.id.finish_session_btn).performClick();
        until("the finish dialog", () -> dialog(session) instanceof FinishSessionFragment, 3000);
        tap(dialog(session), R.id.finish_cancel_btn);
        assertNull(dialog(session));
        assertFalse(session.isFinishing());
        session.findViewById(R.id.finish_session_btn).performClick();
        until("the finish dialog", () -> dialog(session) instanceof FinishSessionFragment, 3000);
        // The dialog's confirm button shares its id with the session's own finish button; here it
        // is found in the dialog's view.
        tap(dialog(session), R.id.finish_session_btn);
        Activity recap = next(3000);
        assertEquals(SessionRecapActivity.class, recap.getClass());
        // No phrase was answered, so the recap shows 0.
        until("the recap", () -> text(recap, R.id.session_phrases_label).equals("0"), 5000);
    }

    @Test
    public void placementTestEndsAtOnceOnFinishWithTheTestIncomplete() {
        LearningSessionActivity session = startSession("placement-test", JourneySessionCreateRequest.JourneySessionType.Sequential, true);
        logged("Type: PRESENT_TEXT_TTS", 10000);
        // A placement test shows no next button.
        assertEquals(android.view.View.GONE, session.findViewById(R.id.next_button).getVisibility());
        session.findViewById(R.id.finish_session_btn).performClick();
        // For a placement test, Finish skips the confirm dialog and goes straight to the placement
        // recap.
        Activity recap = next(3000);
        assertEquals(PlacementTestRecapActivity.class, recap.getClass());
        // The default of true means only an explicit false passes.
        assertFalse(recap.getIntent().getBooleanExtra("isTestComplete", true));
    }

    @Test
    public void placementTestAnsweredThroughEndsCompleteWithTheCorrectAnimation() {
        startSession("placement-test", JourneySessionCreateRequest.JourneySessionType.Sequential, true);
        // Each round waits until n RECORDING prompts have been logged in all, then gives the
        // microphone one clear tone lasting 2900 ms; four rounds answer four prompts.
        for (int n = 1; n <= 4; n++) {
            final int recordings = n;
            until("recording " + n, () -> ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains("Type: RECORDING")).count() >= recordings, 20000);
            Host.microphone(voice(3000, 300, 600, 2000));
        }
        Activity recap = next(30000);
        assertEquals(PlacementTestRecapActivity.class, recap.getClass());
        // The default of false means only an explicit true passes.
        assertTrue(recap.getIntent().getBooleanExtra("isTestComplete", false));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Correct Animation Triggered".equals(l.msg)));
    }

    @Test
    public void lostConnectionPausesThenReportsFailureWhereTryAgainAndGoHomeAct() {
        LearningSessionActivity session = startSession("travel", JourneySessionCreateRequest.JourneySessionType.Timed, false);
        logged("Type: PRESENT_TEXT_TTS", 10000);
        ConnectivityManager cm = (ConnectivityManager) session.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first broadcast goes out on the default network; the network is then set
        // disconnected and broadcast again.
        session.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runUntil(() -> false, 100);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        session.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("the connecting dialog", () -> dialog(session) instanceof NetworkConnectingFragment, 3000);
        // Connecting turns into failure within 20 s, since the network stays down.
        until("the failure dialog", () -> dialog(session) instanceof NetworkConnectingFailedFragment, 20000);
        // Try again goes back to connecting and fails the same way.
        tap(dialog(session), R.id.try_again_btn);
        until("the connecting dialog again", () -> dialog(session) instanceof NetworkConnectingFragment, 3000);
        until("the failure dialog again", () -> dialog(session) instanceof NetworkConnectingFailedFragment, 20000);
        // turned meanwhile: the dialog stays and nothing is chosen for the user
        LearningSessionActivity turned = turn();
        // Nothing was started by the turn.
        assertNull(Host.nextStarted());
        tap(dialog(turned), R.id.go_hom_btn);
        assertTrue(turned.isFinishing());
        // Go home finishes the session and leads on to its recap.
        assertEquals(SessionRecapActivity.class, next(3000).getClass());
    }
}
