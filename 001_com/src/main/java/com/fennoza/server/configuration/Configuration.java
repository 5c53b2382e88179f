package com.fennoza.server.configuration;

import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.cluster.ClusterNodeRole;
import com.fennoza.server.cluster.Port;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class contains all the configuration items for the Server.
 *
 * @see com.fennoza.protocol.configuration.Configuration
 */
public class Configuration extends com.fennoza.protocol.configuration.Configuration
{

    /**
     * The name of the bundled postgres package
     */
    public static final String PG_SQL_PACKAGE = "postgresql-9.6.5-x64.tar.gz";

    /**
     * The java driver class used for the apache derby database to support a thin client connection
     */
    public static final String DERBY_CLIENT_DRIVER = "org.apache.derby.jdbc.ClientDriver";


    /**
     * The java driver class used for postgres databases
     */
    public static final String PSQL_DRIVER = "org.postgresql.Driver";

    /**
     * The java driver class for ha-jdbc
     */
    public static final String HA_JDBC_DRIVER = "net.sf.hajdbc.sql.Driver";

  // The server properties configuration items
    /**
     * The name of the default configuration file
     */
    private static final String DEFAULT_CONFIGURATION_FILE = "config.ini";

    /**
     * The system property that points to user's config file location. If this is set, it will override the
     * DEFAULT_CONFIGURATION_FILE value
     */
    public static final String CONFIG_FILE_PROPERTY = "com.fennoza.server.config_file";

    /**
     * Name of file containing deployment config.
     */
    public static final String DEFAULT_DEPLOYMENT_FILE = "deploy.ini";

    /**
     * System property that points to file containing deployment config.
     */
    public static final String DEPLOYMENT_FILE_PROPERTY = "com.fennoza.server.deployment_file";


    /**
     * The server property key for the server name
     */
    public static final String SERVER_NAME            = "server_name";
    /**
     * The server property key for the server product name ("s200")
     */
    public static final String SERVER_PRODUCT_NAME    = "server_product_name";
    /**
     * The server property key for the server product version ("1.2")
     */
    public static final String SERVER_PRODUCT_VERSION = "server_product_version";
    /**
     * The server property key for the server release qualifier
     */
    public static final String SERVER_RELEASE_QUALIFIER = "server_release_qualifier";
    /**
     * The server property key for the license file location ("./licensefile")
     */
    public static final String LICENSE_LOCATION       = "license_location";
    /**
     * The server property key for the packet history buffer size
     */
    public static final String TRANSLATION_BUFFER_SIZE = "translation_buffer_size";
    /**
     * Packet time to live in ms
     */
    public static final String PACKET_TTL              = "packet_ttl";
    /**
     * Control timeout specified in ms used to close TCP connections
     */
    public static final String CONTROL_ACTIVE_TIMEOUT = "control_active_timeout";
    /**
     * Video Timeout specified in ms used to close UDP connections
     */
    public static final String VIDEO_ACTIVE_TIMEOUT   = "video_active_timeout";
    /**
     * The server property key for the control dead timeout
     */
    public static final String CONTROL_DEAD_TIMEOUT   = "control_dead_timeout";
    /**
     * The server property key for the control reconnect timeout
     */
    public static final String CONTROL_RECONNECT_TIMEOUT   = "control_reconnect_timeout";
    /**
     * The server property key for the control pending timeout
     */
    public static final String CONTROL_PENDING_TIMEOUT = "control_pending_timeout";
    /**
     *  The server property key for the maximum number of connections that are allowed during a time before a connection
     *  exists the identification state.
     */
    public static final String MAX_UNIDENTIFIED_TCP_CONNECTIONS = "max_unidentified_tcp_connections";
    /**
     * The keep alive response timeout to be sent to the client
     * If a client does not respond within this timeout it will be disconnected
     */
    public static final String KEEP_ALIVE_RESPONSE_TIMEOUT = "keep_alive_response_timeout";
    /**
     * The response timeout/proccessing timeout to be sent to the client
     * If a client does not respond within this timeout it will be sent an in process message.
     */
    public static final String RESPONSE_TIMEOUT = "response_timeout";
    /**
     * The server property key for enabling/disabling multicast
     */
    public static final String MULTICAST_ENABLE = "enable_multicast";
    /**
     * Autoconfigure of the multicast port
     */
    public static final String MULTICAST_AUTO_PORT_CFG = "multicast_auto_port_cfg";
    /**
     * The server property key for the multicast group that is used
     */
    public static final String MULTICAST_GROUP = "multicast_group";
    /**
     * The server property key for the multicast port range
     */
    public static final String MULTICAST_PORT_RANGE = "multicast_port_range";
    /**
     * The server property key for the time to live for multicast packets
     */
    public static final String MULTICAST_TTL = "multicast_ttl";
    /**
     * The server property key for the drop stream timeout
     */
    public static final String UNUSED_VIDEO_DROP_STREAM_TIMEOUT = "unused_video_drop_stream_timeout";
    /**
     * The server property key for the drop stream timeout
     */
    public static final String UNUSED_DATA_DROP_STREAM_TIMEOUT = "unused_data_drop_stream_timeout";
    /**
     * The server property key for the maximum stream open attempts
     */
    public static final String MAX_OPEN_STREAM_ATTEMPTS = "max_open_stream_attempts";
    /**
     * The server property key for the maximum retry attempts for failed UDP open requests
     */
    public static final String UDP_OPEN_FAILURE_LIMIT = "udp_open_failure_limit";
    /**
     * The server property key for the maximum stream repair attempts
     */
    public static final String MAX_REPAIR_STREAM_ATTEMPTS = "max_repair_stream_attempts";
    /**
     * The server property key for the open stream timeout
     */
    public static final String OPEN_STREAM_TIMEOUT = "open_stream_timeout";
    /**
     * The server property key for the repair stream timeout
     */
    public static final String REPAIR_STREAM_TIMEOUT = "repair_stream_timeout";
    /**
     * The server property key for the keep alive check interval
     */
    public static final String KEEP_ALIVE_CHECK_INTERVAL = "keep_alive_check_interval";
    /**
     * The server property key for the keep alive check interval for UDP ports
     */
    public static final String UDP_KEEP_ALIVE_CHECK_INTERVAL = "udp_keep_alive_check_interval";
    /**
     * The server property key for the security association lifetime
     */
    public static final String SA_LIFETIME = "sa_lifetime";
    /**
     * The server property key for the security association lifetime overlap
     */
    public static final String SA_REMOVE_DELAY = "sa_remove_delay";
    /**
     * The server property key for the URL to the application store database
     */
    public static final String APP_DB_URL = "app_db_url";
    /**
     * The server property key for the URL to the application store database that indicates persistence should be disabled
     */
    public static final String APP_DB_READ_ONLY_URL = "app_db_read_only_url";
    /**
     * The server property key for the java driver class to use for the application store database
     */
    public static final String APP_DB_DRIVER = "app_db_driver";
    /**
     * The server property key for the username to use when connecting to the application store database
     */
    public static final String APP_DB_USERNAME = "app_db_username";
    /**
     * The server property key for the password to use when connecting to the application store database (default is "")
     */
    public static final String APP_DB_PASSWORD = "app_db_password";
    /**
     * The server property key for the name of the table to which records should be logged
     */
    public static final String ACCESS_LOG_DB_TABLENAME = "accesslog_db_tablename";
    /**
     * The server property key for interval between database maintenance tasks
     */
    public static final String APP_DB_MAINTENANCE_INTERVAL = "app_db_maintenance_interval";
    /**
     * The server property key for enabling/disabling the db maintenance
     */
    public static final String APP_DB_MAINTENANCE_ENABLED = "app_db_maintenance_enabled";
    /**
     * The configuration item for the minimum amount of space required on the drive in order not to auto reap
     */
    public static final String APP_DB_SPACE_THRESHOLD = "app_db_min_drivespace";
    /**
     * The configuration item for the max number of records before reaping.
     */
    public static final String APP_DB_REAP_SIZE = "app_db_reap_maxsize";
    /**
     * The configuration item for the number of records to keep when the database is filling up.
     */
    public static final String APP_DB_REAP_KEEP_SIZE = "app_db_keep_minsize";
    /**
     * True/False indicator as to whether the database server should run or not.
     */
    public static final String DERBY_NETWORK_SERVER_ENABLED = "derby_network_server_enabled";
    /**
     * The internal IP address for the server.
     */
    public static final String INTERNAL_IP = "internal_ip";
    /**
     * The port number the server should listen on for incoming connections.
     */
    public static final String DERBY_NETWORK_SERVER_PORT = "derby_network_server_port";
    /**
     * The name server will use when communicating with a cluster.
     */
    public static final String CLUSTER_NODE_NAME = "cluster_node_name";
    /**
     * The time (in seconds) deep sleeping nodes should wake up every to confirm they are alive.
     */
    public static final String DEEP_SLEEP_WAKEUP_TIME_SECS = "deep_sleep_wakeup_secs";
    /**
     * The file name where the TLS certificates are stored.
     */
    public static final String SERVER_CERTIFICATE_FILE = "server_cert_file";
    /**
     * Property for the password on the keystore (certs file)
     */
    public static final String CERT_KEYSTORE_PASSWORD = "cert_keystore_password";
    /**
     * Property for the web server's private key file
     */
    public static final String WEB_SERVER_KEY_FILE = "web_server_key_file";
    /**
     * Property for the web server's certificate's file
     */
    public static final String WEB_SERVER_CERT_FILE = "web_server_cert_file";
    /**
     * The password on web server's private key file
     */
    public static final String WEB_SERVER_KEY_PASSWORD = "web_server_key_password";
    /**
     * Password for a temporary private key used to write out access tokens.
     */
    public static final String OAUTH_ACCESS_KEY_PASSWORD = "oauth_access_key_password";
    /**
     * Password for a temporary private key used to write out the refresh mechanism to extend an access token after it expires.
     */
    public static final String OAUTH_REFRESH_KEY_PASSWORD = "oauth_refresh_key_password";
    /**
     * Key reference id for access token
     */
    public static final String OAUTH_ACCESS_KEY_ID = "oauth_access_key_id";
    /**
     * Key reference id for refresh token
     */
    public static final String OAUTH_REFRESH_KEY_ID = "oauth_refresh_key_id";
    /**
     * The URL prefix of the cams web application
     */
    public static final String CAMS_URL_PREFIX = "cams_url_prefix";
    /**
     * Type of the cams database
     */
    public static final String CAMS_DATABASE_TYPE = "cams_database_type";
    /**
     * Driver class of the cams database
     */
    public static final String CAMS_DATABASE_DRIVERCLASS = "cams_database_driverclass";
    /**
     * Connection url of the cams database
     */
    public static final String CAMS_DATABASE_URL = "cams_database_url";
    /**
     * Username for the cams database
     */
    public static final String CAMS_DATABASE_USERNAME = "cams_database_username";
    /**
     * Password for the cams database
     */
    public static final String CAMS_DATABASE_PASSWORD = "cams_database_password";
    /**
     * Driver class of the config database
     */
    public static final String CONFIGDB_DATABASE_DRIVERCLASS = "configdb_database_driverclass";
    /**
     * Connection url of the config database
     */
    public static final String CONFIGDB_DATABASE_URL = "configdb_database_url";
    /**
     * Username for the config database
     */
    public static final String CONFIGDB_DATABASE_USERNAME = "configdb_database_username";
    /**
     * Password for the config database
     */
    public static final String CONFIGDB_DATABASE_PASSWORD = "configdb_database_password";
    /**
     * The URL prefix of the configdb web application
     */
    public static final String CONFIGDB_URL_PREFIX = "configdb_url_prefix";
    /**
     * The server property key to indicate that the web manager should be enabled
     */
    public static final String WEB_MANAGER_ENABLE = "enable_web_manager";
    /**
     * The server property key for the web inactive session timeout
     */
    public static final String WEB_SESSION_INACTIVE_TIMEOUT = "web_session_inactive_timeout";
    /**
     * The server property key for the web server's HTTP port number
     */
    public static final String WEB_MANAGER_HTTP_PORT = "web_manager_http_port";
    /**
     * The server property key for the web server's HTTPS port number
     */
    public static final String WEB_MANAGER_HTTPS_PORT = "web_manager_https_port";
    /**
     * The configuration item that stores the user preference for domain string usage ("Domain", "Study", etc)
     */
    public static final String DOMAIN_ALIAS = "domain_alias";
    /**
     * The configuration item that specifies maximum data usage for transmitting and receiving in Mb/s
     */
    public static final String DATA_TRANSMIT_AND_RECEIVE_MAX = "data_transmit_and_receive_max";
    /**
     * The data usage threshold (as a percentage of the max) that causes the server to degrade video quality.
     */
    public static final String DATA_TRANSMIT_AND_RECEIVE_THRESHOLD = "data_transmit_and_receive_threshold";
    /**
     * The percentage that the server will use to reduce non-essential throughput
     */
    public static final String DATA_TRANSMIT_AND_RECEIVE_PERCENT_REDUCTION = "data_transmit_and_receive_percent_reduction";
    /**
     * The number of milliseconds to wait before polling the system mbeans for data usage.
     */
    public static final String GRACEFUL_DEGRADATION_POLL_INTERVAL = "graceful_degradation_poll_interval";
    /**
     * The number of milliseconds to wait before polling the system mbeans for data usage.
     */
    public static final String MBEAN_POLL_INTERVAL = "mbean_poll_interval";
    /**
     * Whether or not to set the runtime system property java.library.path - windows only.
     */
    public static final String SET_RUNTIME_LIBRARY_PATH = "set_runtime_library_path";
    /**
     * Holds the location of the external messaging server used by push notification service.
     */
    public static final String MESSAGING_SERVER_URL_PREFIX = "messaging_server_url_prefix";
    /**
     * Setting to indicate cardboard_fish should be enabled or not.
     */
    public static final String CARDBOARD_FISH_ENABLED = "cardboard_fish_enabled";
    /**
     * Settings that allows runtime configuement of cardboard.fish
     */
    public static final String CARDBOARD_FISH_CONFIG = "cardboard_fish_config";
    /**
     * Setting to indicate mail should be enabled or not.
     */
    public static final String MAIL_ENABLED = "mail_enabled";
    /**
     * Settings that allows runtime configuration of mail
     */
    public static final String MAIL_CONFIG = "mail_config";
    /**
     * Setting to indicate push notification should be enabled or not.
     */
    public static final String PUSH_ENABLED = "push_enabled";
    /**
     * Setting to indicate firmware upload persistence should be enabled or not.
     */
    public static final String FIRMWARE_UPLOAD_PERSISTANCE_ENABLED = "firmware_upload_persistance_enabled";
    /**
     * The duration it takes the server to restart in the event a firmware upload is in progress.
     */
    public static final String FIRMWARE_UPLOAD_RESTART_INTERVAL = "firmware_upload_restart_interval";
    /**
     * True/False indicator as to the whether this node joins a clustered deployment or not.
     */
    public static final String CLUSTER_CAPABLE = "cluster_capable";
    /**
     * When locked the ec will not be able to write to the cluster_capable flag from e.g. EC manager
     */
    public static final String CLUSTER_CAPABLE_LOCKED = "cluster_capable_locked";
    /**
     * Terms of service for ACME providers.
     */
    public static final String ACME_TERMS = "acme_terms";
    /**
     * Root URL for any ACME Provider.
     */
    public static final String ACME_ROOT = "acme_root";
    /**
     * The hour at which folks whose certs are about to expire should have their certs renewed.
     * This hour is computed in 24 hour format based on the server clock.  0 is midnight.
     */
    public static final String SSL_RENEWAL_HOUR = "ssl_renewal_hour";
    /**
     * Container for the IP mapping to use for Appliances if
     * this server is running behind a NAT booster
     */
    public static final String REMOTE_IP = "remote_ip";
    /**
     * CONFIG FILE ONLY - Container for the ports and protocols mapping to use for Appliances if
     * this server is running behind a NAT booster
     */
    public static final String CONTROL_PORTS = "control_ports";
    /**
     * The indicator for how load balancing will behave in a clustered configuration
     */
    public static final String CLUSTER_BALANCING_POLICY = "cluster_balancing_policy";

