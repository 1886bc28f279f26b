/*
 * Runs the app under Robolectric after Host.backend() and Host.deviceSettings() set up the run,
 * and checks how the home screen gets and keeps the language catalog. A first start fetches the
 * catalog and the client-version check. A later start with the saved catalog logs Have Languages
 * and does not fetch. A different locale still loads the saved file, and a version string that URI
 * parsing refuses ends with response code -1.
 */
package com.renlevik.android.networking;

import android.content.Intent;

import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.learn.app.GlobalApplication;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.startup.SplashActivity;

import org.junit.Test;

import java.util.Locale;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.launcher.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceClientTest {
    /**
     * True when any HomeActivity log line equals the message exactly; the Got Languages and Have
     * Languages lines tell a fetch apart from a reuse.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HomeActivity"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    @Test
    public void homeSendsTheAppVersionSavesTheCatalogAndReusesItByVersion() {
        Host.backend();
        Host.deviceSettings();
        Host.launch(SplashActivity.class, 500);
        // Kept so that an identity comparison shows when the home screen has replaced the
        // version-check data with a new reply.
        ClientVersionCheckResponse before = LanguageSelectorAdapter.getClientVersionData();

        Host.show(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Both conditions are needed, because the log line alone does not show that the version
        // data has been replaced.
        assertTrue(Host.runUntil(() -> logged("Got Languages") && LanguageSelectorAdapter.getClientVersionData() != before, 10000));
        assertEquals("2024.1", LanguageSelectorAdapter.getLanguageCatalogVersion());
        assertEquals(4, LanguageSelectorAdapter.getLanguageCatalogSize());
        ClientVersionCheckResponse check = LanguageSelectorAdapter.getClientVersionData();
        assertEquals("2024.1", check.getLanguageVersion());
        assertFalse(check.getIsDeprecated());
        // the manifest's 1.2.0.beta went out: older than the stand-in's latest, and a beta
        assertTrue(check.getIsUpdateAvailable());
        assertTrue(GlobalApplication.isBetaVersion());
        assertTrue(LanguageSelectorAdapter.checkVersionUpdate(check));

        // Next start: the saved catalog's version goes out, and the stand-in sends no languages.
        LanguageSelectorAdapter.setLanguagesData(new LanguageListResponse());
        // Cleared so that the Got Languages check below sees only this start's log lines.
        ShadowLog.clear();
        Host.show(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertTrue(Host.runUntil(() -> logged("Have Languages"), 10000));
        // No fetch happened this time, yet the version and the four entries are still there, so
        // they came from the saved catalog.
        assertFalse(logged("Got Languages"));
        assertEquals("2024.1", LanguageSelectorAdapter.getLanguageCatalogVersion());
        assertEquals(4, LanguageSelectorAdapter.getLanguageCatalogSize());

        // A device locale without a three-letter language code still loads the saved catalog.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("xx", "US"));
            assertTrue(LanguageSelectorAdapter.loadLanguageCatalogFromFile(RuntimeEnvironment.getApplication()));
            assertEquals(4, LanguageSelectorAdapter.getLanguageCatalogSize());
        } finally {
            // Restored in finally because the default locale is shared by every test in the JVM.
            Locale.setDefault(locale);
        }

        // A version that the URL takes but URI parsing refuses gets no pinned connection, so it is not sent.
        APIResponse<?>[] reply = {null};
        // The callback stores the reply in a one-element array, because a lambda can capture only
        // effectively final locals.
        HttpServiceClient.loadLanguages("2024 1", response -> reply[0] = response);
        assertTrue(Host.runUntil(() -> reply[0] != null, 10000));
        assertEquals(-1, reply[0].getResponseCode());
    }
}
