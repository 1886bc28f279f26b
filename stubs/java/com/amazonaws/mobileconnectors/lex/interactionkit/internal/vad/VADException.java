// Stand-in for the Lex interaction kit's voice activity detector, which no registry serves.
// Written from the app's calls (DnnVADAdapter): the checked error of processSamples.
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

public class VADException extends Exception {
    public VADException(String message) {
        super(message);
    }
}
