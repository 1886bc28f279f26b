/*
 * Package-private payload for creating an account, holding the Device and the initial L1 and L2
 * LanguageCode values. Only classes in this package, such as CreateAccountRestRequest, can build
 * it, and they do so through the chaining with-methods.
 */
package com.renlevik.learn.service.account;

import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

class CreateAccountRequest implements Serializable {
	public static final long serialVersionUID = 1L;
	
	private Device device;

	public CreateAccountRequest withDevice(Device device) {
		this.device = device;
		return this;
	}
	
	public void setDevice(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	
	/**
	 * Left null when not set; no default language is applied here.
	 */
	private LanguageCode initialL2;
	public LanguageCode getInitialL2() {
		return initialL2;
	}

	public void setInitialL2(LanguageCode initialL2) {
		this.initialL2 = initialL2;
	}

	public CreateAccountRequest withInitialL2(LanguageCode initialL2) {
		this.initialL2 = initialL2;
		return this;
	}

	
	private LanguageCode initialL1;
	public LanguageCode getInitialL1() {
		return initialL1;
	}

	public void setInitialL1(LanguageCode initialL1) {
		this.initialL1 = initialL1;
	}
	
	public CreateAccountRequest withInitialL1(LanguageCode initialL1) {
		this.initialL1 = initialL1;
		return this;
	}

}
