/*
 * Carries the fields of an SMS login call: the phone number, the device and a token id. None of
 * them is checked, so any may stay null. Each with method stores its value and returns the same
 * instance, so all three can be set in one chained expression.
 */
package com.renlevik.learn.service.account;

import java.io.Serializable;

public class LoginSMSRequest implements Serializable {

	public static final long serialVersionUID = 1L;
	
	private String phoneNumber;
	private Device device;
	private String tokenId;

	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public LoginSMSRequest withPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		return this;
	}
	public void setDevice(Device device) {
		this.device = device;
	}
	public Device getDevice() {
		return this.device;
	}
	public LoginSMSRequest withDevice(Device device) {
		this.device = device;
		return this;
	}
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public LoginSMSRequest withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
}
