/*
 * Gathers fixed values for setting up and running a PostgreSQL cluster member: timeouts,
 * environment variable names, configuration and marker file names, default settings, role clause
 * lists and the member states that count as still awaiting a sync.
 */
package com.fennoza.postgres.constants.cluster;

import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;

import java.util.Arrays;
import java.util.List;

public class PgClusterConstants {

    /**
     * Written as 600/2, so the value is 300.
     */
    public static final Integer DEFAULT_WATCHDOG_TIMEOUT = 600/2;
    public static final int SOCKET_TIMEOUT = 30;
    public static final int CONNECT_TIMEOUT = 5;
    public static final String DEFAULT_CHARSET = "UTF8";
    public static final String DEFAULT_SUPER_USER = "edgevis";
    public static final String PG_DATA_ENV_VARIABLE = "PGDATA";
    public static final String LC_MESSAGES_ENV_VARIABLE = "LC_MESSAGES";
    public static final String PG_PASSWORD_ENV_VARIABLE = "PGPASSWORD";
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String PANIC = "panic";
    public static final String CLUSTER_CONFIG_FILE = "postgresql.conf";
    public static final String PG_HBA_FILE = "pg_hba.conf";
    public static final String RECOVERY_CONFIG_FILE = "recovery.conf";
    public static final String RECOVERY_DONE_CONFIG_FILE = "recovery.done";
    public static final String SELF_PROMOTED_FLAG_FILE = "pgflock.promoting";
    /**
     * A String.format template; filling %s with node1 gives node1-rejoin.backup.zip.
     */
    public static final String REJOIN_BACKUP_FILE_TEMPLATE = "%s-rejoin.backup.zip";
    public static final String SYNC_INFO_FILE = "pg_sync.log";
    public static final String SYNC_ERROR_FILE = "pg_sync_failure.log";
    /**
     * Fifteen ticks at a sleep of 5000 each give a combined wait of 75000 in the sleep's unit.
     */
    public static final Integer MAX_STARTUP_WAIT_TICKS = 15;
    public static final Integer MAX_STARTUP_WAIT_SLEEP = 5000;
    public static final Integer WAL_KEEP_SEGMENTS_DEFAULT = 128;
    public static final Integer MAX_WAL_SENDERS_DEFAULT = 10;
    public static final String HOT_STANDBY = "hot_standby";
    public static final String SSL_KEY_FILE = "server.key";
    public static final String SSL_CERT_FILE = "server.crt";
    public static final String SSL_CA_FILE = "root.crt";
    public static final String DISABLE = "disable";
    public static final String REQUIRE = "require";
    /**
     * Computed as 5 * 60 * 1000 = 300000 and kept as a string; PostgreSQL reads a unitless value
     * of this setting in milliseconds, so this is five minutes.
     */
    public static final String IDLE_IN_TRANSACTION_SESSION_TIMEOUT = Long.toString(5 * 60 * 1000);
    public static final String POSIX = "POSIX";
    public static final String LOCALE_C = "C";
    public static final String PG_DUMP_ACL_SUFFIX = " ##PG DUMP ACL##";
    public static final String[] SUPER_USER_CLAUSES = { "SUPERUSER", "CREATEDB", "CREATEROLE", "INHERIT", "LOGIN"};
    public static final String[] REPLICATION_USER_CLAUSES = { "REPLICATION", "LOGIN"};
    public static final String ARCHIVE_DATA_KEY = "data";

    /**
     * Arrays.asList gives a fixed-size list, so adding or removing states throws
     * UnsupportedOperationException; five of the ten PgFlockClusterStatus values are here.
     */
    public static final List<PgFlockClusterStatus> PENDING_SYNC_STATES = Arrays.asList(new PgFlockClusterStatus[] {
            PgFlockClusterStatus.SYNCING, 
            PgFlockClusterStatus.SYNC_FAILED, 
            PgFlockClusterStatus.START_FAILED, 
            PgFlockClusterStatus.STALLED, 
            PgFlockClusterStatus.PENDING_INIT});

}
