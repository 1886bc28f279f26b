/*
 * Loads the startup user on a background thread and then signals the caller. doInBackground reads
 * the stored token and, if it is empty, creates a no-auth account first. It then fetches the user,
 * caches it in the application context and settles the L1 language. Each network step becomes a
 * blocking call by waiting on a CountDownLatch for up to 10 seconds, so the two waits can hold the
 * worker for about 20 seconds. The callback then fires once, from a finally block on the worker
 * thread.
 */
package com.renlevik.learn.app.startup;

import android.os.AsyncTask;
import android.util.Log;

import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.account.AccountHelper;
import com.renlevik.learn.app.account.LanguageHelper;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;
import com.renlevik.learn.service.account.User;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StartupBootstrapTask extends AsyncTask<Void, Void, Void> {
    private static final String LOGGER_TAG = StartupBootstrapTask.class.getSimpleName();
    /**
     * Invoked from the worker thread, which is why SplashActivity's implementation posts its
     * navigation to the UI thread.
     */
    private SplashActivity.BootCallback callback;

    public StartupBootstrapTask(SplashActivity.BootCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            //See if we have a token ID. If not, then create a new account
            String tokenId = LearnPreferencesFactory.getTokenId();

            // createAccount returns nothing, so the new token is read back from preferences. If
            // creation failed or timed out, the token may still be empty, and getUser runs with it
            // anyway.
            if (!StringUtils.isNotEmpty(tokenId)) {
                createAccount();
                tokenId = LearnPreferencesFactory.getTokenId();
            }

            // Null after an error, a timeout or a response without a user; the else branch only
            // logs and leaves no current user.
            User user = getUser(tokenId);

            if (user != null) {
                //Cache user
                SayHiLearnApplicationContext.setCurrentUser(user);

                //Load languages
                loadLanguages(user, tokenId);
            } else {
                Log.e(LOGGER_TAG, "A user account could not be found for the token: " + tokenId);
            }
        } catch (Exception ex) {
            Log.e(LOGGER_TAG, "Exception during startup data loading.", ex);
        } finally {
            // Runs after success, a null user or an exception alike, so the caller gets one
            // completion signal before onPostExecute.
            this.callback.completed();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Void result) {
    }

    /**
     * Waits up to 10 seconds on the latch from AccountHelper; execution continues the same way
     * after a timeout as after completion.
     */
    private void createAccount() {
        final CountDownLatch latch = AccountHelper.createNoAuthAccount();

        try {
            // Block the thread until the request comes back or the timeout limit is reached
            latch.await(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Log.e(LOGGER_TAG, "Latch timed out for createNoAuthAccount");
        }
    }

    private User getUser(final String tokenId) {
        // Hands the user from the response callback to this thread; if onSuccess does not run in
        // time, the lookup below returns null.
        final HashMap map = new HashMap();
        final CountDownLatch latch = new CountDownLatch(1);

        //Request user data from service
        LearningServiceRestClient.submitRequest(new GetUserRestRequest(tokenId, new LearningServiceRestResponseHandler<GetUserResponse>() {

            @Override
            public void onSuccess(GetUserResponse responseObject) {
                Log.d(LOGGER_TAG, "Got user response: " + responseObject.getUser());
                map.put(tokenId, responseObject.getUser());
                latch.countDown();
            }

            @Override
            public void onError(int statusCode) {
                Log.e(LOGGER_TAG, "Got an error (" + statusCode + ") while attempting to get user account");
                latch.countDown();
            }
        }));

        Log.i(LOGGER_TAG, "Submitted get account request");

        try {
            // Block the thread until the request comes back or the timeout limit is reached
            latch.await(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Log.e(LOGGER_TAG, "Latch timed out for getUser and getLanguages");
        }

        //Return user object
        return (User) map.get(tokenId);
    }

    /**
     * Makes sure preferences hold a selected L1, copies it onto a user that has no language and
     * saves that user, then applies it with changeL1. Example: on a first run where the device
     * language has no supported L2s, EnglishUnitedStates is stored, and a user with a null
     * language gets that L1 plus the actual device language.
     */
    private void loadLanguages(final User user, final String tokenId) {
        final CountDownLatch updateUserLatch = new CountDownLatch(1);

        // Set L1 language if not set already
        if (!LearnPreferencesFactory.isPreferenceValueSet(LearnPreferencesFactory.CURRENT_SELECTED_L1)) {
            Log.i(LOGGER_TAG, "User L1 not set in preferences. Setting now.");
            LanguageCode deviceLanguageCode = LanguageCode.getDeviceLanguage();

            //If L2 is not supported for this language, use EN-US
            if (LanguageHelper.getSupportedLanguagesForL1(deviceLanguageCode).size() == 0) {
                Log.i(LOGGER_TAG, String.format("No available L2s for L1 %s", deviceLanguageCode.getLanguageCode()));
                deviceLanguageCode = LanguageCode.EnglishUnitedStates;
            }

            LearnPreferencesFactory.setSelectedL1(deviceLanguageCode);
        }

        final LanguageCode userL1 = LearnPreferencesFactory.getSelectedL1();

        //If user's language is not set, then set to L1, set device language and save
        if (user.getLanguage() == null) {
            Log.i(LOGGER_TAG, "User Language not set. Updating now.");
            user.setLanguage(userL1);
            user.setDeviceLanguage(LanguageCode.getDeviceLanguage());
            AccountHelper.updateUser(user, tokenId, null);
        }

        //Load user's L1
        LanguageHelper.changeL1(userL1);
    }
}
