/*
 * Reply saying whether a device is recognized, given as a single response code. Jackson ignores
 * unknown keys when reading, and when writing it omits a null code, which leaves an empty JSON
 * object.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class IsRecognizedDeviceResponse implements Serializable {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Three outcomes, read and written by constant name.
	 */
	public enum IsRecognizedDeviceResponseCode {FAILURE, IS_RECOGNIZED_DEVICE, IS_NOT_RECOGNIZED_DEVICE}
	private IsRecognizedDeviceResponseCode responseCode;
	public IsRecognizedDeviceResponseCode getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(IsRecognizedDeviceResponseCode responseCode) {
		this.responseCode = responseCode;
	}
	public IsRecognizedDeviceResponse withResponseCode(IsRecognizedDeviceResponseCode responseCode) {
		this.responseCode = responseCode;
		return this;
	}
}
