/*
 * Filter for listing phrases by L1 and L2 language.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class GetPhrasesRequest implements Serializable {
	/**
	 * The field is named language but is exposed as getL1/setL1, so Jackson's default naming
	 * writes it as l1 and the other as l2. NON_EMPTY omits either one when it is null.
	 */
	private LanguageCode language;
	public LanguageCode getL1() {
		return language;
	}
	public void setL1(LanguageCode l1) {
		this.language = l1;
	}
	
	private LanguageCode l2Language;
	public LanguageCode getL2() {
		return l2Language;
	}
	public void setL2(LanguageCode l2) {
		this.l2Language = l2;
	}
}
