/*
 * Reply to an SMS code check, carrying a result code and, when present, a token id, a lastL2
 * string and a current journey id. When reading, Jackson ignores JSON keys that have no matching
 * property. When writing, it leaves out null or empty-string fields, so a reply may hold only the
 * response code.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class AuthenticateSMSResponse implements Serializable {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Eight outcomes, which Jackson reads and writes by constant name, so renaming a constant
	 * changes the value seen in the JSON.
	 */
	public enum AuthenticateSMSResponseCode {FAILURE, AUTH_ID_NOT_FOUND, AUTH_ID_ALREADY_USED, INCORRECT_DEVICE_ID, INCORRECT_AUTHENTICATION_TYPE, INCORRECT_AUTHENTICATION_CODE, EXPIRED_AUTHENTICATION_CODE, SUCCESS}
	private AuthenticateSMSResponseCode responseCode;
	public AuthenticateSMSResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(AuthenticateSMSResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public AuthenticateSMSResponse withResponseCode(AuthenticateSMSResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
	
	/**
	 * Null until set; NON_EMPTY then drops it from the written JSON instead of writing null.
	 */
	private String tokenId;
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public AuthenticateSMSResponse withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
	
	private String lastL2;
	public String getLastL2() {
		return lastL2;
	}
	public void setLastL2(String lastL2) {
		this.lastL2 = lastL2;
	}
	public AuthenticateSMSResponse withLastL2(String lastL2) {
		this.lastL2 = lastL2;
		return this;
	}

	private String currentJourneyId;
	public String getCurrentJourneyId() {
		return currentJourneyId;
	}
	public void setCurrentJourneyId(String currentJourneyId) {
		this.currentJourneyId = currentJourneyId;
	}
}
