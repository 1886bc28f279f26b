package com.renlevik.learn.service.learning;

/**
 * Plain bean with no Jackson annotations. Every field is a primitive long, so each reads 0 until
 * set and is never null.
 */
public class AudioMetadata {

	/***
	 * Audio recording start time in milliseconds.
	 */
	private long startAudioMilliseconds;	

	/***
	 * Audio recording end time in milliseconds.
	 */
	private long endAudioMilliseconds;		
	
	/***
	 * Duration of audio recording in milliseconds.
	 */
	private long durationMillseconds;

	/***
	 * Duration from start of speech frames to end of speech frames.
	 */
	private long speechFramesDuration;

	/***
	 * Response delay time in milliseconds.
	 */
	private long responseDelayTime;

	public long getStartAudioMilliseconds() {
		return startAudioMilliseconds;
	}
	public void setStartAudioMilliseconds(long startAudioMilliseconds) {
		this.startAudioMilliseconds = startAudioMilliseconds;
	}

	public long getEndAudioMilliseconds() {
		return endAudioMilliseconds;
	}
	public void setEndAudioMilliseconds(long endAudioMilliseconds) {
		this.endAudioMilliseconds = endAudioMilliseconds;
	}

	/**
	 * The accessor spelling makes the bean property durationMillseconds; correcting the spelling
	 * changes the serialised key.
	 */
	public long getDurationMillseconds() {
		return durationMillseconds;
	}
	public void setDurationMillseconds(long durationMillseconds) {
		this.durationMillseconds = durationMillseconds;
	}
	public void setSpeechFramesDuration(long speechFramesDuration) {
		this.speechFramesDuration = speechFramesDuration;
	}
	/**
	 * This name carries no unit, unlike the fields named for milliseconds.
	 */
	public long getSpeechFramesDuration() {
		return this.speechFramesDuration;
	}
	public void setResponseDelayTime(long responseDelayTime) {
		this.responseDelayTime = responseDelayTime;
	}
	public long getResponseDelayTime() {
		return this.responseDelayTime;
	}

}
