// Stand-in for the Lex interaction kit's DNN voice activity detector, which no registry serves.
// Written from the app's calls (DnnVADAdapter). It has no neural network: each 10 ms frame counts
// as speech when the log ratio of its energy to a tracked noise floor exceeds the config's LRT
// threshold, and the state follows the config's startpoint and endpoint frame counts.
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.DnnVADConfig;

public class DnnVAD implements VoiceActivityDetector {

    /**
     * Lowest noise floor (mean square), about -70 dBFS, so digital silence never counts as speech.
     */
    private static final double MIN_NOISE_FLOOR = 100.0;
    /**
     * How fast the noise floor follows the frames judged silent; it drops at once to quieter ones.
     */
    private static final double NOISE_ADAPT_RATE = 0.05;

    private final int frameLength;
    private final double lrtThreshold;
    private final int startpointingThreshold;
    private final int endpointingThreshold;

    private final short[] frame;
    private int frameFill = 0;
    /**
     * Taken from the first frame, which is assumed to hold the room before anyone speaks.
     */
    private double noiseFloor = -1;
    private int speechFrames = 0;
    private int silentFrames = 0;
    private VADState state = VADState.NOT_STARTPOINTED;
    private boolean closed = false;

    public DnnVAD(int sampleRate, DnnVADConfig config) {
        frameLength = Math.max(1, sampleRate / 100);
        frame = new short[frameLength];
        lrtThreshold = config.getLrtThreshold();
        startpointingThreshold = config.getStartpointingThreshold();
        endpointingThreshold = config.getEndpointingThreshold();
    }

    /**
     * Samples are gathered into whole frames; a partial frame waits for the next call.
     */
    @Override
    public synchronized VADState processSamples(short[] samples, int length) throws VADException {
        if (closed) {
            throw new VADException("The VAD is closed");
        }
        if (samples == null || length < 0 || length > samples.length) {
            throw new VADException("Invalid samples or length");
        }
        for (int i = 0; i < length; i++) {
            frame[frameFill++] = samples[i];
            if (frameFill == frameLength) {
                processFrame();
                frameFill = 0;
            }
        }
        return state;
    }

    private void processFrame() {
        double energy = 0;
        for (short sample : frame) {
            energy += (double) sample * sample;
        }
        energy /= frameLength;

        if (noiseFloor < 0) {
            noiseFloor = Math.max(MIN_NOISE_FLOOR, energy);
        }
        boolean speech = Math.log(energy / noiseFloor) > lrtThreshold;
        if (energy < noiseFloor) {
            noiseFloor = Math.max(MIN_NOISE_FLOOR, energy);
        } else if (!speech) {
            noiseFloor += (energy - noiseFloor) * NOISE_ADAPT_RATE;
        }

        if (state == VADState.NOT_STARTPOINTED) {
            speechFrames = speech ? speechFrames + 1 : 0;
            if (speechFrames >= startpointingThreshold) {
                state = VADState.STARTPOINTED;
            }
        } else if (state == VADState.STARTPOINTED) {
            silentFrames = speech ? 0 : silentFrames + 1;
            if (silentFrames >= endpointingThreshold) {
                state = VADState.ENDPOINTED;
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
