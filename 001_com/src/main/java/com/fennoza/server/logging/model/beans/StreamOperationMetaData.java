/*
 * An immutable audit payload fixed in the constructor. The NON_NULL annotation drops any null
 * field from the JSON.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * A stream opened, closed or kicked: the stream and its purpose, who asked and from where, the
 * encoder, and the error if the operation failed.
 */
@JsonInclude( JsonInclude.Include.NON_NULL )
public class StreamOperationMetaData {
    private final String stream;
    private final String purpose;
    private final String remoteAddress;
    private final String user;
    private final String encoder;
    /**
     * Null unless the operation failed, so successful operations produce no error key in the JSON.
     */
    private final String error;

    public StreamOperationMetaData( final String stream, final String purpose, final String remoteAddress, final String user, final String encoder, final Optional<String> error ) {
        this.stream = stream;
        this.purpose = purpose;
        this.remoteAddress = remoteAddress;
        this.user = user;
        this.encoder = encoder;
        // The Optional is unwrapped here so the class holds a plain String that NON_NULL can omit.
        // Passing null instead of Optional.empty() throws NullPointerException.
        this.error = error.orElse( null );
    }

    public String getStream() {
        return stream;
    }

    public String getPurpose() {
        return purpose;
    }

    /**
     * Named remote_address in JSON, like the other request metadata; all other keys use the getter
     * names.
     */
    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getUser() {
        return user;
    }

    public String getEncoder() {
        return encoder;
    }

    public String getError() {
        return error;
    }
}
