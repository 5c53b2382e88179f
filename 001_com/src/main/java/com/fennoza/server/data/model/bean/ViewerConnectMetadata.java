/*
 * Viewer form of connection metadata that adds application name, application version, OS and
 * browser strings to the three inherited fields. The constructor and the getters use the same
 * snake_case keys, and equals and hashCode cover all seven fields.
 */
package com.fennoza.server.data.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewerConnectMetadata extends ConnectMetadata
{
    private String appName;
    private String appVersion;
    private String OS;
    private String browser;

    /**
     * Hands the three shared values to the base constructor and keeps the four viewer strings as
     * given. Any of them may be null.
     */
    public ViewerConnectMetadata(
            @JsonProperty("fips_capable") boolean fipsCapable,
            @JsonProperty("secure") boolean secure,
            @JsonProperty("crypto") String crypto,
            @JsonProperty("app_name") String appName,
            @JsonProperty("app_version") String appVersion,
            @JsonProperty("os") String os,
            @JsonProperty("browser") String browser
    )
    {
        super(fipsCapable, secure, crypto);
        this.appName = appName;
        this.appVersion = appVersion;
        this.OS = os;
        this.browser = browser;
    }

    @JsonProperty("app_name")
    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    @JsonProperty("app_version")
    public String getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    /**
     * Fixes the key to os, the same key the constructor reads, regardless of the upper-case field
     * and getter name.
     */
    @JsonProperty("os")
    public String getOS()
    {
        return OS;
    }

    public void setOS(String OS)
    {
        this.OS = OS;
    }

    @JsonProperty("browser")
    public String getBrowser()
    {
        return browser;
    }

    public void setBrowser(String browser)
    {
        this.browser = browser;
    }

    /**
     * Requires a ViewerConnectMetadata, so an EncoderConnectMetadata never matches. The base
     * fields go through the protected overload, and the four strings go through null-safe
     * Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                (obj instanceof ViewerConnectMetadata) &&
                super.equals((ViewerConnectMetadata) obj) &&
                Objects.equals(this.appName, ((ViewerConnectMetadata) obj).appName) &&
                Objects.equals(this.appVersion, ((ViewerConnectMetadata) obj).appVersion) &&
                Objects.equals(this.OS, ((ViewerConnectMetadata) obj).OS) &&
                Objects.equals(this.browser, ((ViewerConnectMetadata) obj).browser);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal viewers always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(fipsCapable, secure, crypto, appName, appVersion, OS, browser);
    }
}
