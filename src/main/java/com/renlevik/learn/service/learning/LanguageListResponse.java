/*
 * Reply of the language list call, holding a list of language codes. Jackson ignores unknown
 * properties when reading it and omits a null or empty list when writing it. A reply without the
 * list leaves the field null.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class LanguageListResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/***
	 * List of supported L2 languages when using L1.
	 */
	private List<LanguageCode> languages;

	public List<LanguageCode> getLanguages() {
		return this.languages;
	}
	public void setLanguages(List<LanguageCode> languages) {
		this.languages = languages;
	}
}
