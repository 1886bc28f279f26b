/*
 * Decides from raw audio frames whether speech has not started, has started or has ended, using
 * the shared EnergyVAD instance's voice test and its count of consecutive silence.
 * processSamples() drives a one-way state machine from NOT_STARTPOINTED to STARTPOINTED to
 * ENDPOINTED. When no detector is held it calls initialize() itself, and destroy() only drops the
 * detector so the next frame starts it again. Each check reads the VAD preference afresh, and only
 * processSamples() is synchronized.
 */
package com.renlevik.android.audio;

import android.util.Log;

import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;

/**
 * A SpeechEndpointer that uses an Energy VAD algorithm to endpoint.
 * 
 */
public class EnergyVADAdapter implements SpeechEndpointer {

	private static final String LOGGER_TAG           = "EnergyVADAdapter";
	private static final int    VAD_SILENCE_STOP_THRESHOLD = 1300; // Silence length until endpoint
	/**
	 * Measured from initialize() to the latest frame; while that gap is at most 2500 ms no end is
	 * reported, however long the silence.
	 */
	private static final int    VAD_SILENCE_GRACE_PERIOD_MSEC = 2500; // Ignore silences at start
	private SpeechEndpointerState currentEndpointerState;
	private EnergyVAD             energyVAD;
	private long                  startOfRecording = 0;
	private long                  currentTimestamp = 0;
	/**
	 * True from initialize() until the first frame without voice; an end is only reported while it
	 * is false.
	 */
	private boolean               allowStartingSilence;

	public EnergyVADAdapter() {
		currentEndpointerState      = null;
		energyVAD                   = null;
		allowStartingSilence        = false;
	}

	@Override
	public boolean initialize() throws SpeechEndpointerException {
		try {
			// Returns false with no fields changed when the preference disables VAD.
			if (!isVADEnabled()) return false;
			
	        setStartOfRecording();			
			setCurrentTimestamp();
			energyVAD            = EnergyVAD.getInstance();			
			energyVAD.markNewUtterance();
			setCurrentEndpointerState( SpeechEndpointerState.NOT_STARTPOINTED );
			setAllowStartingSilence(true);
		} catch (Exception e) {
			Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
			// Any exception, including unchecked ones from the preference lookup or the detector,
			// is wrapped so callers only handle SpeechEndpointerException.
			throw new SpeechEndpointerException("call to destroy() failed!", e);
		}
		return true;
	}

	@Override
	public boolean destroy() throws SpeechEndpointerException {
		try {
			if (!isVADEnabled()) return false; 
			
			// Leaves the endpointer state and timestamps as they are; the next processSamples()
			// call re-runs initialize(), which resets them.
			energyVAD            = null;
		} catch (Exception e) {
			Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
			throw new SpeechEndpointerException("call to destroy() failed!", e);
		}
		return true;
	}

	@Override
	public synchronized SpeechEndpointerState processSamples(final byte[] audioSamples, final int length) throws SpeechEndpointerException {
		// Initialization is lazy on the first frame, and again after destroy() cleared energyVAD.
		// With VAD disabled there is nothing to classify with, so no start or end is reported.
		if (energyVAD == null && !initialize()) return SpeechEndpointerState.NOT_STARTPOINTED;
		
		// Stamped before the checks below so the grace period is measured up to this frame.
		setCurrentTimestamp();
		boolean isVoice = energyVAD.isVoiceFrame(audioSamples, length);
		
		// Once a frame without voice is seen, starting silence is no longer allowed.
		if (!isVoice) setAllowStartingSilence(false);

		// No branch leaves ENDPOINTED, so once it is reached every later frame returns it until
		// initialize() runs again.
		if (currentEndpointerState == null) {
			setCurrentEndpointerState( SpeechEndpointerState.NOT_STARTPOINTED );			
		} else if (currentEndpointerState  == SpeechEndpointerState.NOT_STARTPOINTED && isVoice) {
			setCurrentEndpointerState( SpeechEndpointerState.STARTPOINTED );			
		
		} else if (currentEndpointerState == SpeechEndpointerState.STARTPOINTED && (energyVAD.getConsecutiveSilenceInMsec() > VAD_SILENCE_STOP_THRESHOLD) && (!isAllowStartingSilence()) && (isVADEnabled()) && (!isWithinGracePeriod())) {
			// Example: initialized at 0 ms with a silent frame already seen, 1500 ms of
			// consecutive silence at 2000 ms still returns STARTPOINTED because of the grace
			// period; the same check at 2600 ms, with silence still over 1300 ms, ends here.
			Log.d(LOGGER_TAG, "Endpointing due to no voice activity. Recording duration is: " + energyVAD.getUtteranceLengthInMsec() + " msec");
			setCurrentEndpointerState( SpeechEndpointerState.ENDPOINTED );
		}

		return getCurrentEndpointerState();
	}           

	private SpeechEndpointerState getCurrentEndpointerState() {
		return currentEndpointerState;
	}
	
	private void setCurrentEndpointerState( SpeechEndpointerState state ) {
		currentEndpointerState = state;
	}	
	
	private boolean isVADEnabled() {
		return SayHiPreferencesFactory.isVADEnabled();
	}

	/**
	 * Sets the allowStartingSilence state.
	 */
	private void setAllowStartingSilence(boolean allowStartingSilence) {
		this.allowStartingSilence = allowStartingSilence;
	}
	
	/**
	 * @return the allowStartingSilence state.
	 */
	private boolean isAllowStartingSilence() {
		return allowStartingSilence;
	}
	
	private boolean isWithinGracePeriod() {
		boolean result = true;
		
		long difference = getCurrentTimestamp() - getStartOfRecording();
		// Inclusive: a gap of exactly 2500 ms still counts as within the grace period.
		result = (difference <= VAD_SILENCE_GRACE_PERIOD_MSEC);
		
		return result;
	}
	
	private void setStartOfRecording() {
		startOfRecording = System.currentTimeMillis();
	}

	private long getStartOfRecording() {
		return startOfRecording;
	}
	
	private void setCurrentTimestamp() {
		currentTimestamp = System.currentTimeMillis();
	}

	private long getCurrentTimestamp() {
		return currentTimestamp;
	}
}
