/*
 * Reply type for phrase deletion with no fields; because unknown keys are ignored, any JSON object
 * reads into it.
 */
package com.renlevik.learn.service.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class DeletePhraseResponse implements Serializable {

}
