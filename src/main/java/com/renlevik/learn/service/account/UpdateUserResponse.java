/*
 * Holds the reply to a user update call, which is only a result code. Jackson ignores unknown
 * properties when reading it and omits a null code when writing it.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class UpdateUserResponse implements Serializable {

	public static final long serialVersionUID = 1L;
	
	private UpdateUserResponseCode responseCode;

	/**
	 * There are three outcomes, and INVALID_TOKEN is kept apart from the general FAILURE.
	 */
	public static enum UpdateUserResponseCode {
		FAILURE,
		INVALID_TOKEN,
		SUCCESS
	};

	public UpdateUserResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(UpdateUserResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public UpdateUserResponse withResponseCode(UpdateUserResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
}
