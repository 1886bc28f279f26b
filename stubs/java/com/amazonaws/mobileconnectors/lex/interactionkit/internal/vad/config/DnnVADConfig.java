// Stand-in for the Lex interaction kit's voice activity detector, which no registry serves.
// Written from the app's calls (DnnVADAdapter): the settings DnnVAD reads.
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config;

public class DnnVADConfig {
    private final Float lrtThreshold;
    private final int startpointingThreshold;
    private final int endpointingThreshold;

    /**
     * @param lrtThreshold           log ratio of a frame's energy to the noise floor above which
     *                               the frame counts as speech
     * @param startpointingThreshold consecutive speech frames that start the speech
     * @param endpointingThreshold   consecutive silent frames after speech that end it
     */
    public DnnVADConfig(Float lrtThreshold, int startpointingThreshold, int endpointingThreshold) {
        this.lrtThreshold = lrtThreshold;
        this.startpointingThreshold = startpointingThreshold;
        this.endpointingThreshold = endpointingThreshold;
    }

    public Float getLrtThreshold() {
        return lrtThreshold;
    }

    public int getStartpointingThreshold() {
        return startpointingThreshold;
    }

    public int getEndpointingThreshold() {
        return endpointingThreshold;
    }
}
