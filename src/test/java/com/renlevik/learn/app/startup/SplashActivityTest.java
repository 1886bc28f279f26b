/*
 * Starts the app at SplashActivity as the launcher would, and checks where it goes next. start()
 * shows the splash, then waits up to 30 seconds for the next started activity and returns its
 * intent. The tests cover account creation on a first launch and its reuse on a second one,
 * passing an uncaught exception on to the earlier handler, mapping the device locale to a
 * LanguageCode, and the error screen when the backend is unreachable. Process-wide settings that a
 * test changes are set back in finally blocks.
 */
package com.renlevik.learn.app.startup;

import android.content.Intent;

import com.renlevik.learn.app.SayHiLearnApplicationContext;
import com.renlevik.learn.app.onboarding.WelcomeActivity;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.service.LanguageCode;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.account.GetUserResponse;
import com.renlevik.learn.service.account.GetUserRestRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        Host.deviceSettings();
    }

    /** Starts the app from its launcher activity and returns the intent of the activity it goes on to. */
    private static Intent start() {
        Host.show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        // A one-element array, because the lambda may assign to an element of an effectively final
        // local but not to the local itself.
        final Intent[] next = {null};
        // The condition stores the intent as it checks it, so the intent that made the check
        // succeed is the one returned.
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted()) != null, 30000));
        return next[0];
    }

    @Test
    public void firstLaunchCreatesAnAccountAndASecondStartReusesIt() {
        Host.backend();
        Intent first = start();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
        // Compare the second start below, which expects launchedFromSplash set to true.
        assertFalse(first.hasExtra("launchedFromSplash"));
        assertTrue(Host.show(first) instanceof WelcomeActivity);
        String token = LearnPreferencesFactory.getTokenId();
        assertNotNull(token);
        String userId = SayHiLearnApplicationContext.getCurrentUser().getUserId();
        // The user id held by the app must match the one the service returns for the saved token,
        // so the account exists on the service side.
        GetUserResponse onStandIn = LearningServiceRestClient.submitSyncRequest(new GetUserRestRequest(token, null));
        assertEquals(userId, onStandIn.getUser().getUserId());

        Intent second = start();
        assertEquals(WelcomeActivity.class.getName(), second.getComponent().getClassName());
        assertTrue(second.getBooleanExtra("launchedFromSplash", false));
        // The token and user id are the same as after the first start, so the second start reuses
        // the saved account instead of making another.
        assertEquals(token, LearnPreferencesFactory.getTokenId());
        assertEquals(userId, SayHiLearnApplicationContext.getCurrentUser().getUserId());
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheHandlerBeforeTheApps() {
        Host.backend();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before start(), so any handler the app sets up during start sees this one as
        // the default it replaces.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            start();
            RuntimeException crash = new RuntimeException("crash");
            // Calls the default handler as it stands after start(); the assertion needs the crash
            // passed on to the test's handler exactly once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theDeviceLocaleGivesTheDeviceLanguage() {
        Locale locale = Locale.getDefault();
        try {
            // Chinese is Mandarin here
            Locale.setDefault(Locale.TAIWAN);
            assertEquals(LanguageCode.MandarinTaiwan, LanguageCode.getDeviceLanguage());
            Locale.setDefault(Locale.CHINA);
            assertEquals(LanguageCode.MandarinChina, LanguageCode.getDeviceLanguage());
            // a language without a three-letter code falls back to English
            Locale.setDefault(new Locale("xx", "US"));
            assertEquals(LanguageCode.EnglishUnitedStates, LanguageCode.getDeviceLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aStartWithTheBackendUnreachableShowsTheErrorScreen() {
        Host.backend();
        Host.stopBackend();
        try {
            // a fresh process has no user loaded
            SayHiLearnApplicationContext.setCurrentUser(null);
            Intent next = start();
            assertEquals(ErrorStateActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(Host.show(next) instanceof ErrorStateActivity);
            // No token is saved when the account call cannot reach the backend.
            assertEquals(null, LearnPreferencesFactory.getTokenId());
        } finally {
            // Repeats the setup call even when an assertion fails, so the stopped backend is not
            // left for later tests.
            Host.backend();
        }
    }
}
