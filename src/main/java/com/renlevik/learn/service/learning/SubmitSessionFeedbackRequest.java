/*
 * Jackson bean for the session-feedback call. It has only a no-arg constructor, so callers fill it
 * in setter by setter before handing it to SubmitSessionFeedbackRestRequest, which takes sessionId
 * for its path. Under NON_EMPTY inclusion, null strings, empty strings and an empty or null
 * previousDialogIds list are all left out of the JSON. Unknown input fields are ignored.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

/**
 * A user's report of a problem in a session. Carries where in the session the user was (the
 * current dialog, phrase and segment, and the previous dialogs newest first), who sent it, and
 * the chosen issue id ("I1".."I4") with an optional description. l1 and l2 hold language codes,
 * e.g. "eng-usa".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class SubmitSessionFeedbackRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String currentDialogId;
	private String currentPhraseId;
	private String currentSegmentId;
	/**
	 * The setter stores the caller's list as is, so later changes to that list appear in the JSON
	 * that is sent.
	 */
	private List<String> previousDialogIds;
	private String tokenId;
	private String deviceId;
	private String journeyId;
	/**
	 * Also becomes the path segment of the feedback endpoint, and it is sent in the body too
	 * unless it is null or empty.
	 */
	private String sessionId;
	private String l1;
	private String l2;
	private String issueId;
	/**
	 * An empty description is dropped from the JSON just like a null one.
	 */
	private String issueDescription;

	/**
	 * The only constructor; Jackson uses it, and callers set each field afterwards.
	 */
	public SubmitSessionFeedbackRequest() {
	}

	public String getCurrentDialogId() {
		return currentDialogId;
	}
	public void setCurrentDialogId(String currentDialogId) {
		this.currentDialogId = currentDialogId;
	}

	public String getCurrentPhraseId() {
		return currentPhraseId;
	}
	public void setCurrentPhraseId(String currentPhraseId) {
		this.currentPhraseId = currentPhraseId;
	}

	public String getCurrentSegmentId() {
		return currentSegmentId;
	}
	public void setCurrentSegmentId(String currentSegmentId) {
		this.currentSegmentId = currentSegmentId;
	}

	public List<String> getPreviousDialogIds() {
		return previousDialogIds;
	}
	public void setPreviousDialogIds(List<String> previousDialogIds) {
		this.previousDialogIds = previousDialogIds;
	}

	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getJourneyId() {
		return journeyId;
	}
	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}

	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getL1() {
		return l1;
	}
	public void setL1(String l1) {
		this.l1 = l1;
	}

	public String getL2() {
		return l2;
	}
	public void setL2(String l2) {
		this.l2 = l2;
	}

	public String getIssueId() {
		return issueId;
	}
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getIssueDescription() {
		return issueDescription;
	}
	public void setIssueDescription(String issueDescription) {
		this.issueDescription = issueDescription;
	}
}
