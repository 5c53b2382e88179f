/*
 * Grades overall flock health in five levels, from healthy through two degraded levels to failed.
 */
package com.fennoza.postgres.constants.flock;

public enum PgFlockStatus {
    HEALTHY,
    DEGRADED_SAFE,
    DEGRADED_CRITICAL,
    FAILED,
    UNAVAILABLE;

}
