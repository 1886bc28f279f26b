/*
 * Holds a prompt's plain text, its SSML form, its language and SSML voice, and checks whether the
 * SSML carries any content.
 */
package com.renlevik.learn.learning;

import com.renlevik.android.utils.StringUtils;
import com.renlevik.learn.service.LanguageCode;

public class PromptLearningStep {
    private String promptText;

    private String promptSsml;

    private LanguageCode languageCode;

    private String ssmlVoice;

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String text) {
        this.promptText = text;
    }

    public String getPromptSsml() {
        return promptSsml;
    }

    /**
     * True when StringUtils.isEmpty accepts the SSML or it equals an empty speak element in any
     * letter case. Whitespace inside the element, as in "<speak> </speak>", still counts as
     * content.
     */
    public boolean promptSsmlIsEmpty() {
        // Check if emptystring
        if (StringUtils.isEmpty(promptSsml)) {
            return true;
        }

        // Check if ssml nodes are actually empty
        if (promptSsml.equalsIgnoreCase("<speak></speak>")) {
            return true;
        }

        return false;
    }

    public void setPromptSsml(String ssml) {
        this.promptSsml = ssml;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageCode lang) {
        this.languageCode = lang;
    }

    public String getSsmlVoice() {
        return ssmlVoice;
    }

    public void setSsmlVoice(String ssmlVoice) {
        this.ssmlVoice = ssmlVoice;
    }
}
