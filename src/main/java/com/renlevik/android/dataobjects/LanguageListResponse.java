package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This object has been introduced in order to provide an internal representation of the
 * rest contract. 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LanguageListResponse implements APIObject, Serializable {
    /**
     * Unknown JSON fields are ignored and null fields are left out on output.
     */
    private static final long serialVersionUID = 1L;

    private String version;
    private List<ClientLanguage> languages;

    /**
     * Jackson needs this no-argument constructor to build the object before calling the setters.
     */
    public LanguageListResponse() {
        super();
    }

    public void setLanguages(List<ClientLanguage> languages) {
        this.languages = languages;
    }
    public List<ClientLanguage> getLanguages() {
        return languages;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Indicates the object has language catalog data
     */
    public boolean getHasLanguageData() {
        // False for both a null list and an empty one.
        return languages != null && !languages.isEmpty();
    }

    /**
     * Creates the language list on first use to avoid a NPE
     */
    public void addLanguage(ClientLanguage clientLanguage) {
        // getLanguages stays null until the first add.
        if (languages == null) {
            languages = new ArrayList<ClientLanguage>();
        }

        languages.add(clientLanguage);
    }
}
