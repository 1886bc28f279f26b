/*
 * Carries a single outcome code that Jackson reads from and writes to JSON through the bean
 * accessors, with a chaining setter for building a reply in one expression.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Unknown reply properties are ignored; a reply without responseCode leaves it null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class SubmitSessionFeedbackResponse implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * Jackson matches these constants by name, so renaming one changes the value expected in the
	 * JSON.
	 */
	public static enum SubmitSessionFeedbackResponseCode {
		FAILURE,
		INVALID_TOKEN,
		SUCCESS
	};

	/**
	 * Under the NON_EMPTY rule, a null code is left out when this object is written.
	 */
	private SubmitSessionFeedbackResponseCode responseCode;

	public SubmitSessionFeedbackResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(SubmitSessionFeedbackResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	/**
	 * Sets the code as the setter does, but returns this instance so that calls can be chained.
	 */
	public SubmitSessionFeedbackResponse withResponseCode(SubmitSessionFeedbackResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
}
