package com.renlevik.learn.app.onboarding;

/**
 * An activity that presents one onboarding step.
 */
public interface OnboardingActivity {

    /**
     * True once the user has finished or skipped this activity's step.
     */
    boolean stepIsComplete();
}
