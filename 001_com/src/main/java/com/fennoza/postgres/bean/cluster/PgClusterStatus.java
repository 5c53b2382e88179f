/*
 * Mutable status record for one cluster in a flock: its identity, heartbeat, message, sync rate
 * cap, flock role and status, a transaction timestamp and a version. An instance is built field by
 * field through the no-argument constructor and the setters, or taken as a snapshot of another
 * instance through the copy constructor.
 */
package com.fennoza.postgres.bean.cluster;

import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;

public class PgClusterStatus {

    private String id;
    private String name;
    private long heartbeat;
    private String message;
    private int maxSyncRate;
    private PgFlockClusterRole flockRole;
    private PgFlockClusterStatus flockStatus;
    private long flockXactTimestamp;
    private String version;

    public PgClusterStatus() {
    }

    /**
     * Copies every field from the source one by one, so the source must be non-null. Each field is
     * reassigned rather than mutated, so a later setter call on either instance does not change
     * the other. The role and status objects themselves are the same references the source holds.
     */
    public PgClusterStatus(PgClusterStatus clone) {
        this.id = clone.id;
        this.name = clone.name;
        this.heartbeat = clone.heartbeat;
        this.message = clone.message;
        this.maxSyncRate = clone.maxSyncRate;
        this.flockRole = clone.flockRole;
        this.flockStatus = clone.flockStatus;
        this.flockXactTimestamp = clone.flockXactTimestamp;
        this.version = clone.version;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(long heartbeat) {
        this.heartbeat = heartbeat;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PgFlockClusterRole getFlockRole() {
        return flockRole;
    }

    public void setFlockRole(PgFlockClusterRole flockRole) {
        this.flockRole = flockRole;
    }

    public PgFlockClusterStatus getFlockStatus() {
        return flockStatus;
    }

    public void setFlockStatus(PgFlockClusterStatus flockStatus) {
        this.flockStatus = flockStatus;
    }

    public long getFlockXactTimestamp() {
        return flockXactTimestamp;
    }

    public void setFlockXactTimestamp(long flockXactTimestamp) {
        this.flockXactTimestamp = flockXactTimestamp;
    }

    public int getMaxSyncRate() {
        return maxSyncRate;
    }

    public void setMaxSyncRate(int maxSyncRate) {
        this.maxSyncRate = maxSyncRate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
