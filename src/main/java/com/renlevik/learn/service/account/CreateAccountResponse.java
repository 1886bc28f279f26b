/*
 * Reply to account creation, with a result code, an authentication status, a token id and a user
 * id. Each field has a getter, a setter and a chaining with-method. Jackson ignores unknown JSON
 * keys when reading and drops null or empty fields when writing, so a reply may carry only some of
 * the four.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class CreateAccountResponse implements Serializable {
	public static final long serialVersionUID = 1L;

	/**
	 * Constants map to JSON by name; the semicolon after the list is legal and changes nothing.
	 */
	public enum CreateAccountResponseCode {FAILURE, SUCCESS, INVALID_AUTH_TYPE, PHONE_NUMBER_ALREADY_IN_USE};
	private CreateAccountResponseCode responseCode;
	public CreateAccountResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(CreateAccountResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public CreateAccountResponse withResponseCode(CreateAccountResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
	
	/**
	 * Kept apart from responseCode and typed with the shared AuthenticationStatus enum, so one
	 * reply can report both an outcome and a state such as AWAITING_AUTHENTICATION.
	 */
	private AuthenticationStatus authenticationStatus;
	public AuthenticationStatus getAuthenticationStatus() {
		return authenticationStatus;
	}
	public void setAuthenticationStatus(AuthenticationStatus authenticationStatus) {
		this.authenticationStatus = authenticationStatus;
	}
	public CreateAccountResponse withAuthenticationStatus(AuthenticationStatus authenticationStatus) {
		this.authenticationStatus = authenticationStatus;
		return this;
	}
	
	private String tokenId;
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public CreateAccountResponse withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
	
	private String userId;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public CreateAccountResponse withUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
