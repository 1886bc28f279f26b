package com.renlevik.learn.app.onboarding;

import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;

/**
 * Decides where the user goes next: the first onboarding step not yet done, in the order Welcome
 * then Reminders, and the home screen once all are done.
 */
public class OnboardingController {

    private static final String LOGGER_TAG = "OnboardingController";

    private static final OnboardingController ourInstance = new OnboardingController();

    public static OnboardingController instance() {
        return ourInstance;
    }

    private OnboardingController() {}

    /**
     * Reads the onboarding state mask from preferences on every call, so a step marked done just
     * before is skipped.
     */
    public Class<?> determineNextActivity() {
        int onboardingStepMask = LearnPreferencesFactory.getOnboardingStateMask();
        if (!OnboardingState.WELCOME.isComplete(onboardingStepMask)) {
            return WelcomeActivity.class;
        }
        if (!OnboardingState.REMINDERS.isComplete(onboardingStepMask)) {
            return RemindersActivity.class;
        }
        return HomeActivity.class;
    }
}
