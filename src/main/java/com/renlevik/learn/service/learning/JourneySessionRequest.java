/*
 * Payload that names one journey session by its id; the pause, resume and complete calls all use
 * it. Jackson ignores unknown properties when reading it and omits a null or empty id when writing
 * it.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class JourneySessionRequest implements Serializable {

	private String journeySessionId;

	public JourneySessionRequest() {
	}

	public JourneySessionRequest(String journeySessionId) {
		this.journeySessionId = journeySessionId;
	}

	public String getJourneySessionId() {
		return journeySessionId;
	}
	public void setJourneySessionId(String journeySessionId) {
		this.journeySessionId = journeySessionId;
	}
}
