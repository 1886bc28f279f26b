package com.renlevik.learn.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;

/**
 * The application class. Sets up preferences and metrics before any activity, service or
 * receiver runs.
 */
public class GlobalApplication extends Application {

    private static final String LOGGER_TAG = "GlobalApplication";

    /**
     * False until onCreate has read the version name.
     */
    private static boolean betaVersion = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences first: metrics events read them.
        LearnPreferencesFactory.initializeWithSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this), this);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            betaVersion = versionName != null && versionName.toLowerCase().contains("beta");
        } catch (PackageManager.NameNotFoundException nfe) {
            Log.e(LOGGER_TAG, "Error looking up app version from PM", nfe);
        }

        Metrics.getInstance().InitializeWithApplication(this);
    }

    /**
     * True when the installed version name contains "beta", e.g. "1.2.0.beta".
     */
    public static boolean isBetaVersion() {
        return betaVersion;
    }
}
