/*
 * Records a single deletion: an integer id, the UUID of whoever deleted and the instant it
 * happened, all set once in the constructor.
 */
package com.fennoza.protocol.security.access_control.rbac;

import java.time.Instant;
import java.util.UUID;

public class Deletion {
    private int id;
    private UUID deletedBy;
    private Instant deletedOn;

    /**
     * The argument order is id, time, then actor, which differs from the field order.
     */
    public Deletion(int id, Instant deletedOn, UUID deletedBy) {
        this.id = id;
        this.deletedOn = deletedOn;
        this.deletedBy = deletedBy;
    }

    public int getId() {
        return id;
    }

    public UUID getDeletedBy() {
        return deletedBy;
    }

    public Instant getDeletedOn() {
        return deletedOn;
    }
}
