package com.renlevik.android.audio;

/**
 * 
 * Creates SpeechEndpointers: a factory for instances of the SpeechEndpointer interface.
 *
 */
public interface SpeechEndpointerService {

    /**
     * Get speech endpointer for service.
     */
    SpeechEndpointer getSpeechEndpointer();
}
