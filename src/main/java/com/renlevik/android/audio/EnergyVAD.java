package com.renlevik.android.audio;

/**
 * An energy based Voice Activity Detector for 16 kHz, 16-bit little-endian mono PCM. A frame is
 * voice when its level stands far enough above an adaptive estimate of the background noise. The
 * noise floor falls quickly to quieter frames and rises slowly with louder ones (more slowly still
 * during voice, so steady background noise stops counting as voice), and it is kept across
 * utterances.
 */
public class EnergyVAD {

    private static final String LOGGER_TAG = "EnergyVAD";

    private static final int    SAMPLE_RATE = 16000;
    /**
     * A frame must be this many dB above the noise floor to count as voice.
     */
    private static final double VOICE_ABOVE_NOISE_FLOOR_DB = 12.0;
    /**
     * Frames quieter than this (dBFS) are never voice, however low the noise floor is.
     */
    private static final double MIN_VOICE_LEVEL_DB = -55.0;
    /**
     * Noise floor before any frame has been heard.
     */
    private static final double INITIAL_NOISE_FLOOR_DB = -60.0;
    /**
     * Lowest level reported, for digital silence.
     */
    private static final double SILENCE_LEVEL_DB = -96.0;
    private static final double NOISE_FLOOR_FALL_RATE = 0.5;
    private static final double NOISE_FLOOR_RISE_RATE = 0.05;
    private static final double NOISE_FLOOR_RISE_RATE_IN_VOICE = 0.02;

    private static EnergyVAD instance;

    private double noiseFloorDb = INITIAL_NOISE_FLOOR_DB;
    private long   consecutiveSilenceInMsec = 0;
    private long   utteranceLengthInMsec = 0;

    public static synchronized EnergyVAD getInstance() {
        if (instance == null) {
            instance = new EnergyVAD();
        }
        return instance;
    }

    /**
     * Starts counting the utterance length and the silence again from zero. The noise floor is
     * kept.
     */
    public synchronized void markNewUtterance() {
        consecutiveSilenceInMsec = 0;
        utteranceLengthInMsec = 0;
    }

    /**
     * Classifies the first length bytes of pcm and adds their duration to the utterance. A voice
     * frame resets the consecutive silence; any other frame adds to it.
     */
    public synchronized boolean isVoiceFrame(byte[] pcm, int length) {
        int samples = Math.min(length, pcm.length) / 2;
        if (samples <= 0) {
            return false;
        }
        double levelDb = levelInDb(pcm, samples);
        long frameMsec = samples * 1000L / SAMPLE_RATE;
        utteranceLengthInMsec += frameMsec;

        boolean isVoice = levelDb > MIN_VOICE_LEVEL_DB && levelDb > noiseFloorDb + VOICE_ABOVE_NOISE_FLOOR_DB;
        if (isVoice) {
            consecutiveSilenceInMsec = 0;
        } else {
            consecutiveSilenceInMsec += frameMsec;
        }
        double rate = (levelDb < noiseFloorDb) ? NOISE_FLOOR_FALL_RATE
                : (isVoice ? NOISE_FLOOR_RISE_RATE_IN_VOICE : NOISE_FLOOR_RISE_RATE);
        noiseFloorDb += (levelDb - noiseFloorDb) * rate;
        return isVoice;
    }

    public synchronized long getConsecutiveSilenceInMsec() {
        return consecutiveSilenceInMsec;
    }

    public synchronized long getUtteranceLengthInMsec() {
        return utteranceLengthInMsec;
    }

    /**
     * RMS level of the frame in dB relative to full scale: 0 for a full-scale square wave, down to
     * SILENCE_LEVEL_DB for silence.
     */
    private static double levelInDb(byte[] pcm, int samples) {
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / samples) / 32768.0;
        if (rms <= 0) {
            return SILENCE_LEVEL_DB;
        }
        return Math.max(20.0 * Math.log10(rms), SILENCE_LEVEL_DB);
    }
}
