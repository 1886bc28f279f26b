/*
 * Payload for adding a user phrase: an id, the text, its language and an L2 language, each with a
 * plain getter and setter. Jackson ignores unknown keys when reading and drops null or empty
 * fields when writing, so an unset id or language is simply absent from the JSON.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class CreatePhraseRequest implements Serializable {
	private String userPhraseId;
	public String getUserPhraseId() {
		return userPhraseId;
	}
	public void setUserPhraseId(String userPhraseId) {
		this.userPhraseId = userPhraseId;
	}
	private String text;
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	private LanguageCode language;
	public LanguageCode getLanguage() {
		return language;
	}
	public void setLanguage(LanguageCode language) {
		this.language = language;
	}
	
	private LanguageCode l2Language;
	public LanguageCode getL2Language() {
		return l2Language;
	}
	public void setL2Language(LanguageCode l2Language) {
		this.l2Language = l2Language;
	}
}