    /**
     * The indicator of which remote cluster node should be the master node
     */
    public static final String PREFERRED_CLUSTER_NODE = "preferred_cluster_node";

    /**
     * The unique identifier for the node in the  cluster
     */
    public static final String SERVER_NODE_UUID = "server_node_uuid";

    /**
     * The affinity to a domain for this node to be in the cluster.
     */
    public static final String DOMAIN_AFFINITY = "domain_affinity";
    /**
     * The location of the source DB for the RBAC converter.
     */
    public static final String RBAC_CONVERTER_SOURCE_URL = "rbac_converter_source_url";
    /**
     * The name of the source config DB for the RBAC converter.
     */
    public static final String RBAC_CONVERTER_SOURCE_CONFIGDB = "rbac_converter_source_configdb";
    /**
     * The name of the source cams DB for the RBAC converter.
     */
    public static final String RBAC_CONVERTER_SOURCE_CAMSDB = "rbac_converter_source_camsdb";
    /**
     * The maximum number of new incoming connections allowed in 1 second from this IP.
     */
    public static final String NEW_CONNECTIONS_PER_SEC = "new_connections_per_sec";

    /**
     * The db choice; either DERBY or POSTGRES
     */
    public static final String DB_CHOICE = "db_choice";
    /**
     * port of pg sql
     */
    public static final String PG_SQL_PORT = "pg_sql_port";
    /**
     * location of pg sql data dir
     */
    public static final String PG_SQL_DATA_DIR = "pg_sql_data_dir";
    /**
     * location of pg sql bin dir
     */
    public static final String PG_SQL_BIN_DIR = "pg_sql_bin_dir";
    /**
     * configures if postgres does logging or not
     */
    public static final String PG_SQL_LOG_ENABLED = "pg_sql_log_enabled";

    /**
     * admin user to access pg sql, for initialisation only
     */
    public static final String PG_ADMIN_USER = "pg_admin_user";
    /**
     * admin password to access pg sql
     */
    public static final String PG_ADMIN_PASSWORD = "pg_admin_password";
    /**
     * init url to access pg sql before issuing commands to configure master replication (can be connected to the default db "postgres")
     */
    public static final String PG_ADMIN_URL = "pg_init_url";
    /**
     * user to access pg sql (not the production user, but the user that is used for creating the replication cluster)
     */
    public static final String PG_REP_USER = "pg_rep_user";
    /**
     * password to access pg sql
     */
    public static final String PG_REP_PASSWORD = "pg_rep_pass";
    /**
     * pg sql connection url for pg flock manager application
     */
    public static final String PG_FLOCK_MANAGEMENT_URL = "pg_flock_management_url";
    /**
     * the time between polls when the database is up
     */
    public static final String PG_FLOCK_POLLING_SECONDS = "pg_flock_polling_seconds";
    /**
     * the time between polls when the database is down - the tricky one
     */
    public static final String PG_FLOCK_PROMOTE_SECONDS = "pg_flock_promote_seconds";
    /**
     * the time to tolerate for replication events to take place before the flock management decides to restore the databases
     */
    public static final String PG_FLOCK_STALL_TIMEOUT = "pg_flock_stall_timeout_seconds";
    /**
     * the time to wait on db boot up before we give up
     */
    public static final String PG_FLOCK_START_TIMEOUT = "pg_flock_start_timeout_seconds";

    /**
     * Whether peripheral data being exchanged should be ssl or not
     */
    public static final String PG_FLOCK_SSL = "pg_flock_ssl";

    /**
     * The replication name for this flock instance
     */
    public static final String PG_FLOCK_LOCAL_NAME = "pg_flock_local_name";
    /**
     * A field that flock uses to decipher the id of the cluster in contextual operations
     */
    public static final String PG_FLOCK_LOCAL_ID = "pg_flock_local_id";

