package com.renlevik.android.audio;

/**
 * A Speech Endpointer is an analyser used to determine when speech ends - usually based on detecting a given number of milliseconds of 
 * consecutive silence.
 * 
 */
public interface SpeechEndpointer {
    
    /**
     * States advance from NOT_STARTPOINTED, to STARTPOINTED once voice is heard, to ENDPOINTED.
     */
    public static enum SpeechEndpointerState {
        NOT_STARTPOINTED,
        STARTPOINTED,
        ENDPOINTED
    }
    
    /**
     * Returns false when this endpointer cannot be used, which lets SimpleSpeechEndpointerService
     * fall back to the next one.
     */
    boolean initialize() throws SpeechEndpointerException;
    boolean destroy() throws SpeechEndpointerException;
    
    SpeechEndpointerState processSamples(final byte[] audioSamples, final int length) throws SpeechEndpointerException;
}
