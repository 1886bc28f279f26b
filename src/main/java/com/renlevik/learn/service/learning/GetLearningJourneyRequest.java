/*
 * Names one learning journey by id for a request; with NON_EMPTY the id is left out of the JSON
 * while it is null or empty.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class GetLearningJourneyRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String journeyId;

	/**
	 * Jackson needs this no-argument constructor to build the object before calling the setters.
	 */
	public GetLearningJourneyRequest() {
	}

	public GetLearningJourneyRequest(String journeyId) {
		this.journeyId = journeyId;
	}

	public String getJourneyId() {
		return journeyId;
	}
	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}
}
