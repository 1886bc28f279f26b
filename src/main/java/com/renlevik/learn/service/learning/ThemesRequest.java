/*
 * Jackson bean naming the two LanguageCode values, l1 and l2, that ThemesRestRequest sends to the
 * themes endpoint; a null code is left out of the JSON, and unknown input fields are ignored.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class ThemesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private LanguageCode l1;
	private LanguageCode l2;

	/**
	 * For Jackson.
	 */
	public ThemesRequest() {
	}

	public ThemesRequest(LanguageCode l1, LanguageCode l2) {
		this.l1 = l1;
		this.l2 = l2;
	}

	public LanguageCode getL1() {
		return l1;
	}
	public void setL1(LanguageCode l1) {
		this.l1 = l1;
	}

	public LanguageCode getL2() {
		return l2;
	}
	public void setL2(LanguageCode l2) {
		this.l2 = l2;
	}
}
