/*
 * Creates and updates accounts through the learning service. createNoAuthAccount chooses the
 * user's L1 and L2 and saves them, along with the auth type, in preferences. It then submits a
 * create-account request and returns a latch that the request's handler counts down once the
 * request ends, so a caller can wait for it. On SUCCESS the handler saves the new token.
 * updateUser sends a profile update without waiting, logs the result and shows an error notice on
 * request failure.
 */
package com.renlevik.learn.app.account;

import android.content.Context;
import android.util.Log;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.AuthenticationType;
import com.renlevik.learn.service.account.ClientType;
import com.renlevik.learn.service.account.CreateAccountResponse;
import com.renlevik.learn.service.account.CreateAccountRestRequest;
import com.renlevik.learn.service.account.Device;
import com.renlevik.learn.service.account.UpdateUserResponse;
import com.renlevik.learn.service.account.UpdateUserRestRequest;
import com.renlevik.learn.service.account.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A Helper to manage common tasks related to the user's account
 *
 */
public class AccountHelper {
    private static final String LOGGER_TAG = "AccountHelper";

    /**
     * Create a no-authenticated user account
     */
    public static CountDownLatch createNoAuthAccount() {
        Log.i(LOGGER_TAG, "Creating No Auth Account");

        // Default the user's L1 to their device's language if the L1 is supported. Otherwise try
        // EN-US
        LanguageCode l1 = LanguageCode.getDeviceLanguage();
        // An empty list means no L2 is offered for the device language, so EN-US replaces it as
        // L1; that replacement is not checked against its own list.
        List<LanguageCode> l2ForDeviceL1 = LanguageHelper.getSupportedLanguagesForL1(l1);
        LanguageCode l2;
        if (l2ForDeviceL1.size() == 0) {
            Log.i(LOGGER_TAG, String.format("No available L2s for L1 %s", l1.getLanguageCode()));
            l1 = LanguageCode.EnglishUnitedStates;
        }
        // The L1 is saved and applied here, before the supported L2 list is read below.
        LearnPreferencesFactory.setSelectedL1(l1);
        LanguageHelper.changeL1(l1);

        // Count of 1: onSuccess and onError each count down once, so await() returns after the
        // request ends, whether it succeeded or not.
        final CountDownLatch latch = new CountDownLatch(1);
        // Spanish (Mexico) is the fallback when the supported L2 list is null or empty; otherwise
        // the list's first entry is used.
        l2 = LanguageCode.SpanishMexico;
        // Default the user's L2 to avoid first time app experience of switching L2
        if (LanguageHelper.getSupportedL2s() != null && LanguageHelper.getSupportedL2s().size() > 0) {
            l2 = LanguageHelper.getSupportedL2s().get(0);
        }
        // Prepare the device
        Device device = new Device()
                .withDeviceId(LearnPreferencesFactory.getDeviceId())
                .withDeviceLanguage(LanguageCode.getDeviceLanguage())
                .withClientType(ClientType.CLIENT_ANDROID_SAYHI_LEARN);
        // Explicitly set AuthenticationType to NO_AUTH
        LearnPreferencesFactory.setAuthenticationType(AuthenticationType.NO_AUTH.toString());

        // Explicitly set user's selected L2 (see above)
        LearnPreferencesFactory.setSelectedL2(l2);

        Log.i(LOGGER_TAG, "Initial L1: " + l1);
        Log.i(LOGGER_TAG, "Initial L2: " + l2);

        // The anonymous handler can only capture effectively final locals, and l1 may have been
        // reassigned above.
        final LanguageCode l1Final = l1;
        final LanguageCode l2Final = l2;
        LearningServiceRestClient.submitRequest(new CreateAccountRestRequest(device, l2Final, l1Final, new LearningServiceRestResponseHandler<CreateAccountResponse>() {
            @Override
            public void onSuccess(CreateAccountResponse response) {
                // Only SUCCESS stores a token. Any other code is only logged, leaving the
                // previously stored token untouched.
                switch (response.getResponseCode()) {
                    case SUCCESS:
                        Log.i(LOGGER_TAG, "Created no auth account");
                        LearnPreferencesFactory.setTokenId(response.getTokenId());
                        break;

                    default:
                        Log.e(LOGGER_TAG, "Failure creating a no-auth account for user. Response Code: " + response.getResponseCode());
                        break;
                }

                // Release latch as seperate Service request has run to completion.
                latch.countDown();
            }

            @Override
            public void onError(int errorCode) {
                // A transport error stores nothing but still releases the latch, so waiting
                // callers are never left blocked.
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to create account");
                latch.countDown();
            }
        }));

        Log.i(LOGGER_TAG, "Submitted create account request");
        // The latch is returned before the response arrives, and reaching zero does not
        // distinguish success from failure; callers must inspect the stored token.
        return latch;
    }

    /**
     * Fire-and-forget: nothing is returned, and the caller supplies the token rather than it being
     * read from preferences.
     */
    public static void updateUser(final com.renlevik.learn.service.account.User user, final String tokenId, final Context context) {
        Metrics.LogEvent("Profile.Updating User Profile");
        LearningServiceRestClient.submitRequest(new UpdateUserRestRequest(user, tokenId, new LearningServiceRestResponseHandler<UpdateUserResponse>() {
                @Override
                public void onSuccess(UpdateUserResponse response) {
                    // Response codes are only logged, and codes other than INVALID_TOKEN and
                    // SUCCESS are ignored, so no notice appears for a rejected update.
                    switch (response.getResponseCode()) {
                        case INVALID_TOKEN:
                            Log.d(LOGGER_TAG, "Invalid token for updateUser");
                            break;
                        case SUCCESS:
                            Log.d(LOGGER_TAG, "Successfully updated user");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onError(int errorCode) {
                    Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to update user. " +
                            "User=" + user.getUserId());
                    // The context may be null.
                    if (context != null) {
                        ErrorNotice.showNotice(context.getString(R.string.service_error_submitting_update_user));
                    }
                }
            })
        );
    }
}
