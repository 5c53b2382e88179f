/*
 * Gathers the metric name strings for the rate, failure rate and duration of fast and full syncs,
 * keeping each name in one shared constant.
 */
package com.fennoza.postgres.constants;

public class MetricsConstants {

    public static final String PGFLOCK_FAST_SYNC_RATE = "pgflock_fast_sync_rate";
    public static final String PGFLOCK_FULL_SYNC_RATE = "pgflock_full_sync_rate";
    public static final String PGFLOCK_FAST_SYNC_FAIL_RATE = "pgflock_fast_sync_fail_rate";
    public static final String PGFLOCK_FULL_SYNC_FAIL_RATE = "pgflock_full_sync_fail_rate";
    public static final String PGFLOCK_FAST_SYNC_TIME = "pgflock_fast_sync_time";
    public static final String PGFLOCK_FULL_SYNC_TIME = "pgflock_full_sync_time";
}