    /**
     * The directory to back up postgres to in snapshots
     */
    public static final String PG_SNAPSHOT_DIRECTORY = "db_snapshots_dir";
    /**
     * Max number of snapshots to store and rotate.
     */
    public static final String PG_MAX_SNAPSHOTS = "db_snapshots_count";

    /**
     * Whether to enable or disable client compatibility mode.
     */
    public static final String CLIENT_COMPATIBILITY_MODE = "client_compatibility_mode";
    /**
     * A comma delimited list of roles that a node either is starting in, or has been designated to be in
     */
    public static final String CLUSTER_NODE_ROLES = "cluster_node_roles";
    /**
     * Pair code for the db introduction process
     */
    public static final String DB_PAIRING_CODE = "db_pairing_code";
    /**
     * DB pair code expiry time
     */
    public static final String DB_PAIRING_EXPIRY = "db_pairing_expiry";
    /**
     * lockdown of the db, used when initialising flock clustering
     */
    public static final String DB_LOCKDOWN_ENABLED = "db_lockdown_enabled";
    /**
     * flag indicating node is in enterprise mode
     */
    public static final String ENTERPRISE = "enterprise";
    /**
     * Days of event records to keep
     */
    public static final String EVENTS_DB_DAYS_RECORD = "events_db_days_record";
    /**
     * Max number of records to scan before rolling over to maximize throughput
     */
    public static final String EVENTS_DB_DAYS_RECORD_BATCH = "events_db_days_record_batch";
    /**
     * Directory for archiving events prior to purging
     */
    public static final String DB_ARCHIVE_DIRECTOR = "db_archive_dir";

    /**
     * Url to metrics database
     */
    public static final String METRICS_DATABASE_URL = "metrics_database_url";

    /**
     * Driver to metrics database
     */
    public static final String METRICS_DATABASE_DRIVER = "metrics_database_driver";

    /**
     * Username for to metrics database
     */
    public static final String METRICS_DATABASE_USERNAME = "metrics_database_username";

    /**
     * Password for metrics database
     */
    public static final String METRICS_DATABASE_PASSWORD = "metrics_database_password";

    /**
     * Minutes between purging entries from the metrics db
     */
    public static final String METRICS_PURGE_TIME_MINUTES = "metrics_purge_time_minutes";
    /**
     * Enable logging for the Apache ignite api
     */
    public static final String IGNITE_LOGGING_ENABLED = "ignite_logging_enabled";

    /**
     * External db
     */
    public static final String EXTERNAL_DATABASE_USERNAME = "external_database_username";
    public static final String EXTERNAL_DATABASE_PASSWORD = "external_database_password";
    public static final String EXTERNAL_DATABASE_HOST = "external_database_host";
    public static final String EXTERNAL_DATABASE_PORT = "external_database_port";
    public static final String EXTERNAL_DATABASE_NAME = "external_database_name";
    public static final String EXTERNAL_DATABASE_URL = "external_database_url";

    /**
     * The API path for the multi factor auth registration page
     */
    public static final String MFA_REGISTRATION_PATH = "totp_registration_path";

    /**
     * Records which set of stock defaults the stored values match; upgradeDefaults reads and then
     * restamps it.
     */
    public static final String CONFIG_DEFAULTS_VERSION = "config_defaults_version";

    public static final String RESET_PUB_KEY_PATH = "reset_public_key_path";

    public static final String TEST_MODE = "test_mode";

    public static final String OBJECT_STORE_PATH = "object_store_path";

    /**
     * upgradeDefaults writes this into CONFIG_DEFAULTS_VERSION on every start. When raising it,
     * add a branch in upgradeDefaults for the previous number, or files stamped with that number
     * are never migrated.
     */
    private static final String CONFIG_DEFAULTS_VERSION_CURRENT = "3";
    // contains all valid property names for this class
    private static final Set<String> PROP_NAMES = new HashSet<String>();
    // initialize the property names set
    static
    {
        // Names in this set are stored in m_props and are always offered by persist. Any other
        // name is handed to the base configuration.
        PROP_NAMES.add(SERVER_NAME);
        PROP_NAMES.add(SERVER_PRODUCT_NAME);
        PROP_NAMES.add(SERVER_PRODUCT_VERSION);
        PROP_NAMES.add(SERVER_RELEASE_QUALIFIER);
        PROP_NAMES.add(TRANSLATION_BUFFER_SIZE);
        PROP_NAMES.add(PACKET_TTL);
        PROP_NAMES.add(CONTROL_ACTIVE_TIMEOUT);
        PROP_NAMES.add(VIDEO_ACTIVE_TIMEOUT);
        PROP_NAMES.add(CONTROL_DEAD_TIMEOUT);
        PROP_NAMES.add(CONTROL_RECONNECT_TIMEOUT);
        PROP_NAMES.add(CONTROL_PENDING_TIMEOUT);
        PROP_NAMES.add(UNUSED_VIDEO_DROP_STREAM_TIMEOUT);
        PROP_NAMES.add(UNUSED_DATA_DROP_STREAM_TIMEOUT);
        // This literal key has no constant. Keep it in step with the same literal in loadDefaults.
        PROP_NAMES.add("key_frame_request_delay");
        PROP_NAMES.add(MAX_OPEN_STREAM_ATTEMPTS);
        PROP_NAMES.add(UDP_OPEN_FAILURE_LIMIT);
        PROP_NAMES.add(MAX_REPAIR_STREAM_ATTEMPTS);
        PROP_NAMES.add(OPEN_STREAM_TIMEOUT);
        PROP_NAMES.add(REPAIR_STREAM_TIMEOUT);
        PROP_NAMES.add(KEEP_ALIVE_CHECK_INTERVAL);
        PROP_NAMES.add(UDP_KEEP_ALIVE_CHECK_INTERVAL);
        PROP_NAMES.add(LICENSE_LOCATION);
        PROP_NAMES.add(MAX_UNIDENTIFIED_TCP_CONNECTIONS);
        PROP_NAMES.add(KEEP_ALIVE_RESPONSE_TIMEOUT);
        PROP_NAMES.add(RESPONSE_TIMEOUT);

        PROP_NAMES.add(SA_LIFETIME);
        PROP_NAMES.add(SA_REMOVE_DELAY);

        PROP_NAMES.add(APP_DB_URL);
        PROP_NAMES.add(APP_DB_READ_ONLY_URL);
        PROP_NAMES.add(APP_DB_DRIVER);
        PROP_NAMES.add(APP_DB_USERNAME);
        PROP_NAMES.add(APP_DB_PASSWORD);
        PROP_NAMES.add(APP_DB_MAINTENANCE_INTERVAL);
        PROP_NAMES.add(APP_DB_MAINTENANCE_ENABLED);
        PROP_NAMES.add(ACCESS_LOG_DB_TABLENAME);
        PROP_NAMES.add(APP_DB_SPACE_THRESHOLD);
        PROP_NAMES.add(APP_DB_REAP_SIZE);
        PROP_NAMES.add(APP_DB_REAP_KEEP_SIZE);

        PROP_NAMES.add(DERBY_NETWORK_SERVER_ENABLED);
        PROP_NAMES.add(INTERNAL_IP);
        PROP_NAMES.add(DERBY_NETWORK_SERVER_PORT);
        PROP_NAMES.add(CLUSTER_NODE_NAME);
        PROP_NAMES.add(DEEP_SLEEP_WAKEUP_TIME_SECS);

        PROP_NAMES.add(MULTICAST_ENABLE);
        PROP_NAMES.add(MULTICAST_AUTO_PORT_CFG);
        PROP_NAMES.add(MULTICAST_GROUP);
        PROP_NAMES.add(MULTICAST_PORT_RANGE);
        PROP_NAMES.add(MULTICAST_TTL);

        PROP_NAMES.add(SERVER_CERTIFICATE_FILE);
        PROP_NAMES.add(CERT_KEYSTORE_PASSWORD);
        PROP_NAMES.add(WEB_SERVER_KEY_FILE);
        PROP_NAMES.add(WEB_SERVER_CERT_FILE);
        PROP_NAMES.add(WEB_SERVER_KEY_PASSWORD);
        PROP_NAMES.add(OAUTH_ACCESS_KEY_PASSWORD);
        PROP_NAMES.add(OAUTH_REFRESH_KEY_PASSWORD);
        PROP_NAMES.add(OAUTH_ACCESS_KEY_ID);
        PROP_NAMES.add(OAUTH_REFRESH_KEY_ID);

        PROP_NAMES.add(WEB_MANAGER_ENABLE);
        PROP_NAMES.add(WEB_SESSION_INACTIVE_TIMEOUT);
        PROP_NAMES.add(WEB_MANAGER_HTTP_PORT);
        PROP_NAMES.add(WEB_MANAGER_HTTPS_PORT);

        PROP_NAMES.add(CAMS_URL_PREFIX);
        PROP_NAMES.add(CAMS_DATABASE_TYPE);
        PROP_NAMES.add(CAMS_DATABASE_DRIVERCLASS);
        PROP_NAMES.add(CAMS_DATABASE_URL);
        PROP_NAMES.add(CAMS_DATABASE_USERNAME);
        PROP_NAMES.add(CAMS_DATABASE_PASSWORD);
        PROP_NAMES.add(CONFIGDB_DATABASE_DRIVERCLASS);
        PROP_NAMES.add(CONFIGDB_DATABASE_URL);
        PROP_NAMES.add(CONFIGDB_DATABASE_USERNAME);
        PROP_NAMES.add(CONFIGDB_DATABASE_PASSWORD);
        PROP_NAMES.add(CONFIGDB_URL_PREFIX);
        PROP_NAMES.add(DOMAIN_ALIAS);

        PROP_NAMES.add(DATA_TRANSMIT_AND_RECEIVE_MAX);
        PROP_NAMES.add(DATA_TRANSMIT_AND_RECEIVE_THRESHOLD);
        PROP_NAMES.add(DATA_TRANSMIT_AND_RECEIVE_PERCENT_REDUCTION);
        PROP_NAMES.add(MBEAN_POLL_INTERVAL);
        PROP_NAMES.add(GRACEFUL_DEGRADATION_POLL_INTERVAL);
        PROP_NAMES.add(SET_RUNTIME_LIBRARY_PATH);
        PROP_NAMES.add(MESSAGING_SERVER_URL_PREFIX);
        PROP_NAMES.add(CARDBOARD_FISH_ENABLED);
        PROP_NAMES.add(CARDBOARD_FISH_CONFIG);
        PROP_NAMES.add(MAIL_ENABLED);
        PROP_NAMES.add(MAIL_CONFIG);
        PROP_NAMES.add(PUSH_ENABLED);

        PROP_NAMES.add(FIRMWARE_UPLOAD_PERSISTANCE_ENABLED);
        PROP_NAMES.add(FIRMWARE_UPLOAD_RESTART_INTERVAL);
        PROP_NAMES.add(ACME_TERMS);
        PROP_NAMES.add(ACME_ROOT);
        PROP_NAMES.add(SSL_RENEWAL_HOUR);
        PROP_NAMES.add(CLUSTER_CAPABLE);
        PROP_NAMES.add(CLUSTER_CAPABLE_LOCKED);
        PROP_NAMES.add(REMOTE_IP);
        PROP_NAMES.add(CONTROL_PORTS);
        PROP_NAMES.add(CLUSTER_BALANCING_POLICY);
        PROP_NAMES.add(PREFERRED_CLUSTER_NODE);
        PROP_NAMES.add(SERVER_NODE_UUID);
        PROP_NAMES.add(DOMAIN_AFFINITY);
        PROP_NAMES.add(RBAC_CONVERTER_SOURCE_URL);
        PROP_NAMES.add(RBAC_CONVERTER_SOURCE_CONFIGDB);
        PROP_NAMES.add(RBAC_CONVERTER_SOURCE_CAMSDB);
        PROP_NAMES.add(NEW_CONNECTIONS_PER_SEC);

        PROP_NAMES.add(DB_CHOICE);
        PROP_NAMES.add(PG_SQL_PORT);
        PROP_NAMES.add(PG_SQL_DATA_DIR);
        PROP_NAMES.add(PG_SQL_BIN_DIR);
        PROP_NAMES.add(PG_SQL_LOG_ENABLED);
        PROP_NAMES.add(PG_ADMIN_USER);
        PROP_NAMES.add(PG_ADMIN_PASSWORD);
        PROP_NAMES.add(PG_ADMIN_URL);
        PROP_NAMES.add(PG_REP_USER);
        PROP_NAMES.add(PG_REP_PASSWORD);
        PROP_NAMES.add(PG_FLOCK_MANAGEMENT_URL);
        PROP_NAMES.add(PG_FLOCK_POLLING_SECONDS);
        PROP_NAMES.add(PG_FLOCK_PROMOTE_SECONDS);
        PROP_NAMES.add(PG_FLOCK_STALL_TIMEOUT);
        PROP_NAMES.add(PG_FLOCK_START_TIMEOUT);
        PROP_NAMES.add(PG_FLOCK_SSL);
        PROP_NAMES.add(PG_FLOCK_LOCAL_NAME);
        PROP_NAMES.add(PG_FLOCK_LOCAL_ID);
        PROP_NAMES.add(PG_SNAPSHOT_DIRECTORY);
        PROP_NAMES.add(PG_MAX_SNAPSHOTS);

        PROP_NAMES.add(CLUSTER_NODE_ROLES);
        PROP_NAMES.add(DB_PAIRING_CODE);
        PROP_NAMES.add(DB_LOCKDOWN_ENABLED);
        PROP_NAMES.add(DB_PAIRING_EXPIRY);
        PROP_NAMES.add(CLIENT_COMPATIBILITY_MODE);

        PROP_NAMES.add(ENTERPRISE);

        // These key names come from EVKeyName.toString(), so renaming those enum values changes
        // the keys read from and written to the file.
        PROP_NAMES.add(EVKeyName.LOCAL_PRIVATE_RSA_KEY.toString());
        PROP_NAMES.add(EVKeyName.LOCAL_PUBLIC_RSA_KEY.toString());
        PROP_NAMES.add(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4.toString());
        PROP_NAMES.add(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4.toString());

        PROP_NAMES.add(DB_ARCHIVE_DIRECTOR);
        PROP_NAMES.add(EVENTS_DB_DAYS_RECORD);
        PROP_NAMES.add(EVENTS_DB_DAYS_RECORD_BATCH);

        PROP_NAMES.add(METRICS_DATABASE_URL);
        PROP_NAMES.add(METRICS_DATABASE_DRIVER);
        PROP_NAMES.add(METRICS_DATABASE_USERNAME);
        PROP_NAMES.add(METRICS_DATABASE_PASSWORD);
        PROP_NAMES.add(METRICS_PURGE_TIME_MINUTES);

        PROP_NAMES.add(IGNITE_LOGGING_ENABLED);

        PROP_NAMES.add(EXTERNAL_DATABASE_USERNAME);
        PROP_NAMES.add(EXTERNAL_DATABASE_PASSWORD);
        PROP_NAMES.add(EXTERNAL_DATABASE_HOST);
        PROP_NAMES.add(EXTERNAL_DATABASE_PORT);
        PROP_NAMES.add(EXTERNAL_DATABASE_NAME);
        PROP_NAMES.add(EXTERNAL_DATABASE_URL);

        PROP_NAMES.add(CONFIG_DEFAULTS_VERSION);
        PROP_NAMES.add(MFA_REGISTRATION_PATH);
        PROP_NAMES.add(RESET_PUB_KEY_PATH);
        PROP_NAMES.add(TEST_MODE);
        PROP_NAMES.add(OBJECT_STORE_PATH);
    }

