/*
 * Plays a spoken sound notice before a learning session and then opens the session screen.
 * onCreate registers a local receiver for the tts-completed action and queues a text-to-speech
 * request for the narration in the device language with a female voice. Audio bytes arriving
 * through ttsData are collected in a buffer that ttsComplete hands to playback. When the
 * tts-completed broadcast arrives, the receiver marks completion and starts
 * LearningSessionActivity with this activity's extras. onDestroy stops playback that has not
 * completed and unregisters the receiver.
 */
package com.renlevik.learn.app.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.networking.TTSRequestFactory;
import com.renlevik.android.networking.WebSocketClient;
import com.renlevik.learn.R;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.shared.LearnBaseActivity;
import com.renlevik.learn.service.LanguageCode;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class SoundDisclaimerActivity extends LearnBaseActivity implements WebSocketClient.WebSocketClientCallback {
    private static final String LOGGER_TAG = "SoundDisclaimerActivity";

    private ByteArrayOutputStream ttsBuffer;

    private BroadcastReceiver ttsCompletedBroadcastReceiver;

    /**
     * Set only by the receiver; onDestroy reads it to decide whether playback still needs
     * interrupting.
     */
    private boolean ttsCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_disclaimer);
        WebSocketClient.instance(this);
        // Captured once so the learning session screen gets the same extras this screen was
        // started with.
        final Bundle intentExtras = getIntent().getExtras();
        setTtsCompleted(false);
        final SoundDisclaimerActivity activityContext = this;

        ttsCompletedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOGGER_TAG, "TTS completed");
                SoundDisclaimerActivity.this.setTtsCompleted(true);
                Intent showLearningIntent = new Intent(activityContext, LearningSessionActivity.class);
                if (intentExtras != null) {
                    showLearningIntent.putExtras(intentExtras);
                }
                SoundDisclaimerActivity.this.startActivity(showLearningIntent);
                // This screen is not finished here, so it stays on the back stack under the
                // learning session.
                SoundDisclaimerActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsCompletedBroadcastReceiver, new IntentFilter("tts-completed"));

        String audioLanguageCode =  LanguageCode.getDeviceLanguage().toString();
        String ttsText = getString(R.string.sound_disclaimer_narration);
        TTSRequestFactory.TTSRequest request = new TTSRequestFactory.TTSRequest();
        request.withAudioLanguageCode(audioLanguageCode)
                .withFemaleVoice(true)
                .withTransactionRefId("ll-testing")
                .withText(ttsText);

        // Skip sending the TTS request while taking screenshots
        if (SayHiLearnApplicationContext.isTakingScreenshots()) {
            Log.i(LOGGER_TAG, "Pausing for screenshot");
            Handler mainHandler = new Handler();
            // The handler is bound to the main thread's looper, so after 1000 ms the receiver runs
            // on the main thread with this activity's own intent, as if the narration had
            // finished.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ttsCompletedBroadcastReceiver.onReceive(activityContext, getIntent());
                }
            }, 1000);
        } else {
            TTSRequestFactory.queueTTSRequest(request);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is interrupted only when the completion broadcast never arrived, e.g. when the
        // user leaves during the narration.
        if (!isTtsCompleted()) {
            AudioComponentFactory.interruptPlayback();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsCompletedBroadcastReceiver);
    }

    public boolean isTtsCompleted() {
        return ttsCompleted;
    }

    public void setTtsCompleted(boolean ttsCompleted) {
        this.ttsCompleted = ttsCompleted;
    }

    @Override
    public void ttsData(byte[] data) {
        // A fresh buffer is created for the first chunk after each completed clip, so successive
        // TTS replies do not mix.
        if (ttsBuffer == null)
            ttsBuffer = new ByteArrayOutputStream();
        ttsBuffer.write(data, 0, data.length);
    }

    @Override
    public void ttsComplete() {
        Log.d(LOGGER_TAG, "TTS Receive Completed");

        AudioComponentFactory.AudioClip audioClip = new AudioComponentFactory.AudioClip();
        audioClip.setAudioData(ttsBuffer.toByteArray());
        AudioComponentFactory.queuePlaybackAudioClip(audioClip);
        ttsBuffer = null;
    }

    @Override
    public void asrResult(JSONObject result) {
    }

    @Override
    public void translationResult(JSONObject result) {
    }
}
