/*
 * Keeps one process-wide language catalog in static fields, built from a LanguageListResponse,
 * along with the client version-check flags. setLanguagesData is the single entry point that
 * rebuilds the catalog: it picks the catalog language that best matches the device locale, uses
 * that language's strings to localize every entry's name, and sorts the result. The response comes
 * either from a caller or from loadLanguageCatalogFromFile, and saveLanguageCatalogToFile writes
 * the same raw response back to a private file so a later launch can restore it. The static
 * lookups, the version checks and the instance-side item count and TTS sample all read this shared
 * state. Only the timestamp accessors are synchronized.
 */
package com.renlevik.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.crashreporting.SayHiCrash;
import com.renlevik.android.dataobjects.ClientLanguage;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.android.networking.ClientDeviceData;
import com.renlevik.android.networking.TTSRequestFactory;
import com.renlevik.android.sayhitranslate.SayHiPreferencesFactory;
import com.renlevik.learn.metrics.Metrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguageSelectorAdapter {

    private static final String LOGGER_TAG = "LangSelectorAdapter";

    /**
     * Raw response behind the catalog. It is kept so saveLanguageCatalogToFile can serialize
     * exactly what was loaded, and it is reset to null when building the catalog hits a
     * NullPointerException.
     */
    private static LanguageListResponse languageListResponseObj;
    /**
     * Stays null until setLanguagesData first runs, then always holds a list (possibly empty)
     * sorted by localized name.
     */
    private static List<LanguageCatalogEntry> languageCatalog;
    /**
     * Version string of the loaded response, compared by checkLanguageCatalogVersion to decide
     * whether a newly supplied catalog differs.
     */
    private static String languageCatalogVersion;
    private static ClientVersionCheckResponse clientVersionCheckResponse;
    /**
     * Cached from the last setClientVersionData call; before any call it is false, while
     * localUsagePermitted starts true.
     */
    private static boolean localUpgradeNeeded;
    private static boolean localUsagePermitted = true;

    /* Locale of the device, refreshed whenever the language data is loaded
    */
    private static Locale currentLocale = Locale.getDefault();
    /* used to load and save language catalog data to a private file
    */
    private static final String SAVED_LANGUAGE_CATALOG_FILENAME = "languages.json";


    protected boolean primaryLanguageSelected;
    int selectedIndex = -1;

    public boolean isPrimaryLanguageSelected() { return primaryLanguageSelected;}

    protected Context applicationContext;
    public Context getApplicationContext() { return applicationContext; }
    public void setApplicationContext(Context applicationContext) { this.applicationContext = applicationContext;}


    public static LanguageListResponse getLanguageListResponseObj() { return languageListResponseObj; }
    /**
     * Returns -1 while no catalog has ever been built, so callers can tell "not loaded" apart from
     * an empty catalog (0).
     */
    public static int getLanguageCatalogSize() { if (languageCatalog==null) return -1; return languageCatalog.size(); }
    public static String getLanguageCatalogVersion() { return languageCatalogVersion; }
    /**
     * Linear scan comparing identifiers exactly and case-sensitively. It returns null both when
     * nothing matches and when the catalog is not loaded; any exception during the scan is
     * reported and also yields null.
     */
    public static LanguageCatalogEntry findInCatalog(String nameIdentifier){
        try {
            if (languageCatalog != null) {
                for (LanguageCatalogEntry l : languageCatalog) {
                    if (l.getIdentifier().equals(nameIdentifier)) {
                        return l;
                    }
                }
            }
            Log.d(LOGGER_TAG, "identifier: " + nameIdentifier + " not found");
        } catch(Exception e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Exception occurred during language lookup: " + e.toString());
            SayHiCrash.report(e);
        }
        return null;
    }

    // returns the catalog entry matching both the language and the country of the
    // default locale; otherwise returns the last entry matching only the language
    public static LanguageCatalogEntry findInCatalogByLocaleBestGuess(Locale languageLocale){
        // Both codes come from the default locale and are lowercased. The language is the
        // three-letter ISO code and the country is the code returned by getCountry, which may be
        // shorter than the catalog's country part, hence the startsWith tests below.
        String languageIso639do2d = Locale.getDefault().getISO3Language().toLowerCase();
        String languageIso3166do2d = Locale.getDefault().getCountry().toLowerCase();

        String setIso639do2d;
        String setIso3166do2d;
        LanguageCatalogEntry firstMatch = null;

        if (languageCatalog != null) {
            for (LanguageCatalogEntry l : languageCatalog) {
                // Identifiers are expected in "language-country" form. For example, "eng-usa"
                // gives "eng" and "usa".
                String[] langCountrySet = l.getIdentifier().split("-");
                setIso639do2d = langCountrySet[0];
                setIso3166do2d = langCountrySet[1];

                // match to ISO639 part
                if (setIso639do2d.startsWith(languageIso639do2d)) {
                    // With a default locale of en_US, "usa".startsWith("us") holds, so "eng-usa"
                    // returns at once, while "eng-gbr" only becomes the fallback.
                    if (setIso3166do2d.startsWith(languageIso3166do2d)) {
                        // exact match
                        return l;
                    } else {
                        // same language, different country
                        firstMatch = l;
                    }
                }
            }
        }
        // Null when the catalog is not loaded or no identifier shares the device language.
        return firstMatch;
    }

    /**
     * Returns true only when the supplied response's version equals the loaded one. A null
     * response or a null supplied version throws inside the try and yields false.
     */
    public static boolean checkLanguageCatalogVersion(LanguageListResponse res) {
        try {
            String resVersion = res.getVersion();
            Log.d(LOGGER_TAG, "Checking local catalog version: " + languageCatalogVersion + " against provided: " + resVersion);
            return resVersion.equals(languageCatalogVersion);
        } catch(NullPointerException e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "NPE during language catalog version check: " + e.toString());
            SayHiCrash.report(e);
        }
        return false;
    }

    /**
     * Returns true when the supplied response carries the same update-available and deprecated
     * flags as those cached by setClientVersionData, meaning nothing has changed; a null response
     * yields false.
     */
    public static boolean checkVersionUpdate(ClientVersionCheckResponse res) {
        try {
            boolean resLocalUpgradeNeeded = res.getIsUpdateAvailable();
            boolean resLocalUsagePermitted = !res.getIsDeprecated();

            Log.d(LOGGER_TAG, "Checking local upgrade needed: " + localUpgradeNeeded + " against provided: " + resLocalUpgradeNeeded);
            Log.d(LOGGER_TAG, "Checking local usage permitted: " + localUsagePermitted + " against provided: " + resLocalUsagePermitted);

            // Before any setClientVersionData call, a response with no update and no deprecation
            // matches the defaults and gives true.
            return ((localUpgradeNeeded==resLocalUpgradeNeeded) && (localUsagePermitted==resLocalUsagePermitted));
        } catch(NullPointerException e) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "NPE during language catalog version check: " + e.toString());
            SayHiCrash.report(e);
        }
        return false;
    }

    /**
     * Restores the catalog saved by saveLanguageCatalogToFile. It returns true only when the file
     * parses and yields a non-empty catalog. A missing file, empty content or invalid JSON all
     * give false, and only I/O errors are reported.
     */
    public static boolean loadLanguageCatalogFromFile(Context context) {
        StringBuffer fileContent = new StringBuffer();
        try (FileInputStream fis = context.openFileInput(SAVED_LANGUAGE_CATALOG_FILENAME);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, Charset.forName("utf8")))) {
            String line;
            // Lines are concatenated without separators, which is harmless for JSON because line
            // breaks there are only whitespace.
            while ((line = reader.readLine()) != null) {
                fileContent.append(line);
            }
            if (fileContent.length()>0) {
                // there is content in the file
                LanguageListResponse catalogFromFile = (new ObjectMapper()).readValue(fileContent.toString(), LanguageListResponse.class);
                setLanguagesData(catalogFromFile);
                // setLanguagesData has already replaced the shared state by now, so even a false
                // return leaves the file's contents (or an empty catalog) loaded.
                if ((languageCatalog!=null) && (!languageCatalog.isEmpty()) && (languageListResponseObj!=null)) {
                    return true;
                }
            }
        } catch( JsonParseException | JsonMappingException e) {
            // A corrupt or incompatible file is logged at info level only and is not reported as a
            // crash.
            Log.i(LOGGER_TAG, "Error parsing json to a LanguageListResponse object");
        }
        catch(FileNotFoundException e) {
            // no saved catalog yet
            return false;
        }
        catch (IOException err) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Error reading language support data from file: \n" + err.toString());
            SayHiCrash.report(err);
        }
        return false;
    }

    /**
     * Serializes the raw response with Jackson into the private file, overwriting any earlier
     * copy. Call it after setLanguagesData so the file matches the in-memory catalog. It returns
     * true on success and reports each kind of failure before returning false.
     */
    public static boolean saveLanguageCatalogToFile(Context context) {
        try (FileOutputStream fos = context.openFileOutput(SAVED_LANGUAGE_CATALOG_FILENAME, Context.MODE_PRIVATE);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("utf8")))) {
            // The whole response object is saved rather than the built entries, so loading it back
            // re-runs the locale matching for whatever locale the device has then.
            String fileContent = (new ObjectMapper()).writeValueAsString(languageListResponseObj);
            writer.write(fileContent);
            writer.close();
            fos.close();
            return true;

        } catch(FileNotFoundException err) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Unable to find private file: " + SAVED_LANGUAGE_CATALOG_FILENAME);
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, err.toString());
            SayHiCrash.report(err);

        } catch (IOException err) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "Error writing to private file: " + SAVED_LANGUAGE_CATALOG_FILENAME);
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, err.toString());
            SayHiCrash.report(err);

        } catch (NullPointerException err) {
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "NPE while writing to private file: " + SAVED_LANGUAGE_CATALOG_FILENAME);
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, err.toString());
            SayHiCrash.report(err);

        }

        return false;
    }

    public static ClientVersionCheckResponse getClientVersionData() { return clientVersionCheckResponse; }
    /**
     * The argument must not be null; a null value throws here because nothing catches it.
     */
    public static void setClientVersionData(ClientVersionCheckResponse clientVersionCheckResponseParam) {
        clientVersionCheckResponse = clientVersionCheckResponseParam;
        // make compatibility checks easy and stick to local variables
        localUpgradeNeeded = clientVersionCheckResponse.getIsUpdateAvailable();
        // These cached flags are the baseline later compared by checkVersionUpdate. The client IP
        // address from the same response is also copied into a shared static field.
        localUsagePermitted = !clientVersionCheckResponse.getIsDeprecated();

        // remember the client IP address
        ClientDeviceData.CLIENT_IP_ADDRESS = clientVersionCheckResponseParam.getClientIPAddress();
    }

    /**
     * Rebuilds the whole catalog from a response. It first finds the device's default language in
     * the list, then converts each ClientLanguage into an entry, localizing names through that
     * language, and finally sorts by localized name. A null argument or null language list is
     * caught as a NullPointerException, which clears the response and leaves an empty catalog.
     */
    public static void setLanguagesData(LanguageListResponse langDataObj) {

        // Assigned before parsing so that the catch below can undo it if parsing fails.
        languageListResponseObj = langDataObj;

        languageCatalog = new ArrayList<>();
        languageCatalog.clear();
        
        try {

            // needed a means to cross check if the catalog matches what we currently have loaded
            languageCatalogVersion = langDataObj.getVersion();

            final List<ClientLanguage> clientLanguages = langDataObj.getLanguages();
            Log.d(LOGGER_TAG, "Languages available: " + clientLanguages.size());

            // Re-read on every load so the default-language match follows locale changes made
            // since the previous load.
            currentLocale = Locale.getDefault();
            // note that getISO3Language() and getISO3Country() may throw
            // MissingResourceException if no code is available

            String localeIso = "";
            // Builds a "language-country" code in the catalog's identifier form, for example
            // "eng-usa" for en_US. If either lookup throws, that part is left out, for example
            // "-usa" when only the language is missing.
            try {
                localeIso = currentLocale.getISO3Language().toLowerCase();
            } catch (Exception ex) {
                Log.e(LOGGER_TAG, "Failed identifying language ISO");
            }
            try {
                localeIso += "-" + currentLocale.getISO3Country().toLowerCase();
            } catch (Exception ex) {
                Log.e(LOGGER_TAG, "Failed identifying country ISO");
            }

            Log.d(LOGGER_TAG, "Default locale code is: " + localeIso + " for " + currentLocale.getLanguage() + "_" + currentLocale.getCountry());
            // non-standard ISO code mapping for Malaysian and Chinese
            String mappedIso = null;
            // For example, zh_CN gives "zho-chn". No identifier then starts with "zho", but
            // "cmn-chn" matches through the mapped prefix.
            if (localeIso.startsWith("msa")) { // msa => no Malay language available, so pick nearest ISO match
                mappedIso = "zlm"; // Zlm is the closest to a mapping
            } else if (localeIso.startsWith("zho")) { // zho = chinese, but refers to a group of language and should rather pick cmn = mandarin
                mappedIso = "cmn";
            }

            // fall back to the ISO 639-2 language prefix; a locale without one has none
            String languageIso6393d = null;
            // Kept null when the locale has no three-letter language code, which disables the
            // prefix match below.
            try {
                languageIso6393d = currentLocale.getISO3Language().toLowerCase();
            } catch (Exception ex) {
                Log.e(LOGGER_TAG, "Failed identifying language ISO");
            }

            // find out what the default language is
            ClientLanguage defaultCatalogLanguage = null;
            // Picks the default language: an exact identifier match wins and stops the loop.
            // Otherwise the first entry whose identifier starts with the device language code is
            // kept, and failing that, the first one starting with the mapped code.
            for (ClientLanguage l : clientLanguages) {

                // Case-insensitive comparison, so "ENG-USA" in the catalog still equals the built
                // "eng-usa".
                if (! l.getIdent().equalsIgnoreCase(localeIso)) {
                    if (defaultCatalogLanguage == null) {
                        // first try the language prefix
                        if ((languageIso6393d != null) && l.getIdent().toLowerCase().startsWith(languageIso6393d)) {
                            Log.i(LOGGER_TAG, "Default Language Near Match: " + l.getName());
                            defaultCatalogLanguage = l;
                        } else {
                            
                            // then try the mapped language code
                            if ((mappedIso!=null) && (l.getIdent().toLowerCase().startsWith(mappedIso))) {
                                Log.i(LOGGER_TAG, "Default Language Fallback Near Match: " + l.getName());
                                defaultCatalogLanguage = l;
                            }
                        }
                    }
                    continue;
                }
                // An exact match overrides any near match chosen earlier. For example, with
                // "eng-gbr" before "eng-usa" and locale en_US, "eng-gbr" is taken first and then
                // replaced.
                Log.i(LOGGER_TAG, "Default Language Exact Match: " + l.getName());
                defaultCatalogLanguage = l;
                break;
            }

            // log the locale device language details
            if (defaultCatalogLanguage!=null) {
                // Device attributes are recorded only when some catalog language matched the
                // locale.
                Metrics.LogDeviceAttribute("vtsDeviceLanguage.Ident", defaultCatalogLanguage.getIdent());
                Metrics.LogDeviceAttribute("vtsDeviceLanguage.iso639d1", defaultCatalogLanguage.getIso639d1());
                Metrics.LogDeviceAttribute("vtsDeviceLanguage.iso639d3", defaultCatalogLanguage.getIso639d3());
                Metrics.LogDeviceAttribute("vtsDeviceLanguage.iso3166d1da2", defaultCatalogLanguage.getIso3166d1da2());
                Metrics.LogDeviceAttribute("vtsDeviceLanguage.iso3166d1da3", defaultCatalogLanguage.getIso3166d1da3());
            }

            // Now load the entire catalog, localised if we could find a localisation
            // or with the catalog names if not
            int ttsSupportInLanguages = 0;
            int asrSupportInLanguages = 0;
            int translationSupportInLanguages = 0;
            int onlyTtsMaleSupportInLanguages = 0;
            // The counters below only feed the summary log line after the loop.
            for (ClientLanguage l : clientLanguages) {
                // A failure on one language skips only that entry and is reported, so the rest of
                // the catalog still loads.
                try {
                    LanguageCatalogEntry languageCatalogEntry = new LanguageCatalogEntry();
                    languageCatalogEntry.name = l.getName();
                    languageCatalogEntry.identifier = l.getIdent();
                    languageCatalogEntry.asrSupport = l.getAsr();
                    languageCatalogEntry.translationSupport = l.getTranslation();
                    languageCatalogEntry.ttsSupport = l.getTts();
                    languageCatalogEntry.ttsFemale = l.getTtsFemale();
                    languageCatalogEntry.ttsMale = l.getTtsMale();
                    languageCatalogEntry.iso3166d1da3 = l.getIso3166d1da3();
                    languageCatalogEntry.loadFlag();

                    // add the client UI preformatted name if any
                    if ((l.getClientStrings() != null) && (l.getClientStrings().containsKey("shortName"))) {
                        languageCatalogEntry.shortName = l.getClientStrings().get("shortName");
                    } else {
                        languageCatalogEntry.shortName = languageCatalogEntry.name;
                    }

                    // use the name as localized in the default language if available
                    if ((defaultCatalogLanguage != null) && (defaultCatalogLanguage.getClientStrings() != null) && (defaultCatalogLanguage.getClientStrings().containsKey("nameOf:" + l.getIdent()))) {
                        // The default language's client strings hold names of other languages
                        // under keys such as "nameOf:fra-fra", giving each entry its name in the
                        // device language.
                        languageCatalogEntry.localizedName = defaultCatalogLanguage.getClientStrings().get("nameOf:" + l.getIdent());
                    } else {
                        // otherwise fall back to the catalog name
                        languageCatalogEntry.localizedName = languageCatalogEntry.name;
                    }

                    if (languageCatalogEntry.asrSupport) asrSupportInLanguages++;
                    if (languageCatalogEntry.ttsSupport) ttsSupportInLanguages++;
                    if (languageCatalogEntry.translationSupport) translationSupportInLanguages++;

                    languageCatalog.add(languageCatalogEntry);
                    Log.d(LOGGER_TAG, "Loaded: " + languageCatalogEntry.name + " (" + languageCatalogEntry.identifier + ")");

                    // Detect items which will only support male TTS
                    if (languageCatalogEntry.isTtsMale() && ! languageCatalogEntry.isTtsFemale()) {
                        // Counts languages that offer a male TTS voice but no female one.
                        onlyTtsMaleSupportInLanguages++;
                    }
                } catch (Exception ex) {
                    // The failed entry is not added, so the catalog can be shorter than the
                    // response's language list.
                    Log.e(LOGGER_TAG, "Error parsing language entry: " + l.toString());
                    SayHiCrash.report(ex);
                }
            }

            Log.d(LOGGER_TAG, "Languages loaded: " + languageCatalog.size() + " TTS supported: " + ttsSupportInLanguages + " ASR supported: " + asrSupportInLanguages + " TRANS supported: " + translationSupportInLanguages + " MALE only TTS: " + onlyTtsMaleSupportInLanguages);

        } catch(NullPointerException e) {
            // Resetting the response keeps a later save from persisting a catalog that failed to
            // load. The empty list is still sorted after this block.
            languageListResponseObj = null;
            languageCatalog.clear();
            SayHiCrash.logcat(Log.ERROR, LOGGER_TAG, "NPE when parsing language catalog JSON");
            SayHiCrash.report(e);
        }

        /* alphabetically sort by: localizedName */
        Collections.sort(languageCatalog, new LanguageComparator());
    }

    /**
     * Time of the last update of the supported languages list
     */
    private static Long lastCatalogUpdateTimestamp;
    /**
     * Boxed Long, so it is null until the setter has been called once.
     */
    public static synchronized Long getLastCatalogUpdateTimestamp() {return lastCatalogUpdateTimestamp;}
    public static synchronized void setLastCatalogUpdateTimestamp(long timestamp) { lastCatalogUpdateTimestamp = timestamp; }

    /**
     * One language as shown to the user, with support flags copied from the ClientLanguage. Two
     * entries are equal when their identifiers are equal, so they can be used in sets and maps
     * keyed by language.
     */
    public static class LanguageCatalogEntry {

        private static final String LOGGER_TAG = "LanguageCatalogEntry";

        String name;
        String localizedName;
        String shortName; // defined by the client
        String identifier;
        String iso3166d1da3;  // alphabetic 3 code for country

        boolean ttsSupport;
        boolean ttsMale;
        boolean ttsFemale;
        boolean translationSupport;
        boolean asrSupport;

        private Drawable flag;

        public String getName() {
            return name;
        }
        public String getShortName() { return shortName; }
        public String getLocalizedName() {
            return localizedName;
        }

        public String getIso3166d1da3() {
            return iso3166d1da3;
        }

        public boolean isAsrSupported() {
            return this.asrSupport;
        }

        public boolean isTranslationSupported() {
            return this.translationSupport;
        }

        public boolean isTtsSupported() {
            return this.ttsSupport;
        }

        public boolean isTtsFemale() { return this.ttsFemale; }

        public boolean isTtsMale() { return this.ttsMale; }

        public String getIdentifier() {
            return identifier;
        }

        @Override
        public boolean equals(Object other) {
            Log.d(LOGGER_TAG, "LanguageCatalogEntry::equals()");
            // Requires a non-null identifier on this entry. An entry of another type, or null, is
            // never equal.
            if (other instanceof LanguageCatalogEntry) {
                Log.d(LOGGER_TAG, "Comparing " + this.identifier + " with " + ((LanguageCatalogEntry) other).identifier);
                return this.identifier.equals(((LanguageCatalogEntry) other).identifier);
            }
            return false;
        }

        @Override
        public int hashCode() {
            Log.d(LOGGER_TAG, "LanguageCatalogEntry::hashCode()");
            // Entries without an identifier fall back to identity hashing, which keeps the result
            // consistent with equals for identified entries.
            if (this.identifier != null) {
                Log.d(LOGGER_TAG, "Using identifier's (" + this.identifier + ") hashcode: " + this.identifier.hashCode());
                return this.identifier.hashCode();
            }
            return super.hashCode();
        }

        public Drawable getFlag() {
            return flag;
        }

        public void loadFlag() {
            return;
        }
    }

    /**
     * Orders entries by localized name, ignoring case, so the displayed list reads alphabetically
     * in the device language. Both entries need a non-null localized name.
     */
    public static class LanguageComparator implements Comparator<LanguageCatalogEntry> {
        @Override
        public int compare(LanguageCatalogEntry catalogArrayOne, LanguageCatalogEntry catalogArrayTwo) {
            return catalogArrayOne.getLocalizedName().compareToIgnoreCase(catalogArrayTwo.getLocalizedName());
        }
    }

    /**
     * Speaks the sample text in the selected language if TTS is supported.
     *
     * @param languageCatalogEntry
     * @param saySample
     */
    protected void callTTSOnSelect(LanguageCatalogEntry languageCatalogEntry, String saySample) {

        // exit out if not supported
        if (!languageCatalogEntry.isTtsSupported()) {
            return;
        }

        // The voice gender and the playback speed are both user preferences stored per language
        // identifier; the speed also depends on the chosen gender.
        boolean prefersFemaleVoice = SayHiPreferencesFactory.getUseFemaleVoiceForLanguageCode(languageCatalogEntry.getIdentifier());
        float translatePlaybackRate = SayHiPreferencesFactory.getSpeedForLanguageCodeVoice(languageCatalogEntry.getIdentifier(), prefersFemaleVoice);
        TTSRequestFactory.TTSRequest languageSampleToSay = new TTSRequestFactory.TTSRequest();
        languageSampleToSay
                .withAudioLanguageCode(languageCatalogEntry.getIdentifier())
                .withTransactionRefId("languageSelect")
                .withFemaleVoice(prefersFemaleVoice)
                .withText(saySample);


        // A rate of exactly 0.0 is still applied.
        if (translatePlaybackRate >= 0.0f) {
            // a negative value means no rate is set
            languageSampleToSay.setPlaybackRate(translatePlaybackRate);
        }


        // The request is queued rather than spoken directly, and the fixed reference
        // "languageSelect" labels it as a selection sample.
        TTSRequestFactory.queueTTSRequest(languageSampleToSay);
    }

    /**
     * Returns 0 when no catalog is loaded, unlike getLanguageCatalogSize, which returns -1.
     */
    public int getItemCount() {
        if (languageCatalog != null) {
            return languageCatalog.size();
        }
        else return 0;
    }

}
