/*
 * Classifies topology events as a leader change, a structure change or a cluster state change.
 */
package com.fennoza.postgres.constants.flock;

public enum PgFlockTopologyEventType {
    LEADER_CHANGE,
    STRUCTURE_CHANGE,
    CLUSTER_STATE_CHANGE;
}
