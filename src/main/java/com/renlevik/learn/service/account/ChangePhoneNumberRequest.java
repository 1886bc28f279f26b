/*
 * Payload asking to replace a phone number: the old and new numbers, a token id and the requesting
 * Device. Each of the four fields has a getter, a setter and a with-method that returns this.
 * ChangePhoneNumberRestRequest fills all four through the with-methods.
 */
package com.renlevik.learn.service.account;

import java.io.Serializable;

public class ChangePhoneNumberRequest implements Serializable {
	public static final long serialVersionUID = 1L;
	
	
	/**
	 * Both numbers are plain strings with no format check here; they are stored exactly as given.
	 */
	private String oldPhoneNumber;
	public String getOldPhoneNumber() {
		return oldPhoneNumber;
	}
	public void setOldPhoneNumber(String oldPhoneNumber) {
		this.oldPhoneNumber = oldPhoneNumber;
	}
	public ChangePhoneNumberRequest withOldPhoneNumber(String oldPhoneNumber) {
		this.oldPhoneNumber = oldPhoneNumber;
		return this;
	}
	
	private String newPhoneNumber;
	public String getNewPhoneNumber() {
		return newPhoneNumber;
	}
	public void setNewPhoneNumber(String newPhoneNumber) {
		this.newPhoneNumber = newPhoneNumber;
	}
	public ChangePhoneNumberRequest withNewPhoneNumber(String newPhoneNumber) {
		this.newPhoneNumber = newPhoneNumber;
		return this;
	}
	
	private String tokenId;
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public ChangePhoneNumberRequest withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
	
	private Device device;
	public Device getDevice() {
		return device;
	}
	public void setDevice(Device device) {
		this.device = device;
	}
	public ChangePhoneNumberRequest withDevice(Device device) {
		this.device = device;
		return this;
	}
}
