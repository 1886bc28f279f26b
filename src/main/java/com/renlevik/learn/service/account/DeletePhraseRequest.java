/*
 * Payload for deleting a user phrase, carrying only its id, which DeletePhraseRestRequest also
 * copies into the URL path.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class DeletePhraseRequest implements Serializable {
	private String userPhraseId;
	public String getUserPhraseId() {
		return userPhraseId;
	}
	public void setUserPhraseId(String userPhraseId) {
		this.userPhraseId = userPhraseId;
	}
}
