package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * How the service judged a recording. The accessor names make the JSON keys recast and
 * validated; both read false when absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class RecordingResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean recast;
	private boolean validated;

	public boolean isRecast() {
		return recast;
	}
	public void setRecast(boolean recast) {
		this.recast = recast;
	}

	public boolean isValidated() {
		return validated;
	}
	public void setValidated(boolean validated) {
		this.validated = validated;
	}
}
