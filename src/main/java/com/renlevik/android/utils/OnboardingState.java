/*
 * Maps each onboarding step to a short lowercase text key and back, so a step can be saved as a
 * string and read again later.
 */
package com.renlevik.android.utils;

public enum OnboardingState {
    Begin("begin"),
    Microphone("mic"),
    Notifications("notifications"),
    Complete("complete");

    private String _state;
    OnboardingState(String state) {
        this._state = state;
    }

    public String toString() {
        return this._state;
    }

    /**
     * Matching ignores case, so "MIC" gives Microphone; a null or unknown key throws
     * IllegalArgumentException.
     */
    public static OnboardingState fromString(String state) {
        for(OnboardingState os : OnboardingState.values()) {
            if (os.toString().equalsIgnoreCase(state)) {
                return os;
            }
        }

        throw new IllegalArgumentException(String.format("OnboardingState %s is not a valid enum value",state));
    }
}
