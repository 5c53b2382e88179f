/*
 * A serializable value that pairs a port purpose with a protocol, compared and hashed on both
 * fields so it can serve as a map key or set member.
 */
package com.fennoza.server.cluster;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PortType implements Serializable {

    private PortPurpose type;
    private Protocol protocol;

    /**
     * Leaves both fields null until the setters fill them in.
     */
    public PortType() {
    }

    public PortType(PortPurpose type, Protocol protocol) {
        this.type = type;
        this.protocol = protocol;
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(type).append(protocol).toHashCode();
    }


    @Override
    public boolean equals(Object obj) {
        // EqualsBuilder treats two null fields as equal, so two default-constructed instances are
        // equal and, through HashCodeBuilder, share a hash code.
        if (obj instanceof PortType) {
            PortType pt = (PortType) obj;
            return new EqualsBuilder().append(type, pt.type).append(protocol, pt.protocol).isEquals();
        }
        return false;
    }


    public PortPurpose getType() {
        return type;
    }
    public void setType(PortPurpose type) {
        this.type = type;
    }
    public Protocol getProtocol() {
        return protocol;
    }
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
