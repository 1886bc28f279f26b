/*
 * Holds the reply to an SMS login call: a result code, an authentication id and whether the user
 * is new. When Jackson reads it, unknown JSON properties are skipped. When Jackson writes it, null
 * or empty values are left out. The with methods set a field and return this for chaining.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class LoginSMSResponse implements Serializable {

	public static final long serialVersionUID = 1L;

	private LoginSMSResponseCode responseCode;
	private String authenticationId;
	private boolean isNewUser;

	/**
	 * Only two outcomes exist. If a reply has no code, the field stays null rather than becoming
	 * FAILURE.
	 */
	public static enum LoginSMSResponseCode {
		FAILURE,
		AWAITING_AUTHENTICATION;
	};

	public LoginSMSResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(LoginSMSResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public LoginSMSResponse withResponseCode(LoginSMSResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}

	public String getAuthenticationId() {
		return authenticationId;
	}
	public void setAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
	}
	public LoginSMSResponse withAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
		return this;
	}

	public boolean getIsNewUser() {
		return isNewUser;
	}
	public void setIsNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
	}
	public LoginSMSResponse withIsNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
		return this;
	}
}
