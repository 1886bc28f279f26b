/*
 * Carries the outcome of speech recognition: the recognized text, its language, a result code, a
 * list of transcriptions and optional audio timing data. When Jackson writes it, null or empty
 * values are left out, so a null text or an empty transcription list does not appear.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class ASRResult implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * There are three outcomes, and NOT_RECOGNIZED is a separate case from ERROR.
	 */
	public static enum ASRResultCode {
		ERROR,
		OK,
		NOT_RECOGNIZED
	};

	private String text;
	private LanguageCode languageCode;
	private ASRResultCode resultCode;
	private List<Transcription> transcriptions;
	private AudioMetadata audioMetadata;

	public ASRResult() {
	}

	/**
	 * Sets every field except the audio metadata, which stays null until setAudioMetadata is
	 * called. The list is stored as passed, not copied, so later changes by the caller show
	 * through.
	 */
	public ASRResult(String text, LanguageCode languageCode, ASRResultCode resultCode, List<Transcription> transcriptions) {
		this.text = text;
		this.languageCode = languageCode;
		this.resultCode = resultCode;
		this.transcriptions = transcriptions;
	}

	public AudioMetadata getAudioMetadata() {
		return audioMetadata;
	}

	public void setAudioMetadata(AudioMetadata audioMetadata) {
		this.audioMetadata = audioMetadata;
	}

	public LanguageCode getLanguageCode() {
		return this.languageCode;
	}

	public void setLanguageCode(LanguageCode languageCode) {
		this.languageCode = languageCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ASRResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(ASRResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public void setTranscriptions(List<Transcription> transcriptions) {
		this.transcriptions = transcriptions;
	}
	public List<Transcription> getTranscriptions() {
		return this.transcriptions;
	}
}
