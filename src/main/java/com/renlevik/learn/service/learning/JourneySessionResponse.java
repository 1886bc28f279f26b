/*
 * Holds the session id, start time, phrase count and first-finished flag returned for a session,
 * mapped by Jackson through the get and set pairs.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;

/**
 * Reply to the session create, pause, resume and complete messages. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class JourneySessionResponse implements Serializable {

	public static final long serialVersionUID = 1L;

	private String sessionId;
	private Date startTime;
	/**
	 * Reads 0 when the JSON has no numberOfPhrases.
	 */
	private int numberOfPhrases;
	/**
	 * Reads false when the JSON lacks the key, so a missing flag counts as not the first finished
	 * session.
	 */
	private boolean isUsersFirstEverFinishedSession;

	/**
	 * Jackson builds the object through this constructor and then fills it with the setters.
	 */
	public JourneySessionResponse() {
	}

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getNumberOfPhrases() {
		return numberOfPhrases;
	}
	public void setNumberOfPhrases(int numberOfPhrases) {
		this.numberOfPhrases = numberOfPhrases;
	}

	/**
	 * These accessor names make the JSON key isUsersFirstEverFinishedSession.
	 */
	public boolean getIsUsersFirstEverFinishedSession() {
		return isUsersFirstEverFinishedSession;
	}
	public void setIsUsersFirstEverFinishedSession(boolean isUsersFirstEverFinishedSession) {
		this.isUsersFirstEverFinishedSession = isUsersFirstEverFinishedSession;
	}
}
