/*
 * Static store for app settings kept in SharedPreferences: account ids, selected languages and
 * theme, the journey id, onboarding, launch and reminder state, and a device id.
 * initializeWithSharedPreferences must run first; it sets the preferences, resets the cached
 * editor and keeps a context that is used only to read the Android id. Getters read the
 * preferences field directly, and several write their default on the first read, so that value is
 * stored and not only returned. Each setter goes through the one shared editor and applies at
 * once.
 */
package com.renlevik.learn.app.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.renlevik.learn.service.LanguageCode;

import java.util.Objects;
import java.util.UUID;

public class LearnPreferencesFactory {
    private static final String LOGGER_TAG = "LearnPreferencesFactory";

    // KEYS

    public static final String DEVICE_UUID_KEY = "DEVICE_UUID";
    public static final String AUTHENTICATION_ID_KEY = "AUTHENTICATION_ID";
    public static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
    public static final String TOKEN_ID_KEY = "TOKEN_ID";
    public static final String CURRENT_SELECTED_L2 = "CURRENT_SELECTED_L2";
    public static final String CURRENT_SELECTED_L1 = "CURRENT_SELECTED_L1";
    public static final String CURRENT_SELECTED_THEME = "CURRENT_SELECTED_THEME";
    public static final String CURRENT_JOURNEY_ID = "CURRENT_JOURNEY";
    public static final String LAST_LAUNCH_TIME_MS = "LAST_LAUNCH_TIME_MS";
    /**
     * Stored as an int bit mask; this class only reads and writes it, and 0 is the starting value.
     */
    public static final String ONBOARDING_STATE_MASK = "ONBOARDING_STATE_MASK";
    public static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    public static final String REMINDERS_ON = "REMINDERS_ON";
    public static final String REMINDERS_TIME = "REMINDERS_TIME";


    // Defaults
    public static final String DefaultRemindersTime = "19:00";

    // PREFERENCE MANAGEMENT
    protected static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static Context context;

    /**
     * Creates nothing: before initialization it logs an error and returns null.
     */
    protected static synchronized SharedPreferences getInstance() {
        if (preferences == null) {
            Log.e(LOGGER_TAG, "Shared Preferences must be initialized before being accessed");
        }
        return preferences;
    }

    /**
     * A null value is logged as a warning but still stored; the context is kept only for
     * getDeviceId.
     */
    public static void initializeWithSharedPreferences(SharedPreferences sharedPreferences, Context context) {
        if (sharedPreferences == null) {
            Log.w(LOGGER_TAG, "SharedPreferencesFactory intialized with a null value!!!");
        }
        preferences = sharedPreferences;
        editor = null;
        LearnPreferencesFactory.context = context;
    }

