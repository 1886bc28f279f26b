/*
 * Maps supported language-region pairs to a three-letter "language-country" code and three Android
 * string resource ids: the language name, an adjectival form and a locale label. Jackson writes
 * each entry as its code string through getLanguageCode and reads it back through forValue.
 * getDeviceLanguage builds a code of the same form from the device's default Locale. It picks an
 * entry by exact code, then by language alone, then falls back to English (United States).
 * Declaration order matters because both of these lookups return the first match.
 */
package com.renlevik.learn.service;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.renlevik.learn.R;

import java.util.Locale;
import java.util.MissingResourceException;

public enum LanguageCode {

    /**
     * The first entry for each language is the one a device from an unlisted country gets. "ara"
     * gives ArabicUnitedArabEmirates, "eng" gives EnglishUnitedStates, "spa" gives SpanishSpain,
     * "por" gives PortugueseBrazil, and "fra" gives FrenchCanada, which is declared before
     * FrenchFrance. Reordering entries changes these choices.
     */
    ArabicUnitedArabEmirates("ara-are", R.string.language_ar, R.string.adjectival_ar_AE, R.string.locale_ar_AE),
    EnglishUnitedStates("eng-usa", R.string.language_en, R.string.adjectival_en_US, R.string.locale_en_US),
    EnglishEngland("eng-gbr", R.string.language_en, R.string.adjectival_en_GB, R.string.locale_en_GB),
    MandarinChina("cmn-chn", R.string.language_zh, R.string.adjectival_zh_CN, R.string.locale_zh_CN),
    SpanishSpain("spa-esp", R.string.language_es, R.string.adjectival_es_ES, R.string.locale_es_ES),
    SpanishMexico("spa-mex", R.string.language_es, R.string.adjectival_es_MX, R.string.locale_es_MX),

    ItalianItaly("ita-ita", R.string.language_it, R.string.adjectival_it_IT, R.string.locale_it_IT),
    PortugueseBrazil("por-bra", R.string.language_pt, R.string.adjectival_pt_BR, R.string.locale_pt_BR),

    ArabicEgypt("ara-egy", R.string.language_ar, R.string.adjectival_ar_EG, R.string.locale_ar_EG),
    ArabicIraq("ara-irq", R.string.language_ar, R.string.adjectival_ar_IQ, R.string.locale_ar_IQ),
    ArabicJordan("ara-jor", R.string.language_ar, R.string.adjectival_ar_JO, R.string.locale_ar_JO),
    ArabicSaudiArabia("ara-sau", R.string.language_ar, R.string.adjectival_ar_SA, R.string.locale_ar_SA),
    ArabicTunisia("ara-tun", R.string.language_ar, R.string.adjectival_ar_TN, R.string.locale_ar_TN),
    CantoneseChina("yue-chn", R.string.language_yue, R.string.adjectival_yue_CN, R.string.locale_yue_CN),
    CatalanCatalonia("cat-esp", R.string.language_ca, R.string.adjectival_ca_ES, R.string.locale_ca_ES),
    CzechCzechRepublic("ces-cze", R.string.language_cs, R.string.adjectival_cs_CZ, R.string.locale_cs_CZ),
    DanishDenmark("dan-dnk", R.string.language_da, R.string.adjectival_da_DK, R.string.locale_da_DK),
    DutchNetherlands("nld-nld", R.string.language_nl, R.string.adjectival_nl_NL, R.string.locale_nl_NL),
    EnglishAustralia("eng-aus", R.string.language_en, R.string.adjectival_en_AU, R.string.locale_en_AU),
    EnglishIndia("eng-ind", R.string.language_en, R.string.adjectival_en_IN, R.string.locale_en_IN),
    FinnishFinland("fin-fin", R.string.language_fi, R.string.adjectival_fi_FI, R.string.locale_fi_FI),
    FrenchCanada("fra-can", R.string.language_fr, R.string.adjectival_fr_CA, R.string.locale_fr_CA),
    FrenchFrance("fra-fra", R.string.language_fr, R.string.adjectival_fr_FR, R.string.locale_fr_FR),
    GermanGermany("deu-deu", R.string.language_de, R.string.adjectival_de_DE, R.string.locale_de_DE),
    GreekGreece("ell-grc", R.string.language_el, R.string.adjectival_el_GR, R.string.locale_el_GR),
    HebrewIsrael("heb-isr", R.string.language_iw, R.string.adjectival_iw_IL, R.string.locale_iw_IL),
    HindiIndia("hin-ind", R.string.language_hi, R.string.adjectival_hi_IN, R.string.locale_hi_IN),
    HungarianHungary("hun-hun", R.string.language_hu, R.string.adjectival_hu_HU, R.string.locale_hu_HU),
    IndonesianIndonesia("ind-idn", R.string.language_id, R.string.adjectival_id_ID, R.string.locale_id_ID),
    JapaneseJapan("jpn-jpn", R.string.language_ja, R.string.adjectival_ja_JP, R.string.locale_ja_JP),
    KoreanKorea("kor-kor", R.string.language_ko, R.string.adjectival_ko_KR, R.string.locale_ko_KR),
    MandarinTaiwan("cmn-twn", R.string.language_zh, R.string.adjectival_zh_TW, R.string.locale_zh_TW),
    NorwegianNorway("nor-nor", R.string.language_no, R.string.adjectival_no_NO, R.string.locale_no_NO),
    PortuguesePortugal("por-prt", R.string.language_pt, R.string.adjectival_pt_PT, R.string.locale_pt_PT),
    RomanianRomania("ron-rou", R.string.language_ro, R.string.adjectival_ro_RO, R.string.locale_ro_RO),
    RussianRussia("rus-rus", R.string.language_ru, R.string.adjectival_ru_RU, R.string.locale_ru_RU),
    SlovakSlovakia("slk-svk", R.string.language_sk, R.string.adjectival_sk_SK, R.string.locale_sk_SK),
    SpanishArgentina("spa-arg", R.string.language_es, R.string.adjectival_es_AR, R.string.locale_es_AR),
    SpanishColombia("spa-col", R.string.language_es, R.string.adjectival_es_CO, R.string.locale_es_CO),
    SpanishDominicanRepublic("spa-dom", R.string.language_es, R.string.adjectival_es_DO, R.string.locale_es_DO),
    SpanishUnitedStates("spa-usa", R.string.language_es, R.string.adjectival_es_US, R.string.locale_es_US),
    SwedishSweden("swe-swe", R.string.language_sv, R.string.adjectival_sv_SE, R.string.locale_sv_SE),
    TurkishTurkey("tur-tur", R.string.language_tr, R.string.adjectival_tr_TR, R.string.locale_tr_TR);

