/*
 * Payload for starting a session on a learning journey: the journey id, a duration and a session
 * type. Jackson ignores unknown properties when reading it and leaves out null or empty values
 * when writing it.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class JourneySessionCreateRequest implements Serializable {

	public static enum JourneySessionType {
		Timed,
		Sequential
	};

	/**
	 * This field is reached only through getJourneyId and setJourneyId, so the bean property is
	 * journeyId, not learningJourneyId.
	 */
	private String learningJourneyId;
	private int duration;
	private JourneySessionType journeySessionType;

	public JourneySessionCreateRequest() {
	}

	/**
	 * This constructor leaves the session type null, so it is omitted from written JSON.
	 */
	public JourneySessionCreateRequest(String journeyId, int duration) {
		this.learningJourneyId = journeyId;
		this.duration = duration;
	}

	public String getJourneyId() {
		return learningJourneyId;
	}
	public void setJourneyId(String learningJourneyId) {
		this.learningJourneyId = learningJourneyId;
	}

	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public JourneySessionType getJourneySessionType() {
		return journeySessionType;
	}
	public void setJourneySessionType(JourneySessionType journeySessionType) {
		this.journeySessionType = journeySessionType;
	}
}
