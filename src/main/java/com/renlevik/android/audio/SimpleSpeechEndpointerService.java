/*
 * Returns the first speech endpointer that initializes, trying DnnVADAdapter, then
 * DnnAndEnergyVADAdapter, then EnergyVADAdapter, each created and initialized only if the one
 * before returned false.
 */
package com.renlevik.android.audio;

import android.util.Log;

/**
 * 
 * This is a simple implementation that attempts to create a DnnVAD adapter, if that fails, creates a DnnAndEnergyVAD adapter,
 * and if that fails too, an EnergyVAD adapter.
 *
 */
public class SimpleSpeechEndpointerService implements SpeechEndpointerService {
    
    private static final String LOGGER_TAG           = "SpeechEndpointerService";
    
    public SimpleSpeechEndpointerService() {
        super();
    }
    
    @Override
    public SpeechEndpointer getSpeechEndpointer() {
        
        Log.i(LOGGER_TAG, "Attempting to initialize DNN And Energy VAD...");
        SpeechEndpointer speechEndpointer = new DnnVADAdapter();
        
        try {
            if (!speechEndpointer.initialize()) {
                Log.i(LOGGER_TAG, "Failed to initialize DNN And Energy VAD! " +
                        "Attempting to initialize Dnn VAD...");
                speechEndpointer = new DnnAndEnergyVADAdapter();
                if (!speechEndpointer.initialize()) {
                    Log.i(LOGGER_TAG, "Failed to initialize DNN VAD! " +
                            "Attempting to initialize Energy VAD...");
                    speechEndpointer = new EnergyVADAdapter();
                    // The last choice is returned whatever initialize() reports; an
                    // EnergyVADAdapter whose VAD preference is off returns false here, and later
                    // reports NOT_STARTPOINTED for every frame while the preference stays off.
                    speechEndpointer.initialize();
                    Log.i(LOGGER_TAG, "Returning Energy VAD...");
                } else {
                    Log.i(LOGGER_TAG, "Returning Dnn VAD...");                    
                }
            } else {
                Log.i(LOGGER_TAG, "Returning DNN And Energy VAD...");               
            }
            return speechEndpointer;
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "Unable to initialize VAD!");
            // An exception from any constructor or initialize() call becomes an unchecked
            // IllegalStateException, so callers need not handle SpeechEndpointerException.
            throw new IllegalStateException("How did this happen?!");
        }  
    }
        
}
