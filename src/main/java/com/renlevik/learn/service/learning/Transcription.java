package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * One ASR hypothesis, read from the speech service's "transcriptions" array and sent back inside
 * ASRResult. Unknown fields are ignored so extra hypothesis data does not drop the hypothesis.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Transcription implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;
	private double confidence;

	public Transcription() {
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public double getConfidence() {
		return confidence;
	}
	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}
}
