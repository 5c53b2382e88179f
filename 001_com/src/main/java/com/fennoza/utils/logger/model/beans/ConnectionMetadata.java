/*
 * Immutable value describing one connection for audit logging. Equality and hashing use all three
 * fields, so equal metadata can serve as a map or set key.
 */
package com.fennoza.utils.logger.model.beans;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Metadata of AuditLog connection events: the remote address, the local port it came in on and
 * the transport (TCP, UDP, MUX).
 */
public class ConnectionMetadata {

    private final String address;
    private final int port;
    private final String protocol;

    public ConnectionMetadata(String address, int port, String protocol) {
        this.address = address;
        this.port = port;
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than getClass, so an instance of a subclass with the same three fields
        // compares equal.
        if (!(o instanceof ConnectionMetadata)) {
            return false;
        }
        ConnectionMetadata that = (ConnectionMetadata) o;
        return new EqualsBuilder()
                .append(port, that.port)
                .append(address, that.address)
                .append(protocol, that.protocol)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd initial value and an odd multiplier, which 17 and 37
        // are; hashing the same three fields that equals compares keeps equal objects' hashes
        // equal.
        return new HashCodeBuilder(17, 37)
                .append(address)
                .append(port)
                .append(protocol)
                .toHashCode();
    }
}
