/*
 * Maps a user account to and from JSON with Jackson, with a getter, a setter and a chaining
 * with-method for each field. Unknown JSON fields are ignored on read, and on write fields that
 * are null or empty are left out.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

/**
 * A user account as read by getUser and sent by updateUser. Null fields are left out on write, so
 * an update carrying only some fields leaves the others unchanged on the server.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class User implements Serializable {
	/**
	 * Changing this value makes instances serialized before the change unreadable.
	 */
	public static final long serialVersionUID = 1L;

	private String userId;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Each with-method sets the field on this instance and returns it, so new
	 * User().withFirstName(a).withLastName(b) builds a single object.
	 */
	public User withUserId(String userId) {
		this.userId = userId;
		return this;
	}

	private String firstName;
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public User withFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	private String lastName;
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public User withLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	private String phoneNumber;
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public User withPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		return this;
	}

	/**
	 * The user's native language (L1).
	 */
	private LanguageCode language;
	public LanguageCode getLanguage() {
		return language;
	}
	public void setLanguage(LanguageCode language) {
		this.language = language;
	}
	public User withLanguage(LanguageCode language) {
		this.language = language;
		return this;
	}

	/**
	 * Kept apart from language, so the device's language can differ from the native language.
	 */
	private LanguageCode deviceLanguage;
	public LanguageCode getDeviceLanguage() {
		return deviceLanguage;
	}
	public void setDeviceLanguage(LanguageCode deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
	}
	public User withDeviceLanguage(LanguageCode deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
		return this;
	}

	/**
	 * The target language (L2) the user learned last.
	 */
	private LanguageCode lastL2;
	public LanguageCode getLastL2() {
		return lastL2;
	}
	public void setLastL2(LanguageCode lastL2) {
		this.lastL2 = lastL2;
	}
	public User withLastL2(LanguageCode lastL2) {
		this.lastL2 = lastL2;
		return this;
	}
}
