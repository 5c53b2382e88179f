/*
 * Pairs a node's UUID with a display name, as a small value whose equality and hash both use
 * exactly these two fields.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import java.util.Objects;
import java.util.UUID;

public class SimpleNodeInfo {
    
    /**
     * Package-private, so code in this package can change them without the setters; changing
     * either while the object sits in a hash set breaks lookups.
     */
    UUID nodeId;
    String friendlyName;

    public SimpleNodeInfo() {}
    
    public SimpleNodeInfo(UUID nodeId, String friendlyName) {
        this.nodeId = nodeId;
        this.friendlyName = friendlyName;
    }

    public UUID getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(UUID nodeId) {
        this.nodeId = nodeId;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so an empty instance from the no-argument constructor still
        // hashes without error.
        return Objects.hash(this.nodeId, this.friendlyName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SimpleNodeInfo) {
            if (!Objects.equals(this.nodeId, ((SimpleNodeInfo)obj).nodeId)) {
                return false;
            } else if (!Objects.equals(this.friendlyName, ((SimpleNodeInfo)obj).friendlyName)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
