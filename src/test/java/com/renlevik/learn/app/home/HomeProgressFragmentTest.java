/*
 * Checks that the home screen's progress labels follow the learning done on the current journey. A
 * first launch through SplashActivity must show "0" words. The test then works the journey
 * straight through LearningServiceRestClient: it creates a session, fetches its steps and sends a
 * correct answer for the last, recording step. A second launch must then show that answer's word
 * count. Last, a HomeActivity is torn down before its loads can finish and the clock keeps
 * running, so any late result reaches a screen that is already gone.
 */
package com.renlevik.learn.app.home;

import android.app.Activity;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.learning.LearningStep;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.learning.ASRResult;
import com.renlevik.learn.service.learning.JourneySessionCreateRequest;
import com.renlevik.learn.service.learning.JourneySessionCreateRestMessage;
import com.renlevik.learn.service.learning.RecordingRequest;
import com.renlevik.learn.service.learning.RecordingResponse;
import com.renlevik.learn.service.learning.RecordingRestRequest;
import com.renlevik.learn.service.learning.StepsRequest;
import com.renlevik.learn.service.learning.StepsResponse;
import com.renlevik.learn.service.learning.StepsRestRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeProgressFragmentTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void progressShowsTheWordsAndMinutesOfTheCurrentJourneyFromTheStandIn() {
        Host.backend();
        Host.deviceSettings();
        LearnPreferencesFactory.setOnboardingStateMask(3);
        Activity home = Host.launch(SplashActivity.class, 3000);
        // The journey id is only stored once the journey has loaded in the background, so the test
        // waits up to 5000 ms for it before reading the label.
        assertTrue(Host.runUntil(() -> LearnPreferencesFactory.getCurrentJourneyId() != null, 5000));
        assertEquals("0", text(home, R.id.word_count_label));

        // One phrase of a lesson said right on the stand-in.
        String journey = LearnPreferencesFactory.getCurrentJourneyId();
        // A session is created before the steps request. The last step returned is taken as the
        // recording step, and its type is asserted so that a change in step order fails here
        // rather than at the answer.
        LearningServiceRestClient.submitSyncRequest(new JourneySessionCreateRestMessage(new JourneySessionCreateRequest(journey, 10), null));
        List<LearningStep> steps = LearningServiceRestClient.<StepsResponse>submitSyncRequest(new StepsRestRequest(new StepsRequest(journey), null)).getSteps();
        LearningStep recording = steps.get(steps.size() - 1);
        assertEquals(LearningStep.StepType.RECORDING, recording.getStepType());
        // The answer sent is the step's own expectedAnswer, marked as an OK recognition in Mexican
        // Spanish, so the backend must validate it.
        String said = recording.getMetadata().path("expectedAnswer").asText();
        RecordingResponse heard = LearningServiceRestClient.submitSyncRequest(new RecordingRestRequest(new RecordingRequest(journey, recording.getSegmentId(),
                new ASRResult(said, LanguageCode.SpanishMexico, ASRResult.ASRResultCode.OK, null)), null));
        assertTrue(heard.isValidated());

        final Activity again = Host.launch(SplashActivity.class, 3000);
        // Counts words by turning each run of characters that are not letters or digits into one
        // space, then trimming and splitting. For example "¡Hola, amigo!" becomes " Hola amigo ",
        // then "Hola amigo", which gives 2.
        final String words = String.valueOf(said.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ").length);
        assertTrue(Host.runUntil(() -> words.equals(text(again, R.id.word_count_label)), 5000));
        // less than a minute of lesson time
        assertEquals("0", text(again, R.id.time_spent_label));

        // a home screen left before its stats come in
        Robolectric.buildActivity(HomeActivity.class).create().start().stop().destroy();
        // The condition is never true, so the clock runs for the whole 2000 ms and any stats
        // request started by the destroyed activity can finish inside this test.
        Host.runUntil(() -> false, 2000);
    }
}
