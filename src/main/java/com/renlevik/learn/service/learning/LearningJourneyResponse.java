/*
 * Maps the service's reply for a learning journey: its id, the L1/L2 pair, the current theme and
 * placement-test state, each through a get and set pair. ThemesActivity copies the id, L2 and
 * theme label from it into the stored preferences.
 */
package com.renlevik.learn.service.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.learn.service.LanguageCode;

import java.io.Serializable;

/**
 * The user's journey for one L1/L2 pair and its current theme. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class LearningJourneyResponse implements Serializable {

	public static final long serialVersionUID = 1L;

	private String learningJourneyId;
	private LanguageCode l1;
	/**
	 * ThemesActivity stores this value as the selected L2 after a theme change.
	 */
	private LanguageCode l2;
	/**
	 * The label is the key stored as the selected theme and compared against each Theme's label;
	 * themeName is kept beside it.
	 */
	private String themeLabel;
	private String themeName;
	/**
	 * Primitive booleans read false when the JSON lacks them.
	 */
	private boolean hasNonPlacementTestHistory;
	private boolean isOnPlacementTest;
	/**
	 * Null when the JSON has no placement test status, so callers must check before use.
	 */
	private PlacementTestStatus placementTestStatus;

	/**
	 * Jackson needs this no-argument constructor to create the object before it sets the fields.
	 */
	public LearningJourneyResponse() {
	}

	public String getLearningJourneyId() {
		return learningJourneyId;
	}
	public void setLearningJourneyId(String learningJourneyId) {
		this.learningJourneyId = learningJourneyId;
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

	public String getThemeLabel() {
		return themeLabel;
	}
	public void setThemeLabel(String themeLabel) {
		this.themeLabel = themeLabel;
	}

	public String getThemeName() {
		return themeName;
	}
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	/**
	 * These accessor names make the JSON key hasNonPlacementTestHistory.
	 */
	public boolean getHasNonPlacementTestHistory() {
		return hasNonPlacementTestHistory;
	}
	public void setHasNonPlacementTestHistory(boolean hasNonPlacementTestHistory) {
		this.hasNonPlacementTestHistory = hasNonPlacementTestHistory;
	}

	/**
	 * These accessor names make the JSON key isOnPlacementTest.
	 */
	public boolean getIsOnPlacementTest() {
		return isOnPlacementTest;
	}
	public void setIsOnPlacementTest(boolean isOnPlacementTest) {
		this.isOnPlacementTest = isOnPlacementTest;
	}

	public PlacementTestStatus getPlacementTestStatus() {
		return placementTestStatus;
	}
	public void setPlacementTestStatus(PlacementTestStatus placementTestStatus) {
		this.placementTestStatus = placementTestStatus;
	}
}
