/*
 * Wraps a single SharedPreferences instance in static getters and setters for the app's settings.
 * initializeWithSharedPreferences must run before any other call, because most methods read the
 * static field directly. Every setter writes through one lazily created shared Editor and then
 * calls apply. Per-language settings build their key from a prefix plus the language code. Three
 * of the boolean setters also send a Metrics event with the new switch state.
 */
package com.renlevik.android.sayhitranslate;

import android.content.SharedPreferences;
import android.util.Log;

import com.renlevik.android.adapters.LanguageSelectorAdapter;
import com.renlevik.android.utils.OnboardingState;
import com.renlevik.learn.metrics.Metrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SayHiPreferencesFactory {
    private static final String LOGGER_TAG = "SayHiPreferencesFactory";

    public static final String AUTO_PLAY_TTS_KEY = "automaticTTSPlayback";
    public static final String VAD_THRESHOLD_KEY = "vadThreshold";
    public static final String VOICE_GENGER_KEY_PREFIX = "useFemale-";
    public static final String VOICE_SPEED_KEY_PREFIX = "voiceSpeed-";
    public static final String PRIMARY_LANGUAGE_KEY = "primary-language";
    public static final String SECONDARY_LANGUAGE_KEY = "secondary-language";
    public static final String ONBOARDING_STATE = "onboardingState";
    public static final String VAD_KEY = "VAD";
    public static final String UUID_KEY = "UUID";
    public static final String RECORDING_SOUNDS_KEY = "recordingSounds";
    public static final int INPUT_TYPE_TYPE = 0;
    public static final int INPUT_TYPE_SPEAK = 1;
    public static final String INPUT_KEY_PREFIX = "input-";

    /**
     * These defaults are used only when no value is stored under the key, and the setters near the
     * end of the class can change them.
     */
    protected static String primaryLanguageCodeDefault = "eng-usa";
    protected static String secondaryLanguageCodeDefault = "jpn-jpn";

    protected static SharedPreferences preferences;
    protected static SharedPreferences.Editor editor;

    /**
     * When preferences has not been set, this only logs and then returns null, so the caller fails
     * on its next call.
     */
    protected static synchronized SharedPreferences getInstance() {
        if(preferences == null)
            Log.e(LOGGER_TAG, "Shared Preferences must be initialized before being accessed");

        return preferences;
    }

    public static void initializeWithSharedPreferences(SharedPreferences preferences) {
        if(preferences == null)
            Log.w(LOGGER_TAG, "SharedPreferencesFactory intialized with a null value!!!");

        SayHiPreferencesFactory.preferences = preferences;
    }

    /**
     * Created once from whatever preferences holds at that moment and reused afterwards, so
     * preferences must already be non-null here.
     */
    protected static SharedPreferences.Editor getEditor() {
        if(editor == null)
            editor = preferences.edit();

        return editor;
    }

    protected static void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    protected static void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * On first use, stores a random UUID string. apply updates the in-memory preferences right
     * away, so the getString below already sees the new value.
     */
    public static String getUUID() {
        if(!getInstance().contains(UUID_KEY)) {
            getEditor().putString(UUID_KEY, UUID.randomUUID().toString());
            getEditor().apply();
        }
        return preferences.getString(UUID_KEY, null);
    }

    public static boolean isVADEnabled() {
        return preferences.getBoolean(VAD_KEY, true);
    }

    public static void setVADEnabled(boolean isEnabled)
    {
        getEditor().putBoolean(VAD_KEY, isEnabled);
        getEditor().apply();

        HashMap<String, String> event = new HashMap<String, String>();
        event.put("switchState", Metrics.BooleanString(isEnabled));
        Metrics.LogEvent("Settings.detectEndOfSpeech", event);
    }

    public static boolean isRecordingSoundsEnabled() {
        return preferences.getBoolean(RECORDING_SOUNDS_KEY, true);
    }

    public static void setRecordingSoundsEnabled(boolean isEnabled)
    {
        getEditor().putBoolean(RECORDING_SOUNDS_KEY, isEnabled);
        getEditor().apply();

        HashMap<String, String> event = new HashMap<String, String>();
        event.put("switchState", Metrics.BooleanString(isEnabled));
        Metrics.LogEvent("Settings.beepOnInput", event);
    }

    public static boolean isAutomaticTTSPlaybackEnabled() {
        return preferences.getBoolean(AUTO_PLAY_TTS_KEY, true);
    }

    public static void setAutomaticTTSPlaybackEnabled(boolean isEnabled)
    {
        getEditor().putBoolean(AUTO_PLAY_TTS_KEY, isEnabled);
        getEditor().apply();

        HashMap<String, String> event = new HashMap<String, String>();
        event.put("switchState", Metrics.BooleanString(isEnabled));
        Metrics.LogEvent("Settings.autoPlayTTS", event);
    }

    public static float getVADThreshold() {
        return preferences.getFloat(VAD_THRESHOLD_KEY, .3f);
    }

    public static void setVADThreshold(float threshold) {
        getEditor().putFloat(VAD_THRESHOLD_KEY, threshold);
        getEditor().apply();
    }

    /**
     * The key joins the prefix and the code, for example "useFemale-eng-usa". A language with no
     * stored value defaults to a female voice.
     */
    public static boolean getUseFemaleVoiceForLanguageCode(String languageCode) {
        return preferences.getBoolean(VOICE_GENGER_KEY_PREFIX + languageCode, true);
    }

    public static void setUseFemaleVoiceForLanguageCode(String languageCode, boolean bUseFemale) {
        getEditor().putBoolean(VOICE_GENGER_KEY_PREFIX + languageCode, bUseFemale);
        getEditor().apply();
    }

    /**
     * The key adds the gender, for example "jpn-jpn" with isFemale true gives
     * "voiceSpeed-jpn-jpn-female". The default speed is 1.
     */
    public static float getSpeedForLanguageCodeVoice(String languageCode, boolean isFemale) {
        String genderIdentifier = isFemale ? "female" : "male";
        String key = VOICE_SPEED_KEY_PREFIX + languageCode + "-" + genderIdentifier;
        return preferences.getFloat(key, 1);
    }

    public static void setSpeedForLanguageCodeVoice(String languageCode, boolean isFemale, float speed) {
        String genderIdentifier = isFemale ? "female" : "male";
        String key = VOICE_SPEED_KEY_PREFIX + languageCode + "-" + genderIdentifier;
        getEditor().putFloat(key, speed);
        getEditor().apply();
    }

    /**
     * The device locale is looked up only when no primary language is stored. A catalog match
     * replaces the default, and if nothing matches, primaryLanguageCodeDefault is used.
     */
    public static String getPrimaryLanguageCode() {
        String currentDefault = primaryLanguageCodeDefault;
        if(!preferences.contains(PRIMARY_LANGUAGE_KEY))
        {
            LanguageSelectorAdapter.LanguageCatalogEntry bestGuess = LanguageSelectorAdapter.findInCatalogByLocaleBestGuess(Locale.getDefault());

            if(bestGuess != null)
                currentDefault = bestGuess.getIdentifier();
        }

        return preferences.getString(PRIMARY_LANGUAGE_KEY, currentDefault);
    }

    public static void setPrimaryLanguageCode(String code) {
        getEditor().putString(PRIMARY_LANGUAGE_KEY, code);
        getEditor().apply();
    }

    /**
     * Unlike the primary language, there is no locale guess here; the default is returned whenever
     * no value is stored.
     */
    public static String getSecondaryLanguageCode() {
        return preferences.getString(SECONDARY_LANGUAGE_KEY, secondaryLanguageCodeDefault);
    }

    public static void setSecondaryLanguageCode(String code) {
        getEditor().putString(SECONDARY_LANGUAGE_KEY, code);
        getEditor().apply();
    }

    public static void setPrimaryLanguageCodeDefault(String code) {
        primaryLanguageCodeDefault = code;
    }

    public static void setSecondaryLanguageCodeDefault(String code) {
        secondaryLanguageCodeDefault = code;
    }

    /**
     * Returns the Begin state when nothing is stored; the stored string is turned back into a
     * state by OnboardingState.fromString.
     */
    public static OnboardingState getCurrentOnboardingState() {
        return OnboardingState.fromString(preferences.getString(ONBOARDING_STATE, OnboardingState.Begin.toString()));
    }

    public static void setCurrentOnboardingState(OnboardingState onboardingState) {
        getEditor().putString(ONBOARDING_STATE, onboardingState.toString());
        getEditor().apply();
    }

    /**
     * Defaults to INPUT_TYPE_SPEAK (1). The setter stores any int without checking that it is one
     * of the two constants.
     */
    public static int getPreferredInputForLanguageCode(String languageCode) {
        return preferences.getInt(INPUT_KEY_PREFIX + languageCode, INPUT_TYPE_SPEAK);
    }

    public static void setPreferredInputForLanguageCode(String languageCode, int typeSpeak) {
        getEditor().putInt(INPUT_KEY_PREFIX + languageCode, typeSpeak);
        getEditor().apply();
    }

}
