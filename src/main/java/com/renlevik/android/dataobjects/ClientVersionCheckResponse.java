package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Representation of the rest contract.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientVersionCheckResponse implements APIObject, Serializable {
    /**
     * Unknown JSON fields are ignored and null fields are left out on output.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Jackson maps this through its accessors, so the JSON key is "clientIPAddress", not
     * "ipAddress".
     */
    private String ipAddress;
    /**
     * Mapped through getIsUpdateAvailable, so the JSON key is "isUpdateAvailable".
     */
    private boolean isUpgradeAvailable;
    private boolean isDeprecated;
    private Date deprecationDate;
    private List<ClientLanguage> languages;
    /**
     * Mapped through the languageVersion accessors, so the JSON key is "languageVersion".
     */
    private String version;

    public void setLanguages(List<ClientLanguage> languages) {
        this.languages = languages;
    }
    public List<ClientLanguage> getLanguages() {
        return languages;
    }

    /**
     * The ip address the client is using
     */
    public String getClientIPAddress() { return ipAddress; }
    public void setClientIPAddress(String clientIPAddress) { this.ipAddress = clientIPAddress; }

    /**
     * The version of the response
     */
    public String getLanguageVersion() { return version; }
    public void setLanguageVersion(String languageVersion) {
        this.version = languageVersion;
    }

    /**
     * Indicates that languages were available in the response
     */
    public boolean getHasLanguageData() {
        // False for both a null list and an empty one. Being a getter, it is also written out as
        // "hasLanguageData".
        return languages != null && !languages.isEmpty();
    }

    /**
     * Indicates that a client update is available
     */
    public boolean getIsUpdateAvailable() { return isUpgradeAvailable; }
    public void setIsUpdateAvailable(boolean isUpdateAvailable) {
        this.isUpgradeAvailable = isUpdateAvailable;
    }

    /**
     * Indicates the client version is deprecated
     */
    public boolean getIsDeprecated() { return isDeprecated; }
    public void setIsDeprecated(boolean isDeprecated) {
        this.isDeprecated = isDeprecated;
    }

    /**
     * The returned deprecation date of a client version
     */
    public Date getDeprecationDate() { return deprecationDate; }
    public void setDeprecationDate(Date deprecationDate) {
        this.deprecationDate = deprecationDate;
    }
}
