/*
 * Holds process-wide static state: the current user, set after a profile fetch and cleared by
 * passing null, plus a screenshot flag. Sign-in status is read from the stored authentication
 * type, not from the current user.
 */
package com.renlevik.learn.app;

import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.User;
import com.renlevik.learn.service.learning.LearningJourneyResponse;

import java.util.Objects;

/**
 * Contains application level fields for user and global selectedL2, and journey parameter
 */
public class SayHiLearnApplicationContext {
    private static User currentUser;
    private static LanguageCode selectedL2;
    private static LearningJourneyResponse currentJourney;
    private static boolean takingScreenshots;

    /**
     * Set null for logged out user
     */
    public static void setCurrentUser(User user) {
        // The user id goes to Metrics only for a non-null user. Clearing with null makes no
        // Metrics call.
        currentUser = user;
        //TODO move somewhere else
        if (user != null) {
            Metrics.SetUserId(user.getUserId());
        }
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static boolean currentUserSignedIn() {
        // Returns true only when the stored authentication type is exactly the SMS name. A null
        // stored value gives false.
        return Objects.equals(LearnPreferencesFactory.getAuthenticationType(), AuthenticationType.SMS.toString());
    }

    public static boolean isTakingScreenshots() {
        return takingScreenshots;
    }

    public static void setIsTakingScreenshots(boolean takingScreenshotsVal) {
        takingScreenshots = takingScreenshotsVal;
    }
}
