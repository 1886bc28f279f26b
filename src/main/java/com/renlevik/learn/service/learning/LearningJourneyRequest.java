/*
 * Payload for requesting a learning journey: the L1 and L2 languages, a token id, two optional
 * force flags and a theme label. Unlike the other payloads here, it uses Include.ALWAYS, so
 * Jackson writes every property even when it is null, and it has no ignoreUnknown setting. Each
 * with method assigns its field and returns this for chaining.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class LearningJourneyRequest implements Serializable {
	
	/**
	 * The two language codes are independent, and nothing here requires them to be set or to
	 * differ.
	 */
	private LanguageCode l1;
	private LanguageCode l2;
	private String tokenId;
	/**
	 * These flags are boxed Booleans, so each has three states: true, false, or null when never
	 * set. A null flag is still written out.
	 */
	private Boolean forceStartPlacementTest;
	private Boolean forceStartLearningContent;
	private String themeLabel;

	public LanguageCode getL1() {
		return l1;
	}
	public void setL1(LanguageCode l1) {
		this.l1 = l1;
	}
	public LearningJourneyRequest withL1(LanguageCode l1) {
		this.l1 = l1;
		return this;
	}
	public LanguageCode getL2() {
		return l2;
	}
	public void setL2(LanguageCode l2) {
		this.l2 = l2;
	}
	public LearningJourneyRequest withL2(LanguageCode l2) {
		this.l2 = l2;
		return this;
	}
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public LearningJourneyRequest withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
	public Boolean getForceStartPlacementTest() {
		return forceStartPlacementTest;
	}
	public void setForceStartPlacementTest(Boolean forceStartPlacementTest) {
		this.forceStartPlacementTest = forceStartPlacementTest;
	}
	public LearningJourneyRequest withForceStartPlacementTest(Boolean forceStartPlacementTest) {
		this.forceStartPlacementTest = forceStartPlacementTest;
		return this;
	}
	public Boolean getForceStartLearningContent() {
		return forceStartLearningContent;
	}
	public void setForceStartLearningContent(Boolean forceStartLearningContent) {
		this.forceStartLearningContent = forceStartLearningContent;
	}
	public LearningJourneyRequest withForceStartLearningContent(Boolean forceStartLearningContent) {
		this.forceStartLearningContent = forceStartLearningContent;
		return this;
	}
	public String getThemeLabel() {
		return themeLabel;
	}
	public void setThemeLabel(String themeLabel) {
		this.themeLabel = themeLabel;
	}
	public LearningJourneyRequest withThemeLabel(String themeLabel) {
		this.themeLabel = themeLabel;
		return this;
	}
}
