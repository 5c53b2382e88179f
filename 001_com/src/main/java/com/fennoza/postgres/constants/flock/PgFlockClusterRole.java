/*
 * Names the two roles a cluster member can hold: leader or hot standby.
 */
package com.fennoza.postgres.constants.flock;

public enum PgFlockClusterRole {
    LEADER,
    HOT_STANDBY
}
