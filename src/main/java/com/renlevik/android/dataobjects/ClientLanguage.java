/*
 * Holds one language entry as exchanged with the translation service: identifiers and ISO codes, a
 * display name, feature flags and a map of client strings. Jackson maps JSON to it through the
 * getters and setters, skipping unknown properties when reading and omitting null fields when
 * writing, and Java serialization can also store it.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Internal representation matching the REST contract for communication of
 * supported languages in the SayHi translation service
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientLanguage implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2L;
    private String ident;
    private String name;
    private String iso639d1;
    private String iso639d3;
    private String iso3166d1da2;
    private String iso3166d1da3;
    private String legacy;
    /**
     * The feature flags start false, so a flag missing from the JSON reads as unsupported; being
     * primitives, they are never null and so are always written out despite NON_NULL.
     */
    private boolean translation = false;
    private boolean asr = false;
    private boolean tts = false;
    private boolean ttsFemale = false;
    private boolean ttsMale = false;
    /**
     * Stays null unless set; with NON_NULL inclusion it is then left out of written JSON.
     */
    private Map<String, String> clientStrings;


    /**
     * Pins this property's JSON name; the other properties take their JSON names from their getter
     * and setter names, so renaming an accessor renames the JSON field.
     */
    @JsonProperty("name")
    public String getName() { return name; }
    public void setName(String name) {
        this.name = name;
    }

    public String getIdent() { return ident; }
    public void setIdent(String ident) { this.ident = ident; }

    public void setIso639d3(String iso639d3) {
        this.iso639d3 = iso639d3;
    }
    public String getIso639d3() {
        return iso639d3;
    }

    public void setIso3166d1da3(String iso3166d1da3) { this.iso3166d1da3 = iso3166d1da3; }
    public String getIso3166d1da3() {
        return iso3166d1da3;
    }

    public String getLegacy() { return legacy; }
    public void setLegacy(String legacy) { this.legacy = legacy; }

    public String getIso639d1() { return iso639d1; }
    public void setIso639d1(String iso639d1) { this.iso639d1 = iso639d1; }

    public String getIso3166d1da2() { return iso3166d1da2; }
    public void setIso3166d1da2(String iso3166d1da2) { this.iso3166d1da2 = iso3166d1da2; }

    /**
     * Boolean getters use the get prefix rather than is, so the JSON names are translation, asr,
     * tts, ttsFemale and ttsMale.
     */
    public boolean getTranslation() { return translation; }
    public void setTranslation(boolean translation) { this.translation = translation; }

    public boolean getAsr() {
        return asr;
    }
    public void setAsr(boolean asr) { this.asr = asr; }

    public boolean getTts() { return tts; }
    public void setTts(boolean tts) { this.tts = tts; }

    public boolean getTtsFemale() { return ttsFemale; }
    public void setTtsFemale(boolean ttsFemale) { this.ttsFemale = ttsFemale; }

    public boolean getTtsMale() { return ttsMale; }
    public void setTtsMale(boolean ttsMale) { this.ttsMale = ttsMale; }

    public Map<String, String> getClientStrings() { return clientStrings; }
    public void setClientStrings(Map<String, String> clientStrings) { this.clientStrings = clientStrings; }

    /**
     * Being static, it is not treated by Jackson as a JSON property.
     */
    public static long getSerialversionuid() { return serialVersionUID; }
}
