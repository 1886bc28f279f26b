/*
 * Reply to a phone number change, holding a result code and, when present, an authentication id.
 * When reading, Jackson skips unknown JSON keys. When writing, it leaves out null or empty fields.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class ChangePhoneNumberResponse implements Serializable {
	public static final long serialVersionUID = 1L;

	
	/**
	 * Five outcomes, matched to JSON by constant name; with Jackson's defaults, a name missing
	 * from this enum fails the read, because ignoreUnknown covers properties, not enum values.
	 */
	public enum ChangePhoneNumberResponseCode {FAILURE, AWAITING_AUTHENTICATION, INVALID_TOKEN, INCORRECT_OLD_PHONE_NUMBER, NEW_PHONE_NUMBER_ALREADY_IN_USE}
	private ChangePhoneNumberResponseCode responseCode;
	public ChangePhoneNumberResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(ChangePhoneNumberResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public ChangePhoneNumberResponse withResponseCode(ChangePhoneNumberResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
	
	private String authenticationId;
	public String getAuthenticationId() {
		return authenticationId;
	}
	public void setAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
	}
	public ChangePhoneNumberResponse withAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
		return this;
	}
}
