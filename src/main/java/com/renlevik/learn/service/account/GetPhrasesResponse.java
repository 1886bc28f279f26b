/*
 * Reply carrying a list of UserPhrase objects.
 */
package com.renlevik.learn.service.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetPhrasesResponse implements Serializable {
	/**
	 * Starts as an empty list, so getPhrases only returns null after setPhrases(null). The setter
	 * keeps the given list itself, not a copy.
	 */
	private List<UserPhrase> phrases = new ArrayList<UserPhrase>();

	public List<UserPhrase> getPhrases() {
		return phrases;
	}

	public void setPhrases(List<UserPhrase> phrases) {
		this.phrases = phrases;
	}
	
	public GetPhrasesResponse withPhrases(List<UserPhrase> phrases) {
		setPhrases(phrases);
		return this;
	}
}
