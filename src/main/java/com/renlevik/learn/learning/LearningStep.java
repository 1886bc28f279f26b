/*
 * Holds one step of a learning session as deserialized from JSON: its type, the dialog, phrase and
 * segment it belongs to, speaker, progress, last validation result, free-form metadata and step
 * data. Unknown JSON properties are ignored, and a payload without a step type leaves the type at
 * UNKNOWN. withRecast and withMetadata set a value and return the same instance, so calls can be
 * chained.
 */
package com.renlevik.learn.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LearningStep implements Serializable {
    private final static String LOGGER_TAG = LearningStep.class.getSimpleName();

    public enum Speaker {
        Narrator, Speaker1, Speaker2
    }

    public enum StepValidationResultType {
        NONE, CORRECT, INCORRECT
    }

    public enum StepType {
        UNKNOWN, PRESENT_TEXT_TTS, PRESENT_TTS, RECORDING, CONFIRMATION, PAUSE, END_LEARNING, DONEZO
    }

    /**
     * Defaults to UNKNOWN so a step missing this property still has a non-null type.
     */
    private StepType stepType = StepType.UNKNOWN;

    private String dialogId;

    private String phraseId;

    private String titleText;

    private Speaker speaker;

    private StepValidationResultType lastValidation;

    private String segmentId;

    /**
     * No range is enforced; the setter accepts any float.
     */
    private float progress;

    /**
     * Kept as a Jackson tree, so arbitrary JSON can be held without a fixed class.
     */
    private JsonNode metadata;

    /**
     * Raw Map, so callers must cast keys and values themselves.
     */
    private Map stepData;

    private boolean recast;

    public boolean getRecast() {
        return this.recast;
    }

    public void setRecast(boolean recast) {
        this.recast = recast;
    }

    public LearningStep withRecast(boolean recast) {
        setRecast(recast);
        return this;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String id) {
        this.dialogId = id;
    }

    public String getPhraseId() {
        return phraseId;
    }

    public void setPhraseId(String id) {
        this.phraseId = id;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String text) {
        this.titleText = text;
    }

    public StepValidationResultType getLastValidation() {
        return lastValidation;
    }

    public void setLastValidation(StepValidationResultType result) {
        this.lastValidation = result;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float p) {
        this.progress = p;
    }

    public JsonNode getMetadata() {
        return this.metadata;
    }

    public void setMetadata(JsonNode metadata) {
        this.metadata = metadata;
    }

    public LearningStep withMetadata(JsonNode metadata) {
        this.metadata = metadata;
        return this;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public void setSpeaker(Speaker spkr) {
        this.speaker = spkr;
    }

    public StepType getStepType() {
        return stepType;
    }

    public void setStepType(StepType stepType) {
        this.stepType = stepType;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segId) {
        this.segmentId = segId;
    }

    public Map getStepData() {
        return stepData;
    }

    @JsonRawValue
    public void setStepData(Map stepData) {
        this.stepData = stepData;
    }

    @Override
    public String toString() {
        // Starts with Object's class-name-and-hash form, so two steps with the same type and data
        // still print differently.
        return super.toString() + " - Type: " + this.stepType + " Data: " + stepData;
    }
}
