package com.renlevik.android.audio;

/**
 * Any exception thrown by a SpeechEndpointer implementation should extend this class. 
 * 
 */
public class SpeechEndpointerException extends Exception {

    /**
     * A fixed serialVersionUID keeps the serialized form compatible when the class is recompiled.
     * Because this is a checked exception, callers must catch it or declare it.
     */
    private static final long serialVersionUID = 1230514733540429053L;

    /**
     * Create a SpeechEndpointerException with message.
     */
    public SpeechEndpointerException(final String str) {
        super(str);
    }
    
    /**
     * Create a {@link SpeechEndpointerException} with causing Throwable.
     */
    public SpeechEndpointerException(final Throwable cause) {
        super(cause);
    }

    /**
     * Create a {@link SpeechEndpointerException} with message 
     * and cause.
     */
    public SpeechEndpointerException(final String str, final Throwable cause) {
        super(str, cause);
    }
    
}
