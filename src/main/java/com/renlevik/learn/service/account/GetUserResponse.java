/*
 * Reply to a user lookup, holding a result code and a User. Jackson skips unknown keys when
 * reading and leaves out null or empty fields when writing.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class GetUserResponse implements Serializable {
	public static final long serialVersionUID = 1L;

	
	/**
	 * Three outcomes; INVALID_TOKEN is a constant of its own beside FAILURE, so callers can tell a
	 * rejected token from other errors.
	 */
	public enum GetUserResponseCode {FAILURE, INVALID_TOKEN, SUCCESS}
	private GetUserResponseCode responseCode;
	public GetUserResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(GetUserResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public GetUserResponse withResponseCode(GetUserResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
	
	private User user;
	public User getUser() {
		return this.user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public GetUserResponse withUser(User user) {
		this.user = user;
		return this;
	}
}
