package com.renlevik.android.audio;

import android.util.Log;

import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.DnnVAD;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VADException;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VoiceActivityDetector;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.DnnVADConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DnnVADAdapter implements SpeechEndpointer {

    private static final String LOGGER_TAG = "DnnVADAdapter";

    public static final int DEFAULT_STARTPOINTING_THRESHOLD = 22;
    public static final int DEFAULT_ENDPOINTING_THRESHOLD = 150;
    private static final int RECORDING_SAMPLE_RATE = 16000;
    /**
     * The default LRT threshold, also used by the two-int withDnnVADConfig overload.
     */
    private static final Float lrtThreshold = new Float(1.6);
    /**
     * The config is read only when initialize() creates the VAD. Calling a with* method afterwards
     * has no effect until initialize() runs again.
     */
    private DnnVADConfig dnnVADConfig = new DnnVADConfig(lrtThreshold, DnnVADAdapter.DEFAULT_STARTPOINTING_THRESHOLD, DnnVADAdapter.DEFAULT_ENDPOINTING_THRESHOLD);
    private DnnVAD vad = null;

    private Level level = new Level();

    /**
     * Sets the DnnVADConfig used to create the DNN Voice Activity Detector
     * @param dnnVadConfig - a DnnVADConfig instance
     */
    public DnnVADAdapter withDnnVADConfig(DnnVADConfig dnnVadConfig) {
        this.dnnVADConfig = dnnVadConfig;
        return this;
    }

    /**
     * Sets a DnnVADConfig with the default LRT threshold and the given
     * startpointing and endpointing thresholds.
     *
     * @param dnnVadStartpointingThreshold (Integer): startpointing threshold
     * @param dnnVadEndpointingThreshold (Integer): endpointing threshold
     */
    public DnnVADAdapter withDnnVADConfig(int dnnVadStartpointingThreshold, int dnnVadEndpointingThreshold) {
        this.dnnVADConfig = new DnnVADConfig(lrtThreshold, dnnVadStartpointingThreshold, dnnVadEndpointingThreshold);
        return this;
    }

    /**
     * The lrtThreshold parameter shadows the static default here.
     */
    public DnnVADAdapter withDnnVADAdapter(float lrtThreshold, int dnnVadStartpointingThreshold, int dnnVadEndpointingThreshold) {
        this.dnnVADConfig = new DnnVADConfig(Float.valueOf(lrtThreshold), dnnVadStartpointingThreshold, dnnVadEndpointingThreshold);
        return this;
    }

    /**
     * Creates a new DnnVAD and kicks off a dummy
     * process call with an array of 10 silent samples
     * to initialize the VAD state machine.
     *
     * @return Boolean indicating if processing was successful
     */
    @Override
    public boolean initialize() throws SpeechEndpointerException {
        try {
            // A detector from an earlier initialize() is closed before it is replaced.
            if (vad != null) {
                vad.close();
            }
            vad = new DnnVAD(RECORDING_SAMPLE_RATE, dnnVADConfig);
            short[] dummyAudioSamples = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            try {
                vad.processSamples(dummyAudioSamples, dummyAudioSamples.length);
            } catch (VADException e) {
                Log.e(LOGGER_TAG, "Failed to initialize DNN VAD!");
                vad.close();
                vad = null;
                return false;
            }
            Log.i(LOGGER_TAG ,"Successfully initialized DNN VAD!");
            return true;
        } catch (Exception e) {
            Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
            throw new SpeechEndpointerException("call to destroy() failed!", e);
        }
    }

    /**
     * Passes sample to the DNN VAD
     *
     * @param audioSamples byte array representing the
     *                     audio samples that should be
     *                     processed; the whole array is
     *                     processed
     * @param lengthInShorts length of audio samples,
     *                       passed on to the level meter
     * @return State of the processing engine
     */
    @Override
    public SpeechEndpointerState processSamples(
            byte[] audioSamples, int lengthInShorts) throws SpeechEndpointerException {
        // Lazy initialization. A detector that failed its warm-up is not used.
        if (vad == null && !initialize()) {
            throw new SpeechEndpointerException("initialize() failed!");
        }

        // The whole byte array is converted, and lengthInShorts plays no part in it. For example,
        // 640 bytes become 320 shorts.
        short[] audioSamplesAsShorts = getShortArrayFromBuffer(audioSamples, lengthInShorts);
        try {
            VoiceActivityDetector.VADState vadState = vad.processSamples(audioSamplesAsShorts, audioSamplesAsShorts.length);
            SpeechEndpointerState state = getSpeechEndpointerState(vadState);
            // The level meter gets the original bytes and lengthInShorts, not the converted
            // samples.
            level.run(audioSamples, lengthInShorts, state);
            return state;
        } catch (VADException e) {
            Log.e(LOGGER_TAG, "Couldn't process audio sample!");
            throw new SpeechEndpointerException("processSamples() failed!", e);
        }
    }

    /**
     * Helper function to convert VADState to
     * SpeechEndpointerState.
     *
     * @param vadState VADState instance that needs to get
     *                 converted into a SpeechEndpointerState
     * @return SpeechEndpointerState associated to the VADState.
     */
    private SpeechEndpointerState getSpeechEndpointerState(VoiceActivityDetector.VADState vadState) {
        // A null vadState throws NullPointerException at the switch.
        switch (vadState) {
            case NOT_STARTPOINTED:
                return SpeechEndpointerState.NOT_STARTPOINTED;
            case STARTPOINTED:
                return SpeechEndpointerState.STARTPOINTED;
            case ENDPOINTED:
                return SpeechEndpointerState.ENDPOINTED;
        }
        // Any constant not listed above maps to NOT_STARTPOINTED.
        return SpeechEndpointerState.NOT_STARTPOINTED;
    }

    /**
     * Helper function to convert byte arrays to short array
     * since DNN VAD only accepts shorts.
     *
     * @return Short array converted from the byte array
     */
    private short[] getShortArrayFromBuffer(byte[] soundBytes, int length) {
        // A trailing odd byte is dropped: 641 bytes become 320 shorts, and 0 or 1 bytes give an
        // empty array.
        short[] soundShorts = new short[soundBytes.length / 2];

        if (soundShorts.length > 0) {
            // Samples are decoded in the device's native byte order, so input bytes must be laid
            // out that way.
            ByteBuffer.wrap(soundBytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(soundShorts);
        }

        return soundShorts;
    }

    /**
     * Calls the close function on DNN VAD.
     *
     * @return boolean indicating whether close was
     * successful or not.
     */
    @Override
    public boolean destroy() throws SpeechEndpointerException {
        try {
            // Destroying an adapter that was never initialized does nothing and returns true.
            if (vad != null) {
                vad.close();
            }
        } catch (Exception e) {
            Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
            throw new SpeechEndpointerException("call to destroy() failed!", e);
        }
        return true;
    }
}
