/*
 * Immutable record of one login, made of a long timestamp, an address string and the connection
 * metadata, and exposed through getters only.
 */
package com.fennoza.server.data.model.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

public class LoginInfo
{
    private final long timestamp;
    private final String address;
    private final ConnectMetadata metadata;


    public LoginInfo(long timestamp, String address, ConnectMetadata metadata)
    {
        this.timestamp = timestamp;
        this.address = address;
        this.metadata = metadata;
    }

    /**
     * NON_EMPTY leaves the key out of the JSON when the address is null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getAddress()
    {
        return address;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public ConnectMetadata getMetadata()
    {
        return metadata;
    }

    /**
     * Metadata is compared through its own equals, so two plain ConnectMetadata instances match
     * only when they are the same object.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj != null &&
                obj instanceof LoginInfo &&
                timestamp == ((LoginInfo) obj).timestamp &&
                Objects.equals(address, ((LoginInfo) obj).address) &&
                Objects.equals(metadata, ((LoginInfo) obj).metadata);
    }
}
