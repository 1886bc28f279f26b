package com.renlevik.android.audio;

import android.preference.PreferenceManager;

import com.renlevik.android.audio.SpeechEndpointer.SpeechEndpointerState;
import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeechEndpointerTest {
    /** One 20 ms frame of 16 kHz little-endian PCM: a 440 Hz tone of the given amplitude (0 is digital silence). */
    private static byte[] frame(int amplitude) {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Feeds the endpointer n frames and returns the last state. */
    private static SpeechEndpointerState feed(SpeechEndpointer endpointer, byte[] frame, int n) throws Exception {
        SpeechEndpointerState state = null;
        for (int i = 0; i < n; i++)
            state = endpointer.processSamples(frame, frame.length);
        return state;
    }

    @Test
    public void energyVadTellsSpeechFromSilenceAndStopsCountingSteadyNoise() {
        EnergyVAD vad = new EnergyVAD();
        byte[] quiet = frame(30), speech = frame(8000), noise = frame(2000);
        for (int i = 0; i < 10; i++)
            assertFalse(vad.isVoiceFrame(quiet, quiet.length));
        assertTrue(vad.isVoiceFrame(speech, speech.length));
        assertFalse(vad.isVoiceFrame(frame(0), 640));
        assertEquals(20, vad.getConsecutiveSilenceInMsec());
        assertEquals(12 * 20, vad.getUtteranceLengthInMsec());

        // a steady noise is voice at first, then the noise floor rises to it; speech above it is voice again
        vad.markNewUtterance();
        assertTrue(vad.isVoiceFrame(noise, noise.length));
        boolean stillVoice = true;
        for (int i = 0; i < 200 && stillVoice; i++)
            stillVoice = vad.isVoiceFrame(noise, noise.length);
        assertFalse(stillVoice);
        assertTrue(vad.isVoiceFrame(speech, speech.length));
        assertEquals(0, vad.getConsecutiveSilenceInMsec());
    }

    @Test
    public void energyAdapterEndsOnSilenceAfterSpeechOnlyOnceTheGracePeriodIsOver() throws Exception {
        SayHiPreferencesFactory.initializeWithSharedPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        EnergyVADAdapter adapter = new EnergyVADAdapter();
        assertTrue(adapter.initialize());
        // two seconds of silence before anyone speaks never end the recording
        assertEquals(SpeechEndpointerState.NOT_STARTPOINTED, feed(adapter, frame(0), 100));
        assertEquals(SpeechEndpointerState.STARTPOINTED, feed(adapter, frame(8000), 25));
        // 1.5 s of silence, but still within 2.5 s of the start
        assertEquals(SpeechEndpointerState.STARTPOINTED, feed(adapter, frame(0), 75));
        // the grace period runs on the wall clock
        Thread.sleep(2600);
        assertEquals(SpeechEndpointerState.ENDPOINTED, feed(adapter, frame(0), 1));
        // speech after the end does not reopen it
        assertEquals(SpeechEndpointerState.ENDPOINTED, feed(adapter, frame(8000), 5));

        SayHiPreferencesFactory.setVADEnabled(false);
        assertFalse(new EnergyVADAdapter().initialize());
        // nor does it classify frames, so it never ends a recording
        assertEquals(SpeechEndpointerState.NOT_STARTPOINTED, feed(new EnergyVADAdapter(), frame(8000), 3));
    }

    @Test
    public void dnnAdapterEndsOnSpeechThenSilence() throws Exception {
        DnnVADAdapter adapter = new DnnVADAdapter();
        assertTrue(adapter.initialize());
        assertEquals(SpeechEndpointerState.NOT_STARTPOINTED, feed(adapter, frame(30), 50));
        assertEquals(SpeechEndpointerState.STARTPOINTED, feed(adapter, frame(8000), 25));
        assertEquals(SpeechEndpointerState.STARTPOINTED, feed(adapter, frame(30), 50));
        assertEquals(SpeechEndpointerState.ENDPOINTED, feed(adapter, frame(30), 30));
        assertTrue(adapter.destroy());
    }
}
