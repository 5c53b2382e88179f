/*
 * Encoder form of connection metadata that adds no fields of its own and only supplies value
 * equality over the three inherited fields.
 */
package com.fennoza.server.data.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EncoderConnectMetadata extends ConnectMetadata
{
    public EncoderConnectMetadata(
            @JsonProperty("fips_capable") boolean fipsCapable,
            @JsonProperty("secure") boolean secure,
            @JsonProperty("crypto") String crypto
    )
    {
        super(fipsCapable, secure, crypto);
    }

    /**
     * Matches only other EncoderConnectMetadata instances, so a ViewerConnectMetadata with
     * identical base fields compares unequal. The cast selects the protected field-by-field
     * overload.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                (obj instanceof EncoderConnectMetadata) &&
                super.equals((EncoderConnectMetadata) obj);
    }

    /**
     * Consistent with equals: equal objects always share this value.
     */
    @Override
    public int hashCode() {
        return EncoderConnectMetadata.class.getName().hashCode();
    }
}
