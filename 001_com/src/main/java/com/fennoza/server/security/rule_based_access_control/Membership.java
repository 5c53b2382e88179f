/*
 * Immutable, serializable record linking a principal to a group, with the membership's own id and
 * who added it and when. Equality and hashing use all five fields.
 */
package com.fennoza.server.security.rule_based_access_control;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.UUID;

/**
 * Representation of a group membership.
 */
public class Membership implements Serializable {

    private final UUID uuid;
    private final UUID principalId;
    private final UUID groupId;
    private final Timestamp addedOn;
    private final UUID addedBy;

    public Membership(UUID uuid, UUID principalId, UUID groupId, Timestamp addedOn, UUID addedBy) {
        this.uuid = uuid;
        this.principalId = principalId;
        this.groupId = groupId;
        this.addedOn = addedOn;
        this.addedBy = addedBy;
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getPrincipalId() {
        return principalId;
    }

    public UUID getGroupId() {
        return groupId;
    }

    public Timestamp getAddedOn() {
        // Returns a fresh Timestamp, so callers cannot change the stored one. Sub-millisecond
        // nanoseconds are dropped in the copy, and a null addedOn throws NullPointerException.
        return new Timestamp(addedOn.getTime());
    }

    public UUID getAddedBy() {
        return addedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Membership that = (Membership) o;
        // Two memberships with the same uuid but a different addedOn or addedBy compare unequal.
        // hashCode uses the same five fields.
        return Objects.equals(uuid, that.uuid) && Objects.equals(principalId, that.principalId) && Objects.equals(groupId, that.groupId) && Objects.equals(addedOn, that.addedOn) && Objects.equals(addedBy, that.addedBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, principalId, groupId, addedOn, addedBy);
    }
}
