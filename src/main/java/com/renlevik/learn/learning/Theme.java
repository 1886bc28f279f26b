/*
 * Describes a learning theme read from JSON (id, display name, label, disabled flag) and maps a
 * theme label to presentation choices. Both static helpers match the label without regard to case.
 * shouldFlipThemeIconForRTL decides whether the icon is mirrored in right-to-left layouts, and
 * getResourceIdForTheme picks the icon drawable. Labels outside the fifteen known ones get no
 * mirroring and the default icon.
 */
package com.renlevik.learn.learning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.renlevik.learn.R;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Theme implements Serializable {
    /**
     * All label values are lowercase, which the switch below relies on because it lowercases its
     * input before matching; only three of them are public.
     */
    public static final String PLACEMENT_TEST_THEME_LABEL = "placement-test";
    public static final String BASICS_1_THEME_LABEL = "basics-1";
    private static final String BASICS_2_THEME_LABEL = "basics-2";
    private static final String BASICS_3_THEME_LABEL = "basics-3";
    public static final String PHRASEBOOK_THEME_LABEL = "phrasebook";
    private static final String ACTIVITIES_THEME_LABEL = "activities";
    private static final String TRAVEL_THEME_LABEL = "travel";
    private static final String WORK_THEME_LABEL = "work";
    private static final String SCHOOL_THEME_LABEL = "school";
    private static final String PEOPLE_THEME_LABEL = "people";
    private static final String NAVIGATION_THEME_LABEL = "navigation";
    private static final String ROMANCE_THEME_LABEL = "romance";
    private static final String NUMBERS_THEME_LABEL = "numbers";
    private static final String SHOPPING_THEME_LABEL = "shopping";
    private static final String RESTAURANT_THEME_LABEL = "restaurant";

    private String themeId;

    private String name;

    /**
     * Passed to the static helpers, which throw NullPointerException when given null.
     */
    private String label;

    private boolean disabled;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String id) {
        this.themeId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    // Whether the theme icon should be mirrored in RTL layouts, decided per theme label
    public static boolean shouldFlipThemeIconForRTL(String label) {
        // Explicitly handle each theme label. Throws NPE if called with null.
        switch (label.toLowerCase()) {
            // Only placement-test and phrasebook return true; every other known label and the
            // default return false. For example, "Phrasebook" lowercases to a match and flips,
            // while "Travel" does not.
            case Theme.PLACEMENT_TEST_THEME_LABEL:
                return true;
            case Theme.BASICS_1_THEME_LABEL:
                return false;
            case Theme.BASICS_2_THEME_LABEL:
                return false;
            case Theme.BASICS_3_THEME_LABEL:
                return false;
            case Theme.PHRASEBOOK_THEME_LABEL:
                return true;
            case Theme.ACTIVITIES_THEME_LABEL:
                return false;
            case Theme.TRAVEL_THEME_LABEL:
                return false;
            case Theme.WORK_THEME_LABEL:
                return false;
            case Theme.SCHOOL_THEME_LABEL:
                return false;
            case Theme.PEOPLE_THEME_LABEL:
                return false;
            case Theme.NAVIGATION_THEME_LABEL:
                return false;
            case Theme.ROMANCE_THEME_LABEL:
                return false;
            case Theme.NUMBERS_THEME_LABEL:
                return false;
            case Theme.SHOPPING_THEME_LABEL:
                return false;
            case Theme.RESTAURANT_THEME_LABEL:
                return false;
            default:
                return false;
        }
    }

    /**
     * Tests the labels in order with equalsIgnoreCase and returns the drawable for the first
     * match, else ic_themes_default. Some drawables are named differently from their label: school
     * gives ic_themes_education, restaurant gives ic_themes_dining and phrasebook gives
     * ic_themes_phrase_book. A null label throws on the first comparison.
     */
    public static int getResourceIdForTheme(String label) {
        return label.equalsIgnoreCase(PLACEMENT_TEST_THEME_LABEL) ? R.drawable.ic_themes_placement_test
                : label.equalsIgnoreCase(BASICS_1_THEME_LABEL) ? R.drawable.ic_themes_basics_1
                : label.equalsIgnoreCase(BASICS_2_THEME_LABEL) ? R.drawable.ic_themes_basics_2
                : label.equalsIgnoreCase(BASICS_3_THEME_LABEL) ? R.drawable.ic_themes_basics_3
                : label.equalsIgnoreCase(PHRASEBOOK_THEME_LABEL) ? R.drawable.ic_themes_phrase_book
                : label.equalsIgnoreCase(ACTIVITIES_THEME_LABEL) ? R.drawable.ic_themes_activities
                : label.equalsIgnoreCase(TRAVEL_THEME_LABEL) ? R.drawable.ic_themes_travel
                : label.equalsIgnoreCase(WORK_THEME_LABEL) ? R.drawable.ic_themes_work
                : label.equalsIgnoreCase(SCHOOL_THEME_LABEL) ? R.drawable.ic_themes_education
                : label.equalsIgnoreCase(PEOPLE_THEME_LABEL) ? R.drawable.ic_themes_people
                : label.equalsIgnoreCase(NAVIGATION_THEME_LABEL) ? R.drawable.ic_themes_navigation
                : label.equalsIgnoreCase(ROMANCE_THEME_LABEL) ? R.drawable.ic_themes_romance
                : label.equalsIgnoreCase(NUMBERS_THEME_LABEL) ? R.drawable.ic_themes_numbers
                : label.equalsIgnoreCase(SHOPPING_THEME_LABEL) ? R.drawable.ic_themes_shopping
                : label.equalsIgnoreCase(RESTAURANT_THEME_LABEL) ? R.drawable.ic_themes_dining
                : R.drawable.ic_themes_default;
    }
}
