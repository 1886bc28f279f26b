package com.renlevik.learn.service.account;

import java.io.Serializable;

/**
 * Payload built by IsRecognizedDeviceRestRequest. The with-method sets the field on this same
 * instance and returns it.
 */
public class IsRecognizedDeviceRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	private String deviceId;
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public IsRecognizedDeviceRequest withDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}
}
