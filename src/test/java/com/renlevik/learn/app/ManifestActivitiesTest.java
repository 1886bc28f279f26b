/*
 * Opens each activity in the package's manifest and checks two things: that showing it throws
 * nothing, and that every R.id looked up in its source, or in its fragments' source, belongs to a
 * view in its window. extras supplies the extras each screen expects. session creates one learning
 * journey and session through the REST client the first time a screen needs them, then reuses
 * them. open gathers view ids and classes into per-activity sets. Failures from all activities are
 * collected and reported together in one assertion. Ids declared on ViewStubs in the layout files
 * are exempt.
 */
package com.renlevik.learn.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renlevik.android.networking.ASRWorker;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.UserPhrase;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;
import com.renlevik.learn.service.learning.JourneySessionCreateRestMessage;
import com.renlevik.learn.service.learning.JourneySessionResponse;
import com.renlevik.learn.service.learning.LearningJourneyRequest;
import com.renlevik.learn.service.learning.LearningJourneyResponse;
import com.renlevik.learn.service.learning.LearningJourneyRestRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.launcher.Host;

import static org.junit.Assert.assertTrue;

/** Opens every activity of the manifest, with the extras its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {
    /**
     * Captures the id name of each ViewStub tag in a layout file, e.g. android:id="@+id/banner"
     * gives banner. [^>]* keeps the match inside one tag.
     */
    private static final Pattern STUB = Pattern.compile("<ViewStub[^>]*android:id=\"@\\+id/(\\w+)\"");
    /**
     * Captures the id name of each findViewById(R.id.x) call, with or without the package prefix
     * and spaces inside the parentheses. Ids reached any other way, such as through a variable,
     * are not matched.
     */
    private static final Pattern LOOKUP = Pattern.compile("findViewById\\(\\s*(?:com\\.renlevik\\.learn\\.)?R\\.id\\.(\\w+)\\s*\\)");

    /**
     * Filled by the first session call and reused for later screens in the same test, so only one
     * journey and one session are created.
     */
    private String journeyId, sessionId;

    @After
    public void tearDown() {
        // Stops any recording an opened screen may have started, so it does not carry over past
        // this test.
        ASRWorker.stopRecordingUntilIdle();
    }

    /** The extras the activity's callers put in its intent. */
    private Intent extras(String name, Intent intent) {
        String phone = "+12015550123";
        // Keys on the simple class name, the part after the last dot. Screens not listed get the
        // intent unchanged.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "HomeActivity":
                return intent.putExtra("launchedFromSplash", true);
            case "ProfileActivity":
                return intent.putExtra("shouldRecreateHomeActivity", true);
            case "SignInSMSActivity":
                return intent.putExtra("cameFromProfile", true);
            case "AuthenticateSMSActivity":
            case "SignInSuccessActivity":
                return intent.putExtra("cameFromProfile", true).putExtra("isNewUser", true).putExtra("internationalPhoneNumberString", phone);
            case "ChangePhoneNumberSuccessActivity":
                return intent.putExtra("internationalPhoneNumberString", phone);
            case "SignInNagActivity":
                return intent.putExtra("isRecognizedDeviceNag", false);
            case "PhraseBookAddActivity":
                return intent.putExtra("PHRASE", new UserPhrase().withUserPhraseId("p1").withText("Hola"));
            case "PlacementTestNagActivity":
                return session(intent).putExtra("isNewTest", true);
            case "SessionPreviewActivity":
            case "SoundDisclaimerActivity":
            case "LearningSessionActivity":
                return session(intent);
            case "SessionRecapActivity":
                return session(intent).putExtra("duration", "10");
            case "PlacementTestRecapActivity":
                return session(intent).putExtra("isTestComplete", true);
            default:
                return intent;
        }
    }

    /** What HomeStartLearningFragment gives a session it created. */
    private Intent session(Intent intent) {
        // sessionId doubles as the flag that both ids are set. A journey is requested with the
        // selected L1, L2 and token, then a session is created for that journey.
        if (sessionId == null) {
            LearningJourneyResponse journey = LearningServiceRestClient.submitSyncRequest(new LearningJourneyRestRequest(new LearningJourneyRequest()
                    .withL1(LearnPreferencesFactory.getSelectedL1()).withL2(LearnPreferencesFactory.getSelectedL2()).withTokenId(LearnPreferencesFactory.getTokenId()), null));
            journeyId = journey.getLearningJourneyId();
            JourneySessionResponse response = LearningServiceRestClient.submitSyncRequest(
                        new JourneySessionCreateRestMessage(new JourneySessionCreateRequest(journeyId, 10), null));
            sessionId = response.getSessionId();
        }
        return intent.putExtra("SessionId", sessionId).putExtra("JourneyId", journeyId)
                .putExtra("l1", LearnPreferencesFactory.getSelectedL1().toString())
                .putExtra("l2", LearnPreferencesFactory.getSelectedL2().toString())
                .putExtra("isPlacementTest", false)
                .putExtra("originallySelectedDuration", "10").putExtra("currentDuration", "10")
                .putExtra("originallySelectedThemeName", "Travel").putExtra("currentThemeName", "Travel")
                .putExtra("originallySelectedThemeLabel", "travel").putExtra("currentThemeLabel", "travel");
    }

    /**
     * Shows the activity, adds the ids of its window's views to found and its class and its
     * fragments' classes to classes; an exception is a failure.
     */
    private static void open(Intent intent, Set<Integer> found, Set<Class<?>> classes, List<String> failures) {
        try {
            Activity activity = Host.show(intent);
            // A condition that never holds makes runUntil wait its full 300 ms, giving work
            // started by the screen time to add its views.
            Host.runUntil(() -> false, 300);
            collectIds(activity.getWindow().getDecorView(), found);
            classes.add(activity.getClass());
            // Only support-library fragment activities are searched for fragments. A fragment with
            // no view would leave its lookups unmatched, so it is reported directly.
            if (activity instanceof FragmentActivity)
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    classes.add(fragment.getClass());
                    if (fragment.getView() == null)
                        failures.add(intent.getComponent().getClassName() + ": fragment " + fragment + " has no view");
                }
        } catch (RuntimeException | LinkageError e) {
            failures.add(intent.getComponent().getClassName() + ": " + e);
        }
        // Drains the intents this screen started, so they are not mistaken for later launches.
        while (Host.nextStarted() != null) {
        }
    }

    private static void collectIds(View view, Set<Integer> found) {
        // Walks the tree depth first, adding every view's id. Views without an id add View.NO_ID.
        found.add(view.getId());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectIds(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void everyActivityInflatesItsLayoutWithTheViewsItLooksUp() throws Exception {
        Host.backend();
        Host.deviceSettings();
        // The splash launch comes first so each screen opens after the app's own start path has
        // run.
        Host.launch(SplashActivity.class, 3000);
        Context app = RuntimeEnvironment.getApplication();
        // a ViewStub is gone from the window once it has inflated its layout
        Set<String> stubs = new HashSet<>();
        // Layouts are read from the source tree relative to the working directory, so the test has
        // to run from the module folder.
        for (File layout : new File("src/main/res/layout").listFiles()) {
            Matcher m = STUB.matcher(new String(Files.readAllBytes(layout.toPath())));
            while (m.find())
                stubs.add(m.group(1));
        }

        List<String> failures = new ArrayList<>();
        // GET_ACTIVITIES fills activities with the manifest's activities, each name being the full
        // class name.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // setClassName with the full name makes an explicit intent, which open later reads
            // back through getComponent.
            Intent intent = extras(info.name, new Intent().setClassName(app, info.name));
            Set<Integer> found = new HashSet<>();
            Set<Class<?>> classes = new HashSet<>();
            open(intent, found, classes, failures);
            // the screens that show one of two layouts (signed in or not): both are opened
            if (info.name.endsWith(".SignInSuccessActivity")) {
                // cameFromProfile false selects the other layout. Ids from both runs are pooled in
                // one set, so a lookup passes if either layout holds the view.
                open(intent.putExtra("cameFromProfile", false), found, classes, failures);
            } else if (info.name.endsWith(".ProfileActivity") || info.name.endsWith(".HomeActivity")) {
                // SMS authentication opens the signed-in layout. The type is set back to NO_AUTH
                // afterwards so the activities that follow open signed out.
                LearnPreferencesFactory.setAuthenticationType(AuthenticationType.SMS.toString());
                open(intent, found, classes, failures);
                LearnPreferencesFactory.setAuthenticationType(AuthenticationType.NO_AUTH.toString());
            }
            for (Class<?> cls : classes) {
                // Maps each class to its source file, e.g. a.b.C to src/main/java/a/b/C.java.
                Matcher m = LOOKUP.matcher(new String(Files.readAllBytes(Paths.get("src/main/java/" + cls.getName().replace('.', '/') + ".java"))));
                while (m.find())
                    if (!stubs.contains(m.group(1)) && !found.contains(app.getResources().getIdentifier(m.group(1), "id", app.getPackageName())))
                        failures.add(cls.getName() + " in " + info.name + ": no view " + m.group(1));
            }
        }
        // The joined list becomes the failure message, one problem per line.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
