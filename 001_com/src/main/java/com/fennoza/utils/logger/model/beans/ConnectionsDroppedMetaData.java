/*
 * Immutable value holding how many connections were dropped, used as audit metadata; equality and
 * hashing depend only on that count.
 */
package com.fennoza.utils.logger.model.beans;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Metadata of AuditLog Connections Dropped event
 */
public class ConnectionsDroppedMetaData {

    private final long connectionsDropped;

    public ConnectionsDroppedMetaData(long connectionsDropped) {
        this.connectionsDropped = connectionsDropped;
    }

    public long getConnectionsDropped() {
        return connectionsDropped;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses instanceof, so an instance of a subclass can compare equal to this class.
        if (!(o instanceof ConnectionsDroppedMetaData)) {
            return false;
        }
        ConnectionsDroppedMetaData that = (ConnectionsDroppedMetaData) o;
        return new EqualsBuilder()
                .append(connectionsDropped, that.connectionsDropped)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash uses only the count, matching equals, so equal instances hash alike.
        return new HashCodeBuilder(17, 37)
                .append(connectionsDropped)
                .toHashCode();
    }
}
