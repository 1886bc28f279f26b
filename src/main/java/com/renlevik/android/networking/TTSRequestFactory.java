/*
 * Serializes text-to-speech work through one background thread. The static methods lazily create a
 * single TTSRequestRunnable, start its thread on first use, and forward queued TTSRequest objects
 * and the response listener to it. The thread takes requests from a blocking queue in order and
 * hands each to WebSocketClient.beginTTS. TTSRequest and TTSResponse are mutable holders with
 * fluent with-methods. broadcastTTSCompleted signals completion through BroadcastFactory under the
 * tts-completed id.
 */
package com.renlevik.android.networking;

import android.util.Log;

import com.renlevik.android.broadcast.BroadcastFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TTSRequestFactory {

    public static final String TTS_COMPLETED_BROADCAST_ID = "tts-completed";

    public static final String TTS_AUDIO_FORMAT = "audio/x-mp3;codec=mp3";

    /**
     * Created once by getInstance and never replaced, so every caller shares one queue and one
     * requester thread.
     */
    protected static TTSRequestRunnable singleton;

    /**
     * The class-level lock makes check-and-create atomic, so concurrent first callers cannot start
     * two requester threads.
     */
    protected static synchronized TTSRequestRunnable getInstance(){
        if (singleton == null){
            singleton = new TTSRequestRunnable();
            singleton.startRequesterThread();
        }

        return singleton;
    }

    /**
     * Returns at once; the request is processed later on the requester thread, and the first call
     * also starts that thread.
     */
    public static synchronized void queueTTSRequest(TTSRequest request){
         TTSRequestFactory.getInstance().queueTTSRequest(request);
    }

    public static synchronized void setTTSResponseListener(TTSResponseListener responseListener){
        TTSRequestFactory.getInstance().setResponseListener(responseListener);
    }

    public static synchronized void broadcastTTSCompleted() {
        BroadcastFactory.broadcastId(TTSRequestFactory.TTS_COMPLETED_BROADCAST_ID);
    }

    public static class TTSRequest {
        private static final String LOGGER_TAG = "TTSRequest";

        public static final String VOICE_GENDER_MALE =  "male";
        public static final String VOICE_GENDER_FEMALE =  "female";

        private String transactionRefId;
        /**
         * Defaults are a female voice, plain text, markup format None and a playback rate of 0.0
         * until set.
         */
        private boolean femaleVoice = true;
        private String provider;
        private String audioLanguageCode;
        private String text;
        private String voice;

        /**
         * Has no setter; only withText and withSsml change it, and since both write the same text
         * field, whichever ran last decides how text is treated.
         */
        private boolean enableTtsSsml = false;
        private double playbackRate;

        private SSMLMarkupFormat ssmlMarkupFormat = SSMLMarkupFormat.None;

        public String getAudioLanguageCode() {
            return audioLanguageCode;
        }

        public String getProvider() {
            return provider;
        }

        public String getText() {
            return text;
        }

        public double getPlaybackRate() {
            return playbackRate;
        }

        public String getTransactionRefId() {
            return transactionRefId;
        }

        public boolean isFemaleVoice() {
            return femaleVoice;
        }

        public String getVoice() {
            return voice;
        }

        public void setAudioLanguageCode(String audioLanguageCode) {
            this.audioLanguageCode = audioLanguageCode;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isEnableTtsSsml() {
            return enableTtsSsml;
        }

        public void setPlaybackRate(double playbackRate) {
            this.playbackRate = playbackRate;
        }

        public void setTransactionRefId(String transactionRefId) {
            this.transactionRefId = transactionRefId;
        }

        public void setFemaleVoice(boolean femaleVoice) {
            this.femaleVoice = femaleVoice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        /**
         * Fluent setters return this so a request can be built in one chain; new
         * TTSRequest().withSsml(markup).withVoice(v) ends with text equal to markup and the SSML
         * flag on.
         */
        public TTSRequest withText(String text) {
            this.text = text;
            this.enableTtsSsml = false;
            return this;
        }

        public TTSRequest withSsml(String ssmlValue) {
            this.text = ssmlValue;
            this.enableTtsSsml = true;
            return this;
        }

        public TTSRequest withAudioLanguageCode(String languageCode) {
            this.audioLanguageCode = languageCode;
            return this;
        }

        public TTSRequest withProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public TTSRequest withVoice(String voice) {
            this.voice = voice;
            return this;
        }

        public TTSRequest withTransactionRefId(String refId) {
            this.transactionRefId = refId;
            return this;
        }

        public TTSRequest withFemaleVoice(boolean femaleVoice) {
            this.femaleVoice = femaleVoice;
            return this;
        }

        public TTSRequest withSsmlMarkupFormat(SSMLMarkupFormat markupFormat) {
            this.ssmlMarkupFormat = markupFormat;
            return this;
        }

        public enum SSMLMarkupFormat {
            None,
            Polly,
            Nuance
        }

        public SSMLMarkupFormat getSsmlMarkupFormat() {
            return ssmlMarkupFormat;
        }

        public void setSsmlMarkupFormat(SSMLMarkupFormat ssmlMarkupFormat) {
            this.ssmlMarkupFormat = ssmlMarkupFormat;
        }
    }

    /**
     * Holds synthesized audio and its transaction id; setAudioData stores the array reference it
     * is given rather than a copy.
     */
    public static class TTSResponse {
        private String languageCode;
        private byte[] audioData;
        private String transactionRefId;

        public String getLanguageCode() {
            return languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public TTSResponse withLanguageCode(String languageCode) {
            this.setLanguageCode((languageCode));
            return this;
        }

        public byte[] getAudioData() {
            return audioData;
        }

        public void setAudioData(byte[] audioData) {
            this.audioData = audioData;
        }

        public TTSResponse withAudioData(byte[] data) {
            this.setAudioData(data);
            return this;
        }

        public String getTransactionRefId() {
            return transactionRefId;
        }

        public void setTransactionRefId(String transactionRefId) {
            this.transactionRefId = transactionRefId;
        }

        public TTSResponse withTransactionRefId(String refId) {
            this.transactionRefId = refId;
            return this;
        }
    }

    protected static class TTSRequestRunnable implements Runnable {
        private static final String LOGGER_TAG = "TtsRequestRunnable";

        protected Thread requesterThread = null;
        protected TTSResponseListener responseListener = null;
        /**
         * With no capacity given, LinkedBlockingQueue is bounded only by Integer.MAX_VALUE, so
         * offer fails only at that size; a null request makes offer throw NullPointerException.
         */
        protected BlockingQueue<TTSRequest> requestQueue = new LinkedBlockingQueue<>();

        /**
         * Called once from getInstance; a second call would start another thread draining the same
         * queue.
         */
        protected void startRequesterThread() {
            this.requesterThread = new Thread(this);
            this.requesterThread.start();
        }

        protected void queueTTSRequest(TTSRequest request){
            if (!requestQueue.offer(request)) {
                Log.e(LOGGER_TAG, "could not add TTS request to queue");
            }
        }

        protected void setResponseListener(TTSResponseListener responseListener) {
             this.responseListener = responseListener;
        }

        @Override
        public void run() {
            TTSRequest request;
            // Loops forever: failures from beginTTS and interrupts are logged and the thread goes
            // back to take, so one bad request never stops later ones.
            while (true) {
                try {
                     // take blocks while the queue is empty and returns requests in the order they
                     // were queued; the queue hand-off also makes fields set before queueing
                     // visible to this thread.
                     request = requestQueue.take();
                     try {
                        WebSocketClient.instance().beginTTS(request);
                    }
                    catch (IOException ioEx) {
                        Log.e(LOGGER_TAG, "URL Connection Error:\n" + ioEx.toString());
                    }
                    catch (Exception ex) {
                        Log.e(LOGGER_TAG, "Unknown exception:\n" + ex.toString());
                    }
                }
                catch (InterruptedException ex) {
                    Log.e(LOGGER_TAG, "Exception occurred while waiting on request queue:\n" + ex.toString());
                }
            }
        }
    }

    public interface TTSResponseListener {
        void onTTSResponse(TTSResponse response, int bytesRead);
    }

}
