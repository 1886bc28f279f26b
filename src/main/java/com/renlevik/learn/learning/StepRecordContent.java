/*
 * Holds one LanguageCode for step recording content, read and written through a plain getter and
 * setter.
 */
package com.renlevik.learn.learning;

import com.renlevik.learn.service.LanguageCode;

public class StepRecordContent {
    private LanguageCode languageCode;

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageCode language) {
        this.languageCode = language;
    }
}
