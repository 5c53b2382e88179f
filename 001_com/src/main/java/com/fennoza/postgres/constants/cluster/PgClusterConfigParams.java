/*
 * Collects PostgreSQL configuration parameter names as constants, covering networking, connection
 * limits, logging, write-ahead log replication, standby settings and SSL file locations.
 */
package com.fennoza.postgres.constants.cluster;

public class PgClusterConfigParams {

    public static final String LISTEN_ADDRESSES = "listen_addresses";
    public static final String PORT = "port";
    public static final String IDLE_IN_TRANSACTION_SESSION_TIMEOUT = "idle_in_transaction_session_timeout";
    public static final String MAX_CONNECTIONS = "max_connections";
    public static final String LOGGING_COLLECTOR = "logging_collector";
    public static final String LOG_MIN_MESSAGES = "log_min_messages";
    public static final String WAL_LEVEL = "wal_level";
    public static final String WAL_KEEP_SEGMENTS = "wal_keep_segments";
    public static final String MAX_WAL_SENDERS = "max_wal_senders";
    public static final String HOT_STANDBY = "hot_standby";
    public static final String SYNCHRONOUS_STANDBY_NAMES = "synchronous_standby_names";
    /**
     * standby_mode and primary_conninfo are PostgreSQL standby recovery settings; primary_conninfo
     * takes a libpq connection string that names the primary.
     */
    public static final String STANDBY_MODE = "standby_mode";
    public static final String PRIMARY_CONNINFO = "primary_conninfo";
    /**
     * ssl takes on or off, matching ON and OFF in PgClusterConstants; the three file keys take
     * file names such as its server.key, server.crt and root.crt.
     */
    public static final String SSL = "ssl";
    public static final String SSL_KEY_FILE = "ssl_key_file";
    public static final String SSL_CA_FILE = "ssl_ca_file";
    public static final String SSL_CERT_FILE = "ssl_cert_file";
    
    

}
