package com.renlevik.learn.app.onboarding;

/**
 * The onboarding steps. Each step owns one bit of LearnPreferencesFactory's onboarding state mask,
 * which is set once the step is done.
 */
public enum OnboardingState {
    WELCOME(1),
    REMINDERS(1 << 1);

    /**
     * Stored in preferences, so a step's bit must not change.
     */
    private final int maskValue;

    OnboardingState(int maskValue) {
        this.maskValue = maskValue;
    }

    public int getMaskValue() {
        return maskValue;
    }

    /**
     * True when this step's bit is set in the mask; other bits are ignored.
     */
    public boolean isComplete(int mask) {
        return (mask & maskValue) != 0;
    }
}
