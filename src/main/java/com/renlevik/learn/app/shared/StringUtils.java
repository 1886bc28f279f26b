/*
 * Fills bracketed placeholders in localized strings. getStringWithSubstitutions replaces each
 * "[KEY]" with its mapped value. The language overloads map NOUN_L2 and ADJ_L2 to the localized
 * noun and adjective names of the target language. The link overloads map TOS_LINK and
 * PRIVACY_POLICY_LINK to HTML anchors built from fixed URLs and localized labels.
 */
package com.renlevik.learn.app.shared;

import android.content.Context;

import com.renlevik.learn.R;
import com.renlevik.learn.service.LanguageCode;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {

    private static final String LINK_START_STRING = "<a href=\"";
    private static final String LINK_END_STRING = "\">";
    private static final String LINK_CLOSE_TAG = "</a>";
    private static final String PRIVACY_POLICY_URL = "https://www.app-vendor.example/privacy/index.html";

    private static final String TOS_URL = "https://www.app-vendor.example/terms/index.html";

    public static final String NounLanguage2ParameterKey = "NOUN_L2";
    public static final String AdjectivalLanguage2ParameterKey = "ADJ_L2";
    private static final String TermsOfServiceLinkParameterKey = "TOS_LINK";
    private static final String PrivacyPolicyLinkParameterKey = "PRIVACY_POLICY_LINK";

    /**
     * Each key is wrapped as the regex \[KEY\], and replaceAll swaps every occurrence; for
     * example, "Learn [NOUN_L2]" with NOUN_L2 mapped to "X" gives "Learn X". Values are read as
     * replaceAll replacement text, so a dollar sign or backslash in a value is treated as a group
     * reference or escape. Placeholders whose key is not in the map stay as they are.
     */
    public static String getStringWithSubstitutions(String baseString, Map<String, String> substitutions, Context context) {
        String result = baseString;
        for (String token : substitutions.keySet()) {
            result = result.replaceAll(String.format("\\[%s\\]", token), substitutions.get(token));
        }
        return result;
    }

    public static String getStringWithLanguageSubstitutions(int baseStringResourceId, LanguageCode l2, Context context) {
        String baseString = context.getString(baseStringResourceId);
        return getStringWithLanguageSubstitutions(baseString, l2, context);
    }

    /**
     * Only the target language is substituted; the localized names come from resource ids on the
     * LanguageCode.
     */
    public static String getStringWithLanguageSubstitutions(String baseString, LanguageCode l2, Context context) {
        Map<String, String> substitutions = new HashMap<>();
        substitutions.put(AdjectivalLanguage2ParameterKey, context.getString(l2.getLocalizedAdjectivalResourceId()));
        substitutions.put(NounLanguage2ParameterKey, context.getString(l2.getLocalizedResourceId()));
        return getStringWithSubstitutions(baseString, substitutions, context);
    }

    public static String getStringWithLinkSubstitutions(int baseStringResourceId, Context context) {
        String baseString = context.getString(baseStringResourceId);
        return getStringWithLinkSubstitutions(baseString, context);
    }

    private static String getStringWithLinkSubstitutions(String baseString, Context context) {
        Map<String, String> substitutions = new HashMap<>();
        substitutions.put(PrivacyPolicyLinkParameterKey, generatePrivacyPolicyLinkString(context));
        substitutions.put(TermsOfServiceLinkParameterKey, generateTermsOfServiceLinkString(context));
        return getStringWithSubstitutions(baseString, substitutions, context);
    }

    /**
     * Produces an HTML anchor whose href is the fixed policy URL and whose text is the localized
     * button label; the result needs HTML rendering to appear as a link.
     */
    private static String generatePrivacyPolicyLinkString(Context context) {
        return LINK_START_STRING + PRIVACY_POLICY_URL + LINK_END_STRING +
                context.getString(R.string.onboarding_welcome_privacy_policy_button_label) +
                LINK_CLOSE_TAG;
    }

    private static String generateTermsOfServiceLinkString(Context context) {
        return LINK_START_STRING + TOS_URL + LINK_END_STRING +
                context.getString(R.string.onboarding_welcome_terms_of_service_button_label) +
                LINK_CLOSE_TAG;
    }
}
