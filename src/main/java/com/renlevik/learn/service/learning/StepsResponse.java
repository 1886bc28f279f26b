package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.learning.LearningStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One batch of learning steps. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class StepsResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty rather than null when the JSON has no steps; an empty batch ends the session.
	 */
	private List<LearningStep> steps = new ArrayList<>();
	/**
	 * True shows the steps as a list of speaker bubbles, false as a single animated bubble. The
	 * accessor names make the JSON key multiSpeakerDialog.
	 */
	private boolean multiSpeakerDialog;

	public StepsResponse() {
	}

	public List<LearningStep> getSteps() {
		return steps;
	}
	public void setSteps(List<LearningStep> steps) {
		this.steps = steps;
	}

	public boolean isMultiSpeakerDialog() {
		return multiSpeakerDialog;
	}
	public void setMultiSpeakerDialog(boolean multiSpeakerDialog) {
		this.multiSpeakerDialog = multiSpeakerDialog;
	}
}
