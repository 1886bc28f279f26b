package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Representation of the rest contract: what the client reports about itself when it checks for
 * updates. Null fields are left out on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientVersionCheckRequest implements APIObject, Serializable {
    private static final long serialVersionUID = 1L;

    private String languageVersion;
    private String appName;
    private String os;
    private String model;
    private String osVersion;
    private String pinpointEndpointId;
    private String appVersion;
    private String deviceId;

    /**
     * Version of the cached language catalog; may be null.
     */
    public String getLanguageVersion() { return languageVersion; }
    public void setLanguageVersion(String languageVersion) { this.languageVersion = languageVersion; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getOs() { return os; }
    public void setOs(String os) { this.os = os; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }

    /**
     * Null unless the metrics endpoint id is known.
     */
    public String getPinpointEndpointId() { return pinpointEndpointId; }
    public void setPinpointEndpointId(String pinpointEndpointId) { this.pinpointEndpointId = pinpointEndpointId; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
