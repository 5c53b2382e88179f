/*
 * An immutable audit payload holding three strings set by the constructor without defaults, so
 * unlike RestAPIRequestMetaData, nulls are kept as given.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The protocol (TVI) command behind an audit record: the command, the client and its address.
 */
public class TviRequestMetaData {
    private final String command;
    private final String client;
    private final String remoteAddress;

    public TviRequestMetaData( final String command, final String client, final String remoteAddress ) {
        this.command = command;
        this.client = client;
        this.remoteAddress = remoteAddress;
    }

    public String getCommand() {
        return command;
    }

    public String getClient() {
        return client;
    }

    /**
     * Serialised as remote_address to match the key used by the other request metadata.
     */
    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }
}
