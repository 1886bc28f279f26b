// Stand-in for the Lex interaction kit's voice activity detector, which no registry serves.
// Written from the app's calls (DnnVADAdapter).
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

public interface VoiceActivityDetector {

    /**
     * Moves only forward: NOT_STARTPOINTED until speech is heard, STARTPOINTED while it goes on,
     * ENDPOINTED once it has been followed by enough silence.
     */
    enum VADState {
        NOT_STARTPOINTED,
        STARTPOINTED,
        ENDPOINTED
    }

    VADState processSamples(short[] samples, int length) throws VADException;

    void close();
}
