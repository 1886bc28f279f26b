/*
 * Reply to phrase creation, holding one UserPhrase; withPhrase goes through setPhrase and returns
 * this.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class CreatePhraseResponse implements Serializable {
	/**
	 * Null unless set; NON_EMPTY then leaves the key out of the written JSON.
	 */
	private UserPhrase phrase;
	public UserPhrase getPhrase() {
		return phrase;
	}
	public void setPhrase(UserPhrase phrase) {
		this.phrase = phrase;
	}
	public CreatePhraseResponse withPhrase(UserPhrase phrase) {
		setPhrase(phrase);
		return this;
	}
}