    /**
     * One editor is created lazily and shared by all setters, and each setter applies its own put
     * at once. Initialization drops it, so it is bound to the preferences set last.
     */
    protected static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * The first call stores a device id: the Android id if the platform returns one, otherwise a
     * random UUID. On later calls, a non-null Android id that differs from the stored one replaces
     * it, while a null Android id keeps the stored value, which may be a generated UUID. The
     * result is read back from the preferences, which works because apply updates the in-memory
     * values at once. Here, initialization is judged by the context field.
     */
    public static String getDeviceId() {
        if (LearnPreferencesFactory.context != null) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!LearnPreferencesFactory.getInstance().contains(DEVICE_UUID_KEY)) {
                // Generate a new UUID if we could not determine an Android Id value
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                }
                LearnPreferencesFactory.getEditor().putString(DEVICE_UUID_KEY, deviceId);
                LearnPreferencesFactory.getEditor().apply();
            } else {
                if (deviceId != null &&
                        !Objects.equals(deviceId, LearnPreferencesFactory.preferences.getString(DEVICE_UUID_KEY, null))) {
                    // Android Device ID has changed for some reason, using updated value
                    LearnPreferencesFactory.getEditor().putString(DEVICE_UUID_KEY, deviceId);
                    LearnPreferencesFactory.getEditor().apply();
                }
            }
            return LearnPreferencesFactory.preferences.getString(DEVICE_UUID_KEY, null);
        } else {
            Log.e(LOGGER_TAG, "Attempting to retreive device ID before preferences have been initialized.");
            // Without a context no id can be read or stored, so this fixed marker string is
            // returned.
            return "<uninitialized>";
        }
    }

    /**
     * Plain getters like this return null when nothing is stored, and they read the field directly
     * instead of going through getInstance.
     */
    public static String getAuthenticationId() {
        return LearnPreferencesFactory.preferences.getString(AUTHENTICATION_ID_KEY, null);
    }

    public static void setAuthenticationId(String authenticationId) {
        LearnPreferencesFactory.getEditor().putString(AUTHENTICATION_ID_KEY, authenticationId);
        LearnPreferencesFactory.getEditor().apply();
    }

    public static String getTokenId() {
        return LearnPreferencesFactory.preferences.getString(TOKEN_ID_KEY, null);
    }

    public static void setTokenId(String tokenId) {
        LearnPreferencesFactory.getEditor().putString(TOKEN_ID_KEY, tokenId);
        LearnPreferencesFactory.getEditor().apply();
    }

    public static String getAuthenticationType() {
        return LearnPreferencesFactory.preferences.getString(AUTHENTICATION_TYPE, null);
    }

    public static void setAuthenticationType(String authenticationType) {
        LearnPreferencesFactory.getEditor().putString(AUTHENTICATION_TYPE, authenticationType);
        LearnPreferencesFactory.getEditor().apply();
    }

    /**
     * True only once a value has been written, even though getSelectedL2 returns a default without
     * one.
     */
    public static boolean getHasSelectedL2() {
        return LearnPreferencesFactory.preferences.contains(CURRENT_SELECTED_L2);
    }

    /**
     * Falls back to the Spanish (Mexico) code without storing it, then maps the string back to a
     * LanguageCode.
     */
    public static LanguageCode getSelectedL2() {
        String currentL2String = LearnPreferencesFactory.preferences.getString(
                CURRENT_SELECTED_L2,
                LanguageCode.SpanishMexico.getLanguageCode());
        return LanguageCode.forValue(currentL2String);
    }

    /**
     * languageCode must be non-null, since its code string is what gets stored.
     */
    public static void setSelectedL2(LanguageCode languageCode) {
        getEditor().putString(CURRENT_SELECTED_L2, languageCode.getLanguageCode());
        getEditor().apply();
    }

    public static String getSelectedThemeLabel() {
        return LearnPreferencesFactory.preferences.getString(CURRENT_SELECTED_THEME, null);
    }

    public static void setSelectedThemeLabel(String themeLabel){
        getEditor().putString(CURRENT_SELECTED_THEME, themeLabel);
        getEditor().apply();
    }

    public static void setCurrentJourneyId(String journeyId) {
        getEditor().putString(CURRENT_JOURNEY_ID, journeyId);
        getEditor().apply();
    }

    public static String getCurrentJourneyId() {
        return LearnPreferencesFactory.preferences.getString(CURRENT_JOURNEY_ID, null);
    }

    /**
     * The first read writes 0, so later contains checks on this key succeed.
     */
    public static int getOnboardingStateMask() {
        if (!LearnPreferencesFactory.getInstance().contains(ONBOARDING_STATE_MASK)) {
            LearnPreferencesFactory.setOnboardingStateMask(0);
        }
        return LearnPreferencesFactory.preferences.getInt(ONBOARDING_STATE_MASK, 0);
    }

    public static void setOnboardingStateMask(int mask) {
        LearnPreferencesFactory.getEditor().putInt(ONBOARDING_STATE_MASK, mask);
        LearnPreferencesFactory.getEditor().apply();
    }

    /**
     * With no stored value it stores true and returns it, so calls keep reporting a first launch
     * until setIsFirstLaunch(false) is called.
     */
    public static boolean isFirstLaunch() {
        if (!LearnPreferencesFactory.getInstance().contains(IS_FIRST_LAUNCH)) {
            LearnPreferencesFactory.setIsFirstLaunch(true);
        }
        return LearnPreferencesFactory.preferences.getBoolean(IS_FIRST_LAUNCH, false);
    }

    public static void setIsFirstLaunch(boolean isFirstLaunch) {
        LearnPreferencesFactory.getEditor().putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        LearnPreferencesFactory.getEditor().apply();
    }

    /**
     * A missing value means off: false is written and returned.
     */
    public static boolean isRemidersOn() {
        if (!LearnPreferencesFactory.getInstance().contains(REMINDERS_ON)) {
            LearnPreferencesFactory.setRemindersOn(false);
        }
        return LearnPreferencesFactory.preferences.getBoolean(REMINDERS_ON, false);
    }

    public static void setRemindersOn(boolean remindersOn) {
        getEditor().putBoolean(REMINDERS_ON, remindersOn);
        getEditor().apply();
    }

    /**
     * A missing value means the default time, which is written and returned.
     */
    public static String getRemindersTime() {
        if (!LearnPreferencesFactory.getInstance().contains(REMINDERS_TIME)) {
            LearnPreferencesFactory.setRemindersTime(LearnPreferencesFactory.DefaultRemindersTime);
        }
        return LearnPreferencesFactory.preferences.getString(REMINDERS_TIME, DefaultRemindersTime);
    }

    public static void setRemindersTime(String remindersTime) {
        getEditor().putString(REMINDERS_TIME, remindersTime);
        getEditor().apply();
    }

    /**
     * The first read records the current time, so it returns that time instead of 0; for example,
     * a call at 1,000,000 ms with nothing stored stores and returns 1,000,000.
     */
    public static long getLastLaunchTimeMS() {
        if (!LearnPreferencesFactory.getInstance().contains(LAST_LAUNCH_TIME_MS)) {
            LearnPreferencesFactory.setLastLaunchTimeMS(System.currentTimeMillis());
        }
        return LearnPreferencesFactory.preferences.getLong(LAST_LAUNCH_TIME_MS, 0);
    }

    public static void setLastLaunchTimeMS(long launchTimeMS) {
        getEditor().putLong(LAST_LAUNCH_TIME_MS, launchTimeMS);
        getEditor().apply();
    }

    /**
     * Defaults to the English (United States) code without storing it.
     */
    public static LanguageCode getSelectedL1() {
        String currentL1String = LearnPreferencesFactory.preferences.getString(
                CURRENT_SELECTED_L1,
                LanguageCode.EnglishUnitedStates.getLanguageCode());
        return LanguageCode.forValue(currentL1String);
    }

    public static void setSelectedL1(LanguageCode languageCode) {
        getEditor().putString(CURRENT_SELECTED_L1, languageCode.getLanguageCode());
        getEditor().apply();
    }

    /**
     * Works for any key, including keys this class does not define.
     */
    public static boolean isPreferenceValueSet(String key) {
        return LearnPreferencesFactory.preferences.contains(key);
    }
}
