/*
 * Payload for the language list call, naming one L1 language code. Jackson ignores unknown
 * properties when reading it and leaves l1 out of written JSON when it is null.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class LanguageListRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private LanguageCode l1;

	public LanguageCode getL1() {
		return this.l1;
	}
	public void setL1(LanguageCode l1) {
		this.l1 = l1;
	}
}
