/*
 * Drives a text translation end to end. The backend and device settings are set up, the app is
 * launched through SplashActivity, and HomeActivity is shown to prepare speech settings, pinning
 * and the language catalog. A callback handed to WebSocketClient.instance puts each translation
 * result on a blocking queue, and the test thread polls it with a ten-second timeout, so late
 * results are still waited for. It then checks that a target missing from the catalog still gets
 * its text back, and that beginTranslation throws IOException once the backend is stopped.
 */
package com.renlevik.android.networking;

import android.content.Intent;

import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.startup.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.launcher.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TranslateRequestFactoryTest {
    @Test
    public void queuedTextTranslationReachesTheCallback() throws Exception {
        Host.backend();
        Host.deviceSettings();
        Host.launch(SplashActivity.class, 500);
        // Home sets up the speech settings, certificate pinning and the language catalog.
        Host.show(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));

        // A thread-safe queue, so add from the callback and poll from the test need no extra
        // locking.
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<JSONObject>();
        WebSocketClient.WebSocketClientCallback callback = new WebSocketClient.WebSocketClientCallback() {
            public void asrResult(JSONObject data) {}
            public void translationResult(JSONObject data) { results.add(data); }
            public void ttsData(byte[] data) {}
            public void ttsComplete() {}
        };
        // The callback is registered before any request is queued, so the first reply has a
        // receiver.
        WebSocketClient.instance(callback);
        TranslateRequestFactory.queueTranslateRequest(new TranslateRequestFactory.TranslateRequest()
                .withInputText("Good morning").withInputLanguageCode("eng-usa").withOutputLanguageCode("spa-mex"));

        // poll returns null after ten seconds with nothing queued, which the next assertion turns
        // into a failure instead of a hang.
        JSONObject result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        assertEquals("Good morning", result.getString("inputText"));
        // The expected text is the output code in brackets followed by the input, e.g. spa-mex and
        // Good morning give [spa-mex] Good morning.
        assertEquals("[spa-mex] Good morning", result.getString("text"));

        // spoken replies are on, but the catalog lacks Italian: the text translation still goes out
        TranslateRequestFactory.queueTranslateRequest(new TranslateRequestFactory.TranslateRequest()
                .withInputText("Good morning").withInputLanguageCode("eng-usa").withOutputLanguageCode("ita-ita"));
        result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        assertEquals("[ita-ita] Good morning", result.getString("text"));

        // the speech server can't be reached: the send fails instead of going nowhere
        Host.stopBackend();
        try {
            // The client is fetched inside try so the finally block restarts the backend whatever
            // fails here.
            WebSocketClient client = WebSocketClient.instance(callback);
            assertThrows(IOException.class, () -> client.beginTranslation(new TranslateRequestFactory.TranslateRequest()
                    .withInputText("Good morning").withInputLanguageCode("eng-usa").withOutputLanguageCode("spa-mex")));
        } finally {
            // Leaves the backend running again even when the assertion above fails.
            Host.backend();
        }
    }
}
