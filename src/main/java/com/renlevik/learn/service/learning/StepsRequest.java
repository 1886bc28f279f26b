package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Asks for the next batch of steps of the journey's active session; no session id is sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class StepsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String journeyId;

	public StepsRequest() {
	}

	public StepsRequest(String journeyId) {
		this.journeyId = journeyId;
	}

	public String getJourneyId() {
		return journeyId;
	}
	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}
}
