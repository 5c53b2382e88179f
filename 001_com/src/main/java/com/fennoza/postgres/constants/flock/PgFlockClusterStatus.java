/*
 * Lists the lifecycle states a single cluster member can report, from starting through syncing to
 * fenced.
 */
package com.fennoza.postgres.constants.flock;

public enum PgFlockClusterStatus {
    ONLINE,
    OFFLINE,
    SYNCING,
    SYNC_FAILED,
    STALLED,
    PENDING_INIT,
    STARTING,
    START_FAILED,
    FENCED,
    JOIN_PENDING
    
}
