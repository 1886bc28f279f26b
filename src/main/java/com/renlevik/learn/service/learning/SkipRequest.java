/*
 * Jackson bean for a skip call: SkipRestRequest takes journeyId for its path and sends the whole
 * object, so journeyId also goes in the body. Null or empty fields are omitted, and unknown input
 * fields are ignored.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Skips the journey's content from the given segment on, with the user's reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class SkipRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Constants travel by name, so renaming one changes the wire value.
	 */
	public static enum SkipReason {
		ALREADY_KNOW,
		NOT_INTERESTED
	};

	private String journeyId;
	private String segmentId;
	/**
	 * A null reason is left out of the JSON rather than sent as null.
	 */
	private SkipReason skipReason;

	/**
	 * No-arg constructor for Jackson deserialization.
	 */
	public SkipRequest() {
	}

	public SkipRequest(String journeyId, String segmentId, SkipReason skipReason) {
		this.journeyId = journeyId;
		this.segmentId = segmentId;
		this.skipReason = skipReason;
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

	public SkipReason getSkipReason() {
		return skipReason;
	}
	public void setSkipReason(SkipReason skipReason) {
		this.skipReason = skipReason;
	}
}
