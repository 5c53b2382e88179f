/*
 * An immutable audit payload set entirely by its constructor. Only the remote address getter
 * carries an explicit JSON name.
 */
package com.fennoza.server.logging.model.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A refused connection: where it came from, the server port and protocol it reached, and why it
 * was refused.
 */
public class FailedConnectionMetaData {
    private final String remoteAddress;
    /**
     * Stored as given; there is no range check, so 0 or negative values pass through.
     */
    private final int port;
    private final String protocol;
    private final String reason;

    public FailedConnectionMetaData( final String remoteAddress, final int port, final String protocol, final String reason ) {
        this.remoteAddress = remoteAddress;
        this.port = port;
        this.protocol = protocol;
        this.reason = reason;
    }

    /**
     * Serialised as remote_address rather than remoteAddress, the same key the other request
     * metadata classes use, so the address appears under one name across records.
     */
    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getReason() {
        return reason;
    }
}