    /**
     * null means not loaded yet. getProperty, setProperty, reset and persist synchronize on the
     * class; init() and initForTest() do not.
     */
    private static Properties m_props;
    protected static final String SYSTEM_PROPS_PREFIX = "com.fennoza.server.";

    /**
     * Loads the system properties for the server.  System properties
     * must start with "com.fennoza.server." to be loaded.
     */
    private static void loadSysProps()
    {
        // m_sys_props_loaded stops a second pass. Neither reset() nor initForTest() in this class
        // touches the flag.
        if ( !m_sys_props_loaded )
        {
            try
            {
                Enumeration enumerator = System.getProperties().keys();
                while ( enumerator.hasMoreElements() )
                {
                    Object k = enumerator.nextElement();
                    // System properties are a Hashtable with Object keys, so non-String keys can
                    // occur; they are skipped.
                    if ( k instanceof String )
                    {
                        String key = (String)k;
                        if ( key.startsWith( SYSTEM_PROPS_PREFIX ) )
                        {
                            // Only the last dot-separated segment becomes the key. For example,
                            // -Dcom.evs.server.packet_ttl=5000 sets packet_ttl to 5000, and so
                            // would -Dcom.evs.server.x.packet_ttl=5000. A key that itself contains
                            // a dot cannot be set this way. The launch properties for the config
                            // and deployment files also carry this prefix, so they are stored as
                            // config_file and deployment_file.
                            String[] p_name = key.split( "\\." );
                            // This runs after loadFromFile, so a system property overwrites the
                            // file's value for the same key. Keys outside PROP_NAMES go to the
                            // base configuration.
                            setProperty( p_name[p_name.length - 1], System.getProperty( key ) );
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                System.err.println( "Got exception trying to load system properties: "
                            + e.getMessage() );
            }
            // The flag is set even after an exception, so a failed pass is not retried. Properties
            // applied before the failure stay.
            m_sys_props_loaded = true;
        }
    }


    /**
     * Loads the default properties.
     */
    public static void loadDefaults()
    {
        com.fennoza.protocol.configuration.Configuration.loadDefaults();
        // Product version and release qualifier always come from VersionInfo, overriding any value
        // from the file or system properties.
        setProperty( SERVER_PRODUCT_VERSION, VersionInfo.getVersion() );
        setProperty( SERVER_RELEASE_QUALIFIER, VersionInfo.getReleaseQualifier() );
        // Each default applies only when the key is still null after the file and system
        // properties. An empty value counts as set and is kept.
        if ( getProperty( SERVER_NAME ) == null ) setProperty( SERVER_NAME, "" );
        if ( getProperty( SERVER_PRODUCT_NAME ) == null ) setProperty( SERVER_PRODUCT_NAME,
                    "s200" );
        if ( getProperty( LICENSE_LOCATION ) == null ) setProperty( LICENSE_LOCATION, "." );
        if ( getProperty( TRANSLATION_BUFFER_SIZE ) == null ) setProperty(
                    TRANSLATION_BUFFER_SIZE, "100" );
        if ( getProperty( PACKET_TTL ) == null ) setProperty( PACKET_TTL, "10000" );
        if ( getProperty( CONTROL_ACTIVE_TIMEOUT ) == null ) setProperty( CONTROL_ACTIVE_TIMEOUT,
                    "60000" ); // 1 minute
        if ( getProperty( VIDEO_ACTIVE_TIMEOUT ) == null ) setProperty( VIDEO_ACTIVE_TIMEOUT,
                    "6000" ); // 0.1 minute
        if ( getProperty( CONTROL_DEAD_TIMEOUT ) == null ) setProperty( CONTROL_DEAD_TIMEOUT,
                    "300000" ); // 5 minutes
        if ( getProperty( CONTROL_RECONNECT_TIMEOUT ) == null ) setProperty( CONTROL_RECONNECT_TIMEOUT,
                    "30000" ); // 1/2 minute
        if ( getProperty( CONTROL_PENDING_TIMEOUT ) == null ) setProperty( CONTROL_PENDING_TIMEOUT,
                    "5" );

        if ( getProperty( KEEP_ALIVE_RESPONSE_TIMEOUT ) == null ) setProperty( KEEP_ALIVE_RESPONSE_TIMEOUT,
                    "30000" ); //30 seconds
        if ( getProperty( RESPONSE_TIMEOUT ) == null ) setProperty( RESPONSE_TIMEOUT,
                    "60000" ); // 60 seconds
        if ( getProperty( UNUSED_VIDEO_DROP_STREAM_TIMEOUT ) == null ) setProperty(
                    UNUSED_VIDEO_DROP_STREAM_TIMEOUT, "30000" ); // 1/2 minute
        if ( getProperty( UNUSED_DATA_DROP_STREAM_TIMEOUT ) == null ) setProperty(
                    UNUSED_DATA_DROP_STREAM_TIMEOUT, "5000" ); // 5 sec
        if ( getProperty( MAX_OPEN_STREAM_ATTEMPTS ) == null ) setProperty(
                    MAX_OPEN_STREAM_ATTEMPTS, "10" );
        if ( getProperty( UDP_OPEN_FAILURE_LIMIT ) == null ) setProperty(
                    UDP_OPEN_FAILURE_LIMIT, "5" );
        if ( getProperty( MAX_REPAIR_STREAM_ATTEMPTS ) == null ) setProperty(
                    MAX_REPAIR_STREAM_ATTEMPTS, "10" );
        if ( getProperty( OPEN_STREAM_TIMEOUT ) == null ) setProperty( OPEN_STREAM_TIMEOUT,
                    "60000" ); // 1 minute
        if ( getProperty( REPAIR_STREAM_TIMEOUT ) == null ) setProperty( REPAIR_STREAM_TIMEOUT,
                    "60000" ); // 1 minute
        if ( getProperty( KEEP_ALIVE_CHECK_INTERVAL ) == null ) setProperty(
                    KEEP_ALIVE_CHECK_INTERVAL, "70000" ); // 70 seconds
        if ( getProperty( UDP_KEEP_ALIVE_CHECK_INTERVAL ) == null ) setProperty(
                    UDP_KEEP_ALIVE_CHECK_INTERVAL, "10000" ); // 10 second
        if ( getProperty( MAX_UNIDENTIFIED_TCP_CONNECTIONS ) == null ) setProperty(
                    MAX_UNIDENTIFIED_TCP_CONNECTIONS, "1000" );
        if ( getProperty( MULTICAST_ENABLE ) == null ) setProperty( MULTICAST_ENABLE, "true" );
        if ( getProperty( MULTICAST_AUTO_PORT_CFG ) == null ) setProperty( MULTICAST_AUTO_PORT_CFG, "true" );
        if ( getProperty( MULTICAST_GROUP ) == null ) setProperty( MULTICAST_GROUP, "225.0.0.1" );
        if ( getProperty( MULTICAST_PORT_RANGE ) == null ) setProperty( MULTICAST_PORT_RANGE,
                    "4100-4200" );
        if ( getProperty( MULTICAST_TTL ) == null ) setProperty( MULTICAST_TTL, "1" );
        if ( getProperty( "key_frame_request_delay" ) == null ) setProperty(
                    "key_frame_request_delay", "5000" ); // 5 seconds
        if ( getProperty( "min_encoder_version" ) == null ) setProperty( "min_encoder_version",
                    "2.0.0" );
        if ( getProperty( "min_win32_viewer_version" ) == null ) setProperty(
                    "min_win32_viewer_version", "6.0.4" );
        if ( getProperty( "min_ppc_viewer_version" ) == null ) setProperty(
                    "min_ppc_viewer_version", "6.0.1" );
        if ( getProperty( "min_java_viewer_version" ) == null ) setProperty(
                    "min_java_viewer_version", "2.0" );
        if ( getProperty( "min_manager_version" ) == null ) setProperty( "min_manager_version",
                    "2.0" );
        if ( getProperty( SA_LIFETIME ) == null ) setProperty( SA_LIFETIME, "1800000" ); // 30 minutes
        if ( getProperty( SA_REMOVE_DELAY ) == null ) setProperty( SA_REMOVE_DELAY, "30000" ); // 30 seconds
        if ( getProperty( APP_DB_URL ) == null ) setProperty( APP_DB_URL,
                    "derby:EVDATA;create=true" );
        if ( getProperty( APP_DB_DRIVER ) == null ) setProperty( APP_DB_DRIVER,
                    "org.apache.derby.jdbc.EmbeddedDriver" );
        if ( getProperty( APP_DB_USERNAME ) == null ) setProperty( APP_DB_USERNAME, "SA" );
        if ( getProperty( APP_DB_PASSWORD ) == null ) setProperty(APP_DB_PASSWORD, "");
        if ( getProperty( ACCESS_LOG_DB_TABLENAME ) == null ) setProperty(ACCESS_LOG_DB_TABLENAME, "AccessLog");
        if ( getProperty( APP_DB_MAINTENANCE_INTERVAL ) == null ) setProperty(
                    APP_DB_MAINTENANCE_INTERVAL, "24" ); // 24 hrs
        if ( getProperty( APP_DB_MAINTENANCE_ENABLED ) == null ) setProperty(
                    APP_DB_MAINTENANCE_ENABLED, "false" );
        if ( getProperty( APP_DB_SPACE_THRESHOLD ) == null ) setProperty( APP_DB_SPACE_THRESHOLD,
                    "50" );
        if ( getProperty( APP_DB_REAP_SIZE ) == null ) setProperty( APP_DB_REAP_SIZE, "5000" );
        if ( getProperty( APP_DB_REAP_KEEP_SIZE ) == null ) setProperty( APP_DB_REAP_KEEP_SIZE,
                    "1000" );
        if ( getProperty( DEEP_SLEEP_WAKEUP_TIME_SECS ) == null ) setProperty( DEEP_SLEEP_WAKEUP_TIME_SECS,
                    Integer.toString( 5 ) );
        if ( getProperty( SERVER_CERTIFICATE_FILE ) == null ) setProperty( SERVER_CERTIFICATE_FILE, "ws.p12" );
        if ( getProperty( CERT_KEYSTORE_PASSWORD ) == null )
        {
            // With no stored password, a 32-character one is drawn from SecureRandom. Start and
            // end of 0 mean the full character range, limited to letters and digits. A new one is
            // made on every start unless persist() has written the old one to the file.
            setProperty( CERT_KEYSTORE_PASSWORD, RandomStringUtils.random( 32, 0, 0, true, true, null, new SecureRandom() ) );
        }
        if ( getProperty( WEB_SERVER_KEY_FILE ) == null ) setProperty( WEB_SERVER_KEY_FILE, "ws.key" );
        if ( getProperty( WEB_SERVER_CERT_FILE ) == null ) setProperty( WEB_SERVER_CERT_FILE, "ws.crt" );
        if ( getProperty( WEB_SERVER_KEY_PASSWORD ) == null )
        {
            // Same rule as the keystore password: it is regenerated on each start until persisted.
            setProperty( WEB_SERVER_KEY_PASSWORD, RandomStringUtils.random( 32, 0, 0, true, true, null, new SecureRandom() ) );
        }
        if ( getProperty( WEB_MANAGER_ENABLE ) == null ) setProperty( WEB_MANAGER_ENABLE, "true" );
        if ( getProperty( WEB_SESSION_INACTIVE_TIMEOUT ) == null ) setProperty( WEB_SESSION_INACTIVE_TIMEOUT, "600000" ); // default to 10 mins
        if ( getProperty( WEB_MANAGER_HTTP_PORT ) == null ) setProperty( WEB_MANAGER_HTTP_PORT, "9080" );
        if ( getProperty( WEB_MANAGER_HTTPS_PORT ) == null ) setProperty( WEB_MANAGER_HTTPS_PORT, "9443" );
        if ( getProperty( CAMS_URL_PREFIX ) == null ) setProperty( CAMS_URL_PREFIX, "http://localhost:9080/cams" );
        if ( getProperty( CAMS_DATABASE_TYPE ) == null ) setProperty( CAMS_DATABASE_TYPE, "DERBY_EXTERNAL" );
        if ( getProperty( CAMS_DATABASE_DRIVERCLASS ) == null ) setProperty( CAMS_DATABASE_DRIVERCLASS, "org.apache.derby.jdbc.EmbeddedDriver" );
        if ( getProperty( CAMS_DATABASE_URL ) == null ) setProperty( CAMS_DATABASE_URL, "jdbc:derby:CAMSDB;create=true" );
        if ( getProperty( CAMS_DATABASE_USERNAME ) == null ) setProperty( CAMS_DATABASE_USERNAME, "SA" );
        if ( getProperty( CAMS_DATABASE_PASSWORD ) == null ) setProperty( CAMS_DATABASE_PASSWORD, "" );
        if ( getProperty( CONFIGDB_DATABASE_DRIVERCLASS ) == null ) setProperty( CONFIGDB_DATABASE_DRIVERCLASS, "org.apache.derby.jdbc.EmbeddedDriver" );
        if ( getProperty( CONFIGDB_DATABASE_URL ) == null ) setProperty( CONFIGDB_DATABASE_URL, "jdbc:derby:CONFIGDB;create=true" );
        if ( getProperty( CONFIGDB_DATABASE_USERNAME ) == null ) setProperty( CONFIGDB_DATABASE_USERNAME, "SA" );
        if ( getProperty( CONFIGDB_DATABASE_PASSWORD ) == null ) setProperty( CONFIGDB_DATABASE_PASSWORD, "" );
        if ( getProperty( CONFIGDB_URL_PREFIX ) == null ) setProperty( CONFIGDB_URL_PREFIX, "http://localhost:9080/configdb" );
        if ( getProperty( DOMAIN_ALIAS )                == null ) setProperty( DOMAIN_ALIAS, "Domain" );
        if ( getProperty( DATA_TRANSMIT_AND_RECEIVE_MAX ) == null ) setProperty( DATA_TRANSMIT_AND_RECEIVE_MAX, "100" );
        if ( getProperty( DATA_TRANSMIT_AND_RECEIVE_THRESHOLD ) == null ) setProperty( DATA_TRANSMIT_AND_RECEIVE_THRESHOLD, "90" );
        if ( getProperty( DATA_TRANSMIT_AND_RECEIVE_PERCENT_REDUCTION ) == null ) setProperty( DATA_TRANSMIT_AND_RECEIVE_PERCENT_REDUCTION, "10" );
        if ( getProperty( MBEAN_POLL_INTERVAL ) == null ) setProperty( MBEAN_POLL_INTERVAL, "2000" );
        if ( getProperty( GRACEFUL_DEGRADATION_POLL_INTERVAL ) == null ) setProperty( GRACEFUL_DEGRADATION_POLL_INTERVAL, "4000" );
        if ( getProperty( SET_RUNTIME_LIBRARY_PATH ) == null ) setProperty( SET_RUNTIME_LIBRARY_PATH, "true" );
        if ( getProperty( MESSAGING_SERVER_URL_PREFIX ) == null ) setProperty( MESSAGING_SERVER_URL_PREFIX, "http://localhost:9080/ms" );
        if ( getProperty( CARDBOARD_FISH_ENABLED ) == null ) setProperty( CARDBOARD_FISH_ENABLED, "false" );
        if ( getProperty( CARDBOARD_FISH_CONFIG ) == null ) setProperty( CARDBOARD_FISH_CONFIG, "{}" );
        if ( getProperty( MAIL_ENABLED ) == null ) setProperty( MAIL_ENABLED, "false" );
        if ( getProperty( MAIL_CONFIG ) == null ) setProperty( MAIL_CONFIG, "{}" );
        if ( getProperty( PUSH_ENABLED ) == null ) setProperty( PUSH_ENABLED, "false" );
        if ( getProperty( FIRMWARE_UPLOAD_PERSISTANCE_ENABLED ) == null ) setProperty( FIRMWARE_UPLOAD_PERSISTANCE_ENABLED, "true" );
        if ( getProperty( FIRMWARE_UPLOAD_RESTART_INTERVAL ) == null ) setProperty( FIRMWARE_UPLOAD_RESTART_INTERVAL, "10" );
        if ( getProperty( CLUSTER_CAPABLE ) == null ) setProperty( CLUSTER_CAPABLE, "false" );
        if ( getProperty( CLUSTER_CAPABLE_LOCKED ) == null ) setProperty( CLUSTER_CAPABLE_LOCKED, "false" );
        if ( getProperty( REMOTE_IP ) == null ) setProperty( REMOTE_IP, "0.0.0.0" );
        if ( getProperty( CONTROL_PORTS ) == null )
        {
            // These are the same ports getDefaultPort returns. 9300 appears twice and is told
            // apart by protocol.
            setProperty( CONTROL_PORTS, "[{\"port\":9300, \"type\":\"CONTROL\", \"protocol\":\"TCP\"}," +
                                                "{\"port\":9301, \"type\":\"SECURE_CONTROL\", \"protocol\":\"TCP\"}," +
                                                "{\"port\":9300, \"type\":\"MUX\", \"protocol\":\"UDP\"}," +
                                                "{\"port\":2048, \"type\":\"VIDEO\", \"protocol\":\"UDP\"}]" );
        }
        if ( getProperty( ACME_TERMS ) == null )
        {
            setProperty( ACME_TERMS, "https://letsencrypt.org/documents/LE-SA-v1.0.1-July-27-2015.pdf" );
        }
        if ( getProperty( ACME_ROOT ) == null ) setProperty( ACME_ROOT, "https://acme-v01.api.letsencrypt.org" );
        if ( getProperty( SSL_RENEWAL_HOUR ) == null ) setProperty( SSL_RENEWAL_HOUR, "0" );
        if ( getProperty( INTERNAL_IP ) == null ) setProperty( INTERNAL_IP, "localhost" );
        if ( getProperty( DERBY_NETWORK_SERVER_ENABLED ) == null ) setProperty( DERBY_NETWORK_SERVER_ENABLED, "true" );
        if ( getProperty( DERBY_NETWORK_SERVER_PORT ) == null ) setProperty( DERBY_NETWORK_SERVER_PORT, "1527" );
        if ( getProperty( CLUSTER_NODE_NAME ) == null ) setProperty( CLUSTER_NODE_NAME, "anonymous node" );
        if ( getProperty( CLUSTER_BALANCING_POLICY ) == null ) setProperty( CLUSTER_BALANCING_POLICY, "tags" );
        if ( getProperty( PREFERRED_CLUSTER_NODE ) == null ) setProperty( PREFERRED_CLUSTER_NODE, "" );
        if ( getProperty( SERVER_NODE_UUID ) == null ) setProperty( SERVER_NODE_UUID, "" );
        if ( getProperty( DOMAIN_AFFINITY ) == null ) setProperty( DOMAIN_AFFINITY, "" );
        if ( getProperty( RBAC_CONVERTER_SOURCE_URL ) == null ) setProperty( RBAC_CONVERTER_SOURCE_URL, "" );
        if ( getProperty( RBAC_CONVERTER_SOURCE_CONFIGDB ) == null ) setProperty( RBAC_CONVERTER_SOURCE_CONFIGDB, "" );
        if ( getProperty( RBAC_CONVERTER_SOURCE_CAMSDB ) == null ) setProperty( RBAC_CONVERTER_SOURCE_CAMSDB, "" );
        // This is the stock value upgradeDefaults looks for under version 1. Changing it changes
        // which stored values count as untouched.
        if ( getProperty( NEW_CONNECTIONS_PER_SEC ) == null ) setProperty( NEW_CONNECTIONS_PER_SEC, "10" );

        // default the db choice to derby.
        if ( StringUtils.isEmpty( getProperty( DB_CHOICE ) ) )
        {
            setProperty( DB_CHOICE, "DERBY" );
        }

        // Default for pg
        if ( getProperty( PG_SQL_PORT ) == null ) setProperty( PG_SQL_PORT, "1527" );
        if ( getProperty( PG_SQL_BIN_DIR ) == null ) setProperty( PG_SQL_BIN_DIR, "pg_bin" );
        if ( getProperty( PG_SQL_DATA_DIR ) == null ) setProperty( PG_SQL_DATA_DIR, "pg_data" );
        if ( getProperty( PG_SQL_LOG_ENABLED ) == null ) setProperty( PG_SQL_LOG_ENABLED, "off" );
        if ( getProperty( PG_FLOCK_POLLING_SECONDS ) == null ) setProperty( PG_FLOCK_POLLING_SECONDS, "2" );
        if ( getProperty( PG_FLOCK_PROMOTE_SECONDS ) == null ) setProperty( PG_FLOCK_PROMOTE_SECONDS, "10" );
        if ( getProperty( PG_FLOCK_STALL_TIMEOUT ) == null ) setProperty( PG_FLOCK_STALL_TIMEOUT, "90" );
        if ( getProperty( PG_FLOCK_START_TIMEOUT ) == null ) setProperty( PG_FLOCK_START_TIMEOUT, "30" );
        if ( getProperty( PG_FLOCK_SSL ) == null ) setProperty( PG_FLOCK_SSL, Boolean.TRUE.toString() );
        // A new cluster id is made from a random UUID on every start until the value is persisted.
        if ( getProperty( PG_FLOCK_LOCAL_ID ) == null ) setProperty( PG_FLOCK_LOCAL_ID, PgFlockFactory.getClusterIdFromUuid( UUID.randomUUID() ) );
        if ( getProperty( PG_SNAPSHOT_DIRECTORY ) == null ) setProperty( PG_SNAPSHOT_DIRECTORY, "db_snapshots" );
        if ( getProperty( PG_MAX_SNAPSHOTS ) == null ) setProperty( PG_MAX_SNAPSHOTS, "10" );

        if ( getProperty( CLIENT_COMPATIBILITY_MODE ) == null ) setProperty( CLIENT_COMPATIBILITY_MODE, Boolean.FALSE.toString() );

        if ( getProperty( CLUSTER_NODE_ROLES ) == null )
        {
            // Default roles list every ClusterNodeRole, comma-joined in declaration order.
            setProperty( CLUSTER_NODE_ROLES, StringUtils.join( ClusterNodeRole.values(), ',' ) );
        }

        // DB Archive information
        if ( getProperty( DB_ARCHIVE_DIRECTOR ) == null ) setProperty( DB_ARCHIVE_DIRECTOR, "db_archive" );
        if ( getProperty( EVENTS_DB_DAYS_RECORD ) == null ) setProperty( EVENTS_DB_DAYS_RECORD, "90" );
        if ( getProperty( EVENTS_DB_DAYS_RECORD_BATCH ) == null ) setProperty( EVENTS_DB_DAYS_RECORD_BATCH, "5000" );

        // metrics database configuration
        if ( getProperty( METRICS_DATABASE_URL ) == null ) setProperty( METRICS_DATABASE_URL, "jdbc:h2:./metrics" );
        if ( getProperty( METRICS_DATABASE_DRIVER ) == null ) setProperty( METRICS_DATABASE_DRIVER, "org.h2.Driver" );
        if ( getProperty( METRICS_DATABASE_USERNAME ) == null ) setProperty( METRICS_DATABASE_USERNAME, "" );
        if ( getProperty( METRICS_DATABASE_PASSWORD ) == null ) setProperty( METRICS_DATABASE_PASSWORD, "" );
        if ( getProperty( METRICS_PURGE_TIME_MINUTES ) == null ) setProperty( METRICS_PURGE_TIME_MINUTES, "1440" ); /* Defaults to 24 hours */

        // Enable/Disable Apache Ignite logging
        if ( getProperty( IGNITE_LOGGING_ENABLED ) == null ) setProperty( IGNITE_LOGGING_ENABLED, "false" );

        // external database configuration
        if ( getProperty( EXTERNAL_DATABASE_USERNAME ) == null ) setProperty( EXTERNAL_DATABASE_USERNAME, "" );
        if ( getProperty( EXTERNAL_DATABASE_PASSWORD ) == null ) setProperty( EXTERNAL_DATABASE_PASSWORD, "" );
        if ( getProperty( EXTERNAL_DATABASE_HOST ) == null ) setProperty( EXTERNAL_DATABASE_HOST, "" );
        if ( getProperty( EXTERNAL_DATABASE_PORT ) == null ) setProperty( EXTERNAL_DATABASE_PORT, "" );
        if ( getProperty( EXTERNAL_DATABASE_NAME ) == null ) setProperty( EXTERNAL_DATABASE_NAME, "" );
        if ( getProperty( EXTERNAL_DATABASE_URL ) == null ) setProperty( EXTERNAL_DATABASE_URL, "" );

        // config defaults version.
        if ( getProperty( CONFIG_DEFAULTS_VERSION ) == null ) setProperty( CONFIG_DEFAULTS_VERSION, "1" );

        if ( getProperty( MFA_REGISTRATION_PATH ) == null ) setProperty( MFA_REGISTRATION_PATH, "/#/clienttwofactor" );
        if ( getProperty( RESET_PUB_KEY_PATH ) == null ) setProperty( RESET_PUB_KEY_PATH, "reset1pubkey.pem" );
        if ( getProperty( TEST_MODE ) == null ) setProperty( TEST_MODE, "false" );
        if ( getProperty( OBJECT_STORE_PATH ) == null ) setProperty( OBJECT_STORE_PATH, "objectstore" );
    }


    /**
     * Explicitly initializes the properties for the server.
     */
    public static void init()
    {
        // Does nothing when the properties are already loaded.
        initProps();
    }


    /**
     * Clears the server properties and initializes them again.
     */
    public static void initForTest()
    {
        // Unlike reset(), this drops only this class's properties. The base configuration keeps
        // its values.
        m_props = null;
        initProps();
    }


    /**
     * Initializes any properties for the server that are currently uninitialized.
     */
    protected static void initProps()
    {
        // Load order sets precedence. The file is read first. System properties then overwrite any
        // key they share with it. loadDefaults fills only keys that are still null, so file and
        // system values beat defaults. revertHaJdbc must follow loadDefaults because it calls
        // contains() on URLs that only the defaults make sure are set. upgradeDefaults must come
        // last because it reads the defaulted CONFIG_DEFAULTS_VERSION.
        if ( m_props == null )
        {
            // m_props is assigned before any loading step. The loaders call getProperty and
            // setProperty, and those call initProps again whenever m_props is null, so assigning
            // it later would recurse without end.
            m_props = new Properties();
            com.fennoza.protocol.configuration.Configuration.initProps();
            loadFromFile();
            loadSysProps();
            loadDefaults();
            revertHaJdbc();
            upgradeDefaults();
        }
    }

    private static void upgradeDefaults()
    {
        // Migrates NEW_CONNECTIONS_PER_SEC only while it still holds the stock value of the
        // recorded defaults version, so a value an operator chose is kept. Version "1" with 10
        // becomes 45, and version "2" with 45 becomes 10. Version "3" or any other text is left
        // alone. With no config file both loadDefaults entries apply (version 1, rate 10), so a
        // fresh start ends with rate 45 and version 3.
        if ( ("1").equals( getProperty( CONFIG_DEFAULTS_VERSION ) ) )
        {
            if ( ("10").equals( getProperty( NEW_CONNECTIONS_PER_SEC ) ) )
            {
                setProperty( NEW_CONNECTIONS_PER_SEC, "45" );
            }
        }
        else if ( ("2").equals( getProperty( CONFIG_DEFAULTS_VERSION ) ) )
        {
            if ( ("45").equals( getProperty( NEW_CONNECTIONS_PER_SEC ) ) )
            {
                setProperty( NEW_CONNECTIONS_PER_SEC, "10" );
            }
        }

        // Update version so we don't upgrade again.
        setProperty( CONFIG_DEFAULTS_VERSION, CONFIG_DEFAULTS_VERSION_CURRENT );
    }

    /**
     * Examines existing configuration for ha-jdbc use.  Returns to use of a simple network connection.
     */
    private static void revertHaJdbc()
    {
        // Any database URL containing "ha-jdbc:" is rewritten to a Derby network client URL on
        // this node's internal IP and Derby server port. The app store and the basic_ac store both
        // point at EVDATA, and their read-only URLs get the same address.
        boolean do_derby_network = false;
        String ha_jdbc = "ha-jdbc:";
        String internal_ip = getProperty( INTERNAL_IP );
        String connection_fmt = "jdbc:derby://" + internal_ip
            + ":"
            + getProperty( DERBY_NETWORK_SERVER_PORT )
            + "/%s" + ";create=true";

        // look for the phrase "ha-jdbc:" in each of the database connection urls.

        if ( getProperty( APP_DB_URL ).contains( ha_jdbc ) )
        {
            setProperty( APP_DB_URL, String.format( connection_fmt, "EVDATA") );
            setProperty( APP_DB_READ_ONLY_URL, String.format( connection_fmt, "EVDATA") );
            setProperty( APP_DB_DRIVER, DERBY_CLIENT_DRIVER );
            do_derby_network = true;
        }

        // The basic_ac_db_* keys are not in PROP_NAMES, so they are read from and written to the
        // base configuration.
        if ( getProperty( "basic_ac_db_url" ).contains( ha_jdbc ) )
        {
            setProperty( "basic_ac_db_url", String.format( connection_fmt, "EVDATA") );
            setProperty( "basic_ac_db_read_only_url", String.format( connection_fmt, "EVDATA") );
            setProperty( "basic_ac_db_driver", DERBY_CLIENT_DRIVER );
            do_derby_network = true;
        }

        if ( getProperty( CAMS_DATABASE_URL ).contains( ha_jdbc ) )
        {
            setProperty( CAMS_DATABASE_URL, String.format( connection_fmt, "CAMSDB") );
            setProperty( CAMS_DATABASE_DRIVERCLASS, DERBY_CLIENT_DRIVER );
            setProperty( CAMS_DATABASE_TYPE, "DERBY_EXTERNAL" );
            do_derby_network = true;
        }

        if ( getProperty( CONFIGDB_DATABASE_URL ).contains( ha_jdbc ) )
        {
            setProperty( CONFIGDB_DATABASE_URL, String.format( connection_fmt, "CONFIGDB") );
            setProperty( CONFIGDB_DATABASE_DRIVERCLASS, DERBY_CLIENT_DRIVER );
            do_derby_network = true;
        }

        // Only turn on the network server if we're connecting to it.
        if ( do_derby_network )
        {
            // This only turns the network server on. An existing false value is left alone when no
            // URL was rewritten.
            setProperty( DERBY_NETWORK_SERVER_ENABLED, Boolean.toString( true ) );
        }
    }
    /**
     * Gets the value of an optional property from the server's configuration properties
     *
     * @param name The name of the property to get
     */
    public static synchronized Optional<String> getPropertyOp( String name )
    {
        // The Optional is empty only when neither this configuration nor the base holds the name.
        return Optional.ofNullable(getProperty(name));
    }

    /**
     * Gets the value of a property from the server's configuration properties, or the given default if it is not set
     *
     * @param name The name of the property to get
     * @param defaultValue The value returned when the property is not set
     */
    public static synchronized String getProperty( String name, String defaultValue )
    {
        String property;
        // Only null selects the default. A stored empty string is returned as is.
        if ( ( property = getProperty( name ) ) == null )
        {
            return defaultValue;
        }
        else
        {
            return property;
        }
    }

    /**
     * Gets the value of the named property from the server's configuration
     * properties
     *
     * @param name
     *            The name of the property to get
     */
    public static synchronized String getProperty( String name )
    {
        // The first read triggers the whole load sequence of file, system properties and defaults.
        if ( m_props == null )
        {
            initProps();
        }

        // A name in PROP_NAMES that is not set here still falls through to the base configuration,
        // so both stores are searched for every name.
        String value = m_props.getProperty( name );

        if ( value == null )
        {
            value = com.fennoza.protocol.configuration.Configuration.getProperty( name );
        }

        return value;
    }

    /**
     * Sets the value of a property in the server's configuration properties
     *
     * @param name
     *            The name of the property to set
     * @param value
     *            The value of the property to set
     */
    public static synchronized void setProperty( String name, String value )
    {
        if ( m_props == null )
        {
            initProps();
        }
        // PROP_NAMES decides where a value lives. A new key constant must also be added to the
        // static block. Otherwise its value is stored in the base configuration, and persist
        // writes it only if the base lists it in getPropNames.
        if ( PROP_NAMES.contains( name ) )
        {
            // Properties rejects a null value with NullPointerException, so callers must pass a
            // string. loadDefaults uses "" for an empty setting.
            m_props.setProperty( name, value );
        }
        else
        {
            com.fennoza.protocol.configuration.Configuration.setProperty( name, value );
        }
    }

    /**
     * Clears the configuration properties so that they are loaded again
     * on next access.
     */
    public static synchronized void reset()
    {
        // Both stores are cleared. The next getProperty or setProperty reloads the file, system
        // properties and defaults.
        m_props = null;
        com.fennoza.protocol.configuration.Configuration.reset();
    }

    /**
     * Reads properties from the configuration file.  Properties not listed
     * in the PROP_NAMES set are passed on to the base configuration.
     */
    private static void loadFromFile()
    {
        // A relative name, including the default config.ini, resolves against the process working
        // directory.
        String file_name = System.getProperty( CONFIG_FILE_PROPERTY );
        if ( file_name == null )
        {
            file_name = DEFAULT_CONFIGURATION_FILE;
        }

        try
        {
            BufferedReader reader = new BufferedReader( new FileReader( file_name ) );
            String line;

            /*
             * The following pattern reads name=value pairs from the configuration file. A value starting with a quote
             * continues over the following lines until a line ending with a quote.
             */
            Pattern prop_pattern = Pattern.compile( "^\\s*([^=]*)\\s*=\\s*(.*)$" );
            String key;
            String value;
            Matcher prop_matcher;

            while ( (line = reader.readLine() ) != null )
            {
                // Lines whose first non-blank character is # are comments, and blank lines are
                // skipped. A line with no '=' fails the pattern and is reported as bad.
                if ( ! line.matches( "^\\s*#.*" ) && ! line.matches( "^\\s*$" ) )
                {
                    prop_matcher = prop_pattern.matcher( line );
                    if ( prop_matcher.matches() )
                    {
                        // The key is the text before the first '=', so a value may itself contain
                        // '='. For "  packet_ttl = 5000 " the key is packet_ttl and the value is
                        // 5000.
                        key = prop_matcher.group( 1 ).trim();
                        value = prop_matcher.group( 2 ).trim();

                        if ( value.startsWith( "\"" ) )
                        {
                            // Each continuation line is trimmed and joined with "\n" until the
                            // value ends with a quote. The outer quotes are then stripped. For
                            // example, mail_config = "{ followed by a line }" gives "{\n}".
                            while ( value.length() < 2 || ! value.endsWith( "\"") )
                            {
                                line = reader.readLine();
                                if ( line == null )
                                {
                                    // The outer catch ends the load here. Keys set from earlier
                                    // lines remain, and the rest of the file is ignored.
                                    throw new IOException( "Reached end of file while reading quoted parameter." );
                                }
                                value = value + "\n" + line.trim();
                            }
                            value = value.substring( 1, value.length() - 1);
                        }
                        
                        // A RuntimeException from setProperty does not stop the load. The pair is
                        // handed to setUnknownProperty instead.
                        try
                        {
                            setProperty( key, value );
                        }
                        catch ( RuntimeException e )
                        {
                            System.err.println( "Couldn't set setting: " + e.getMessage() );
                            setUnknownProperty( key, value );
                        }
                    }
                    else
                    {
                        System.err.println( "Bad line in configuration file: " + file_name
                                    + ", " + line );
                    }
                }
            }
            reader.close();
        }
        catch ( FileNotFoundException e )
        {
            //- note the server will start without a configuration file
            System.err.println( "Can't open configuration file: " + file_name );
        }
        catch ( java.io.IOException e )
        {
            System.err.println( "Couldn't read from configuration file: " + file_name + ", "
                        + e.getMessage() );
        }
    }

    /**
     * Rewrites the configuration file.  The purpose of this method is to allow
     * manual config file editing, supplemented by new parameters for whatever doesn't exist in the current file.
     */
    @SneakyThrows
    public static synchronized void persist()
 throws IOException {
        // Nothing is written before the configuration has been loaded, and this call never
        // triggers a load.
        if ( m_props == null ) return;

        String file_name = System.getProperty( CONFIG_FILE_PROPERTY );
        if ( file_name == null )
        {
            file_name = DEFAULT_CONFIGURATION_FILE;
        }

        // settings starts with every known key of both configurations. Keys are removed as they
        // are found in the file, and whatever is left is appended at the end. Manual edits,
        // comments and line order in the file are therefore kept.
        List<String> old_settings = new ArrayList<String>();
        Set<String> settings = new HashSet<String>();
        settings.addAll( PROP_NAMES );
        settings.addAll( com.fennoza.protocol.configuration.Configuration.getPropNames() );
        try
        {
            BufferedReader reader = new BufferedReader( new FileReader( file_name ) );
            String line = reader.readLine();
            while ( line != null )
            {
                old_settings.add( line );
                line = reader.readLine();
            }
            reader.close();
        }
        catch ( IOException e )
        {
            // A missing file is not an error. Every known key is then written as a new line.
            Slf4jLoggerManager.getSystemLogger().debug( "No existing configuration file found.", e );
        }

        String line;
        String key;
        String value;
        int equalsPosition;
        StringBuffer newContents = new StringBuffer();
        while ( old_settings.size() > 0 )
        {
            line = old_settings.remove( 0 );
            if ( line.endsWith( "=" ) )
            {
                line = line + " ";
            }
            equalsPosition = line.indexOf( "=" );

            // Lines without '=', such as comments and blank lines, are copied unchanged. A comment
            // line containing '=' goes through the key path below and comes out as "key= value".
            // It still begins with '#', so it stays a comment on reload.
            if ( equalsPosition < 0 )
            {
                newContents.append( line + "\n" );
                continue;
            }

            key = line.substring( 0, equalsPosition ).trim();
            value = line.substring( equalsPosition + 1, line.length() ).trim();
            if ( value.startsWith( "\"" ) )
            {
                while ( ! value.endsWith( "\"") )
                {
                    // An unterminated quoted value stops the rewrite before anything is written,
                    // leaving the existing file as it was.
                    if ( old_settings.size() == 0 )
                    {
                        Slf4jLoggerManager.getSystemLogger().warn( "Failed to persist config file, read past end of file while processing a quoted parameter." );
                        return;
                    }
                    line = old_settings.remove( 0 );
                    value = value + "\n" + line.trim();
                }
                value = value.substring( 1, value.length() - 1);
            }
            
            // The in-memory value replaces the file text. A key known to neither configuration
            // keeps what the file had.
            String stored = getProperty( key );

            value = stored != null ? stored : value;
            value = value.trim();

            // Values spanning lines are wrapped in quotes over several lines, the form
            // loadFromFile reads back. For "a\nb" the output is key= "a, then b".
            if ( value.indexOf( "\n" ) != -1 )
            {
                String[] pieces = value.split( "\n" );
                newContents.append( key + "= \"" + pieces[0] );
                for ( int i = 1; i < pieces.length; i++ )
                {
                    newContents.append( "\n" + pieces[i] );
                }
                newContents.append( "\"\n" );
            }
            else
            {
                newContents.append( key + "= " + value + "\n" );
            }
            // If a key appears more than once in the file, each occurrence is rewritten with the
            // current value.
            settings.remove( key );
        }

        /*
         * Settings set, but not yet written.
         */
        Iterator<String> iter = settings.iterator();
        // A blank line separates the appended keys and is added only when there are any. HashSet
        // order means their sequence can differ between runs.
        if ( iter.hasNext() )
        {
            newContents.append( "\n" );
        }
        while ( iter.hasNext() )
        {
            key = iter.next();
            value = getProperty( key );
            // Known keys with no value anywhere are written with an empty value.
            if ( value == null ) value = "";

            if ( value.indexOf( "\n" ) != -1 )
            {
                String[] pieces = value.split( "\n" );
                newContents.append( key + "= \"" + pieces[0] );
                for ( int i = 1; i < pieces.length; i++ )
                {
                    newContents.append( "\n" + pieces[i] );
                }
                newContents.append( "\"\n" );
            }
            else
            {
                // "key = value" here and "key= value" above parse the same on reload.
                newContents.append( key + " = " + value + "\n" );
            }
        }

        // The content is written and synced to a sibling ".tmp" file, then moved over the original
        // with ATOMIC_MOVE. Readers see either the old file or the new one, never a partial write.
        // The temp file sits beside the target, so the move stays on one file system. IOExceptions
        // here, including AtomicMoveNotSupportedException, escape unchecked through @SneakyThrows.
        Path data_file = Paths.get( file_name + ".tmp" );
        // getBytes() uses the platform default charset, as FileReader does when the file is read
        // back.
        Files.write( data_file, newContents.toString().getBytes() , StandardOpenOption.SYNC, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE );
        Files.move( data_file, Paths.get( file_name ), StandardCopyOption.ATOMIC_MOVE );
        // Restrict the file to owner read/write where POSIX permissions are supported.
        if ( FileSystems.getDefault().supportedFileAttributeViews().contains( "posix" ) )
        {
            Files.setPosixFilePermissions( Paths.get( file_name ), new TreeSet<>( Arrays.asList( PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE ) ) );
        }
    }


    /**
     * Lists the credential keys; the basic_ac ones live in the base configuration. Arrays.asList
     * returns a fixed-size list, so callers cannot add to it.
     */
    public static List<String> getDBProperties()
    {
        return Arrays.asList( "basic_ac_db_username", "basic_ac_db_password", APP_DB_USERNAME, APP_DB_PASSWORD,
                              CONFIGDB_DATABASE_USERNAME, CONFIGDB_DATABASE_PASSWORD,
                              CAMS_DATABASE_USERNAME, CAMS_DATABASE_PASSWORD);
    }


    /**
     * Lists the connection URL keys of both configurations, including the flock management and
     * admin URLs.
     */
    public static List<String> getDBUrlProperties()
    {
        return Arrays.asList( "basic_ac_db_url",
                              "basic_ac_db_read_only_url",
                              APP_DB_URL,
                              APP_DB_READ_ONLY_URL,
                              CONFIGDB_DATABASE_URL,
                              CAMS_DATABASE_URL,
                              PG_FLOCK_MANAGEMENT_URL,
                              PG_ADMIN_URL);
    }


    /**
     * Looks up a port in the CONTROL_PORTS JSON array, with single quotes allowed. The first entry
     * matching both type and protocol wins, which lets TCP CONTROL and UDP MUX share 9300. Without
     * a match, or when the JSON fails to parse, getDefaultPort is used. Its
     * IllegalArgumentException for an unknown pair is not caught here.
     */
    public static int getConfiguredPort( PortPurpose purpose, Protocol protocol )
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure( JsonParser.Feature.ALLOW_SINGLE_QUOTES, true );
            List<Port> ports = mapper.readValue(getProperty( CONTROL_PORTS ),  new TypeReference<List<Port>>(){});
            return ports.stream()
                 .filter( port -> port.getType() == purpose && port.getProtocol() == protocol )
                 .findFirst()
                 .map( Port::getPort )
                 .orElseGet( () -> getDefaultPort( purpose, protocol ) );
        }
        catch ( IOException firewall )
        {
            Slf4jLoggerManager.getSystemLogger().warn( "Exception in trying to read configured ports, using default: ", firewall );
            return getDefaultPort( purpose, protocol );
        }
    }

    /**
     * These numbers mirror the CONTROL_PORTS default in loadDefaults, so change both together. Any
     * pair other than TCP CONTROL, TCP SECURE_CONTROL, UDP MUX or UDP VIDEO reaches the throw
     * below.
     */
    private static int getDefaultPort( PortPurpose purpose, Protocol protocol )
    {
        switch ( protocol )
        {
            case TCP:
                switch ( purpose )
                {
                    case CONTROL:       return 9300;
                    case SECURE_CONTROL:return 9301;
                }
                break;
            case UDP:
                switch ( purpose )
                {
                    case MUX: return 9300;
                    case VIDEO: return 2048;
                }
                break;
        }
        throw new IllegalArgumentException( "Got request for unknown port: " + purpose + " " + protocol );
    }
}
