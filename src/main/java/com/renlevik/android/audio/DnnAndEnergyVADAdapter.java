package com.renlevik.android.audio;

import android.util.Log;

public class DnnAndEnergyVADAdapter implements SpeechEndpointer {

    private static final String LOGGER_TAG = "DnnAndEnergyVADAdapter";

    DnnVADAdapter dnnVADAdapter = new DnnVADAdapter();
    EnergyVADAdapter energyVADAdapter = new EnergyVADAdapter();

    /**
     * Initializes both the DNN and the energy adapters.
     *
     * @return Boolean indicating if both adapters were initialized
     */
    @Override
    public boolean initialize() throws SpeechEndpointerException {
        // The && short-circuits, so the energy adapter is not initialized when the DNN
        // initialization returns false.
        if (dnnVADAdapter.initialize() && energyVADAdapter.initialize()) {
            Log.i(LOGGER_TAG, "Initialized both adapters");
            return true;
        }
        Log.i(LOGGER_TAG, "Failed to initialie both adapters");
        return false;
    }

    /**
     * Passes samples to the energy VAD and the DNN VAD
     *
     * @param audioSamples byte array representing the
     *                     audio samples that should be
     *                     processed
     * @param lengthInShorts length of audio samples,
     *                       passed on to both adapters
     * @return State of the DNN processing engine
     */
    @Override
    public SpeechEndpointerState processSamples(byte[] audioSamples, int lengthInShorts) throws SpeechEndpointerException {
        // The energy result is discarded; only the DNN state is returned.
        energyVADAdapter.processSamples(audioSamples, lengthInShorts);
        return dnnVADAdapter.processSamples(audioSamples, lengthInShorts);
    }

    /**
     * Destroys the energy adapter and the DNN adapter.
     *
     * @return boolean indicating whether destroying the
     * DNN adapter was successful or not.
     */
    @Override
    public boolean destroy() throws SpeechEndpointerException {
        // The energy adapter's result is ignored. If it throws, the DNN adapter is not destroyed.
        energyVADAdapter.destroy();
        return dnnVADAdapter.destroy();
    }
}
