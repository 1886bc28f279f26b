/*
 * Turns each audio frame into a volume value for display, published in the static
 * LAST_AUDIO_SAMPLE_VOLUME. Frames before the start point only raise the noise reference minDbVal.
 * Later frames are scaled against the extremes seen during speech. Those extremes are static and
 * shared by every instance, and the constructor resets only the published volume.
 */
package com.renlevik.android.audio;

/**
 * An algorithm to determine the audio volume level for a given sampled audio signal.
 * 
 */
public class Level {
    private static final String LOGGER_TAG = "Level";

    private double minDbVal = 50.0;
    private static double minSpeechDbVal = 0.0;
    private static double maxSpeechDbVal = 0.0;
    public static double LAST_AUDIO_SAMPLE_VOLUME = 0.0;

    public Level() {
        super();
        LAST_AUDIO_SAMPLE_VOLUME = 0.0;
    }

    public void run(byte[] bytes, int size, SpeechEndpointer.SpeechEndpointerState endpointerState) {
        double sample;
        double sum = 0;
        double volume = 0.4;
        double rms;
        double dbfs;

        for (int i = 0; i < bytes.length; ++i) {
            sample = (double) bytes[i] / 32768.0;
            sum = sum + sample * sample;
        }
        rms = Math.sqrt(sum / bytes.length);
        dbfs = 20.0 * Math.log10(rms / 0.775);
        // For these sample values rms stays below 0.775, so after the absolute value a louder
        // frame gives a smaller number.
        dbfs = Math.abs(dbfs);

        if ((endpointerState == SpeechEndpointer.SpeechEndpointerState.STARTPOINTED) ||
                (endpointerState == SpeechEndpointer.SpeechEndpointerState.ENDPOINTED)) {
            // minSpeechDbVal ends up holding the largest value seen, the quietest frame, and
            // maxSpeechDbVal the smallest.
            if ((dbfs > minSpeechDbVal) || (minSpeechDbVal == 0)) {
                minSpeechDbVal = dbfs;
            }
            if ((dbfs < maxSpeechDbVal) || (maxSpeechDbVal == 0)) {
                maxSpeechDbVal = dbfs;
            }
            // A zero range, as on the first speech frame, leaves the volume at 0.4.
            if ((maxSpeechDbVal != 0) && (minSpeechDbVal != 0) && (minSpeechDbVal != maxSpeechDbVal)) {
                double range = minSpeechDbVal - maxSpeechDbVal;
                // Example: extremes 60 and 20 with dbfs 30 give 30/40 = 0.75, capped to 0.4, then
                // 0.4 + (50 - 30)/50 = 0.8 with the starting minDbVal.
                volume = ((minSpeechDbVal - dbfs) / range);
                volume = Math.min(volume, 0.4);
            }
            volume += ((minDbVal - dbfs) / minDbVal);
            LAST_AUDIO_SAMPLE_VOLUME = volume;
        } else {
            // A silent frame gives log10(0), an infinite value, which is excluded so it cannot
            // become the reference.
            if (!Double.isInfinite(dbfs) && (dbfs > minDbVal)) {
                minDbVal = dbfs;
            }
            LAST_AUDIO_SAMPLE_VOLUME = 0.0;
        }
    }

}
