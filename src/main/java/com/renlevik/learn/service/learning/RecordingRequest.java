/*
 * Jackson bean that carries a recording step's ASR outcome to the learning service: the journey
 * and segment ids plus the ASRResult. Null or empty fields are left out of the JSON, and unknown
 * input fields are ignored. RecordingRestRequest puts its journey id into the endpoint path and
 * sends the whole object as the payload.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * The ASR result for the journey's recording step with the given segment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class RecordingRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String journeyId;
	private String segmentId;
	private ASRResult asrResult;

	/**
	 * No-arg constructor that Jackson uses to build the object before calling the setters.
	 */
	public RecordingRequest() {
	}

	public RecordingRequest(String journeyId, String segmentId, ASRResult asrResult) {
		this.journeyId = journeyId;
		this.segmentId = segmentId;
		this.asrResult = asrResult;
	}

	public String getJourneyId() {
		return journeyId;
	}
	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}

	public String getSegmentId() {
		return segmentId;
	}
	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public ASRResult getAsrResult() {
		return asrResult;
	}
	public void setAsrResult(ASRResult asrResult) {
		this.asrResult = asrResult;
	}
}
