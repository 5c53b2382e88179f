/*
 * Holds the connection details that viewer and encoder metadata share: the fips_capable flag, the
 * secure flag and a crypto string. Subclasses build their equals on the protected field comparison
 * at the bottom, so a plain ConnectMetadata keeps identity equality from Object.
 */
package com.fennoza.server.data.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Extra JSON keys are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectMetadata
{
    protected boolean fipsCapable;
    protected boolean secure;
    protected String crypto;

    public ConnectMetadata(
            @JsonProperty("fips_capable") boolean fipsCapable,
            @JsonProperty("secure") boolean secure,
            @JsonProperty("crypto") String crypto
    )
    {
        this.secure = secure;
        this.fipsCapable = fipsCapable;
        this.crypto = crypto;
    }

    @JsonProperty("secure")
    public boolean isSecure()
    {
        return secure;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    @JsonProperty("crypto")
    public String getCrypto()
    {
        return crypto;
    }

    public void setCrypto(String crypto)
    {
        this.crypto = crypto;
    }

    @JsonProperty("fips_capable")
    public boolean isFipsCapable()
    {
        return fipsCapable;
    }

    public void setFipsCapable(boolean fipsCapable)
    {
        this.fipsCapable = fipsCapable;
    }

    /**
     * This is an overload, not an override of equals(Object). It compares the three shared fields,
     * with crypto compared null-safely, and subclasses reach it by casting their argument.
     */
    protected boolean equals(ConnectMetadata connectMetadata) {
        return this.fipsCapable == connectMetadata.fipsCapable &&
                this.secure == connectMetadata.secure &&
                Objects.equals(this.crypto, connectMetadata.crypto);
    }
}