    /**
     * The constructor sets these once per entry. All codes are distinct, so forValue can only ever
     * find one entry. The three ints are R.string ids, to be resolved against a Context.
     */
    private String _langCode;
    private int _resourceId;
    private int _adjResourceId;
    private int _localeResourceId;

    private LanguageCode(String lCode, int resourceId, int adjResourceId, int localeResourceId) {
        this._langCode = lCode;
        this._resourceId = resourceId;
        this._adjResourceId = adjResourceId;
        this._localeResourceId = localeResourceId;
    }

    /**
     * Scans the entries in order and compares codes case-insensitively, so "ENG-GBR" gives
     * EnglishEngland. An unknown or null value matches nothing and throws
     * IllegalArgumentException, so Jackson cannot deserialize it.
     */
    @JsonCreator
    public static LanguageCode forValue(String value) {
        for (LanguageCode entry : LanguageCode.values()) {
            if (entry.getLanguageCode().equalsIgnoreCase(value)) {
                return entry;
            }
        }
        throw new IllegalArgumentException(String.format("Value %s does not map to a valid LanguageCode", value));
    }

    /**
     * Serializes the entry as its code string, the inverse of forValue, so stored or sent values
     * round-trip through JSON.
     */
    @JsonValue
    public String getLanguageCode() {
        return _langCode;
    }

    /**
     * Returns the code and not the constant name, so concatenation and logs show "eng-usa" rather
     * than "EnglishUnitedStates".
     */
    @Override
    public String toString() {
        return _langCode;
    }

    /**
     * Dialects of one language share the language-name id; for example, every Spanish entry uses
     * language_es. Only the adjectival and locale ids differ per entry.
     */
    public int getLocalizedResourceId() {
        return _resourceId;
    }
    public int getLocalizedAdjectivalResourceId() {return _adjResourceId; }
    public int getLocalizedLocaleResourceId() { return _localeResourceId; }


    /**
     * Never returns null. For a de_DE default locale it builds "deu-DEU", which matches
     * GermanGermany exactly. For es_PE it builds "spa-PER"; that has no exact match, so the
     * language pass returns SpanishSpain.
     */
    public static LanguageCode getDeviceLanguage() {
        // Both start empty. If the language code cannot be read, the empty strings match no entry
        // in either pass, and the method reaches the English fallback. If only the country fails,
        // lang is already set, and the language pass can still match.
        String lang = "";
        String searchLang = "";
        try {
            lang = Locale.getDefault().getISO3Language();
            // Chinese ("zho") names a group of languages; its nearest entry is Mandarin ("cmn").
            if (lang.equals("zho")) {
                lang = "cmn";
            }
            // The ISO3 country comes back in upper case and the entry codes are lower case, which
            // is why both passes compare with equalsIgnoreCase.
            searchLang = lang + "-" + Locale.getDefault().getISO3Country();
        } catch (MissingResourceException e) {
            // A locale without a three-letter code matches what it can, else falls back to English
            Log.e(LOGGER_TAG, "No ISO 3 code for the device locale " + Locale.getDefault());
        }
        Log.i(LOGGER_TAG, "Language for device=" + searchLang);

        Log.i(LOGGER_TAG, "Searching for exact matches for=" + searchLang);

        // Exact pass: the whole "language-country" string must equal an entry's code.
        for (LanguageCode lc : LanguageCode.values()) {
            if (searchLang.equalsIgnoreCase(lc.getLanguageCode())) {
                Log.i(LOGGER_TAG, "Found match! Returning code: " + lc.getLanguageCode());
                return lc;
            }
        }

        Log.i(LOGGER_TAG, "No exact matches for "  + searchLang + "! Scanning instead for matches to lang: " + lang);
        // Language pass: takes the text before "-" ("fra" from "fra-can"), and the first matching
        // entry in declaration order wins.
        for (LanguageCode lc : LanguageCode.values()) {
            String xlang = lc.getLanguageCode().split("-")[0];
            if (lang.equalsIgnoreCase(xlang)) {
                Log.i(LOGGER_TAG, "Found match for lang code: " + xlang + ". Returning code: " + lc.getLanguageCode());
                return lc;
            }
        }

        //otherwise english
        Log.e(LOGGER_TAG, "Error building LanguageCode. Falling back to english!");
        // Reached when neither pass matched, including when the device language has no entry at
        // all, such as "vie".
        return EnglishUnitedStates;
    }

    /**
     * Declared after the methods that use it, which compiles because static members can be
     * referenced anywhere in the class body.
     */
    private static final String LOGGER_TAG = "LanguageCode";
}
