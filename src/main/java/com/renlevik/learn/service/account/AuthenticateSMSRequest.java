/*
 * Holds the three values sent to check an SMS code: the code, the authentication id it answers,
 * and the sending Device. Each field has a getter, a setter and a with-method that sets the field
 * and returns this, so AuthenticateSMSRestRequest can build one in a single chained expression.
 */
package com.renlevik.learn.service.account;

import java.io.Serializable;

public class AuthenticateSMSRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	private String authenticationCode;
	public String getAuthenticationCode() {
		return authenticationCode;
	}
	public void setAuthenticationCode(String authenticationCode) {
		this.authenticationCode = authenticationCode;
	}
	/**
	 * Same assignment as the setter, but returns this so calls can chain.
	 */
	public AuthenticateSMSRequest withAuthenticationCode(String authenticationCode) {
		this.authenticationCode = authenticationCode;
		return this;
	}

	private String authenticationId;
	public String getAuthenticationId() {
		return authenticationId;
	}
	public void setAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
	}
	public AuthenticateSMSRequest withAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
		return this;
	}
	
	private Device device;
	public void setDevice(Device device) {
		this.device = device;
	}
	public Device getDevice() {
		return device;
	}
	public AuthenticateSMSRequest withDevice(Device device) {
		this.device = device;
		return this;
	}
}
