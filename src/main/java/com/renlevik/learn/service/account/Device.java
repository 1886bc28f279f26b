package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

/**
 * The client device sent with account requests. Each with-method sets the field on this same
 * instance and returns it. deviceLanguage is often left unset and then goes out as null.
 */
public class Device implements Serializable {
	public static final long serialVersionUID = 1L;

	private String deviceId;
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public Device withDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}

	private LanguageCode deviceLanguage;
	public LanguageCode getDeviceLanguage() {
		return deviceLanguage;
	}
	public void setDeviceLanguage(LanguageCode deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
	}
	public Device withDeviceLanguage(LanguageCode deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
		return this;
	}

	private ClientType clientType;
	public ClientType getClientType() {
		return clientType;
	}
	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}
	public Device withClientType(ClientType clientType) {
		this.clientType = clientType;
		return this;
	}
}
