/*
 * Represents one phrase of a user: its own id, the owning user id, its text, its language and its
 * creation date. Each with method goes through the matching setter and returns this, so overriding
 * a setter also changes chained building. Identity rests on the phrase id alone, compared without
 * regard to case. hashCode follows the same rule, so equal phrases share a hash.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPhrase implements Serializable {
	
	private String userPhraseId;
	private String userId;
	private String text;
	private LanguageCode language;
	private Date createdOnDate;

	public String getUserPhraseId() {
		return userPhraseId;
	}
	public void setUserPhraseId(String value) {
		this.userPhraseId = value;
	}
	public UserPhrase withUserPhraseId(String value) {
		setUserPhraseId(value);
		return this;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String value) {
		this.userId = value;
	}
	public UserPhrase withUserId(String value) {
		setUserId(value);
		return this;
	}

	public String getText() {
		return text;
	}
	public void setText(String value) {
		this.text = value;
	}
	public UserPhrase withText(String value) {
		setText(value);
		return this;
	}
	public LanguageCode getLanguage() {
		return language;
	}
	public void setLanguage(LanguageCode value) {
		this.language = value;
	}
	public UserPhrase withLanguage(LanguageCode value) {
		setLanguage(value);
		return this;
	}

	public Date getCreatedOnDate() {
		return createdOnDate;
	}
	public void setCreatedOnDate(Date value) {
		this.createdOnDate = value;
	}
	public UserPhrase withCreatedOnDate(Date value) {
		setCreatedOnDate(value);
		return this;
	}

	/***
	 * Equality is determined by Id, ignoring case. If either Id is not set, it returns false.
	 */
	@Override
	public boolean equals(Object otherObject) {

		if (otherObject instanceof UserPhrase) {
			UserPhrase otherUserPhrase = (UserPhrase) otherObject;

			if ((otherUserPhrase.getUserPhraseId() == null) || (getUserPhraseId() == null)) {
				return false;
			}
			else {
				// For example, the ids "Ab12" and "aB12" compare equal here.
				return otherUserPhrase.getUserPhraseId().equalsIgnoreCase(getUserPhraseId());
			}
		}
		else {
			// Any other type, or null, reaches Object.equals. That compares identity, so it
			// returns false, because the other object cannot be this phrase.
			return super.equals(otherObject);
		}
	}

	/***
	 * Agrees with equals: phrases with the same Id, ignoring case, hash alike.
	 */
	@Override
	public int hashCode() {
		// The id "Ab12" hashes as "ab12", which matches the equal phrase "aB12". A phrase with no
		// id falls back to the identity hash.
		return (getUserPhraseId() == null) ? super.hashCode() : getUserPhraseId().toLowerCase(Locale.ROOT).hashCode();
	}
}
