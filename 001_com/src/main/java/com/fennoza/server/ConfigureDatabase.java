/*
 * Sets up and maintains the server's databases for whichever engine the db_choice property names:
 * Derby, POSTGRESQL or POSTGRESQL_EX. initDb first creates four connection pools, read-write and
 * read-only for the app and auth databases, and then runs changelogs over short-lived JDBC
 * connections. Configuration is the shared state: URL properties are read, rewritten after a flock
 * topology change or an IP rehome, and persisted, and updateDatabasePools then pushes the new URLs
 * into the pools that already exist. The remaining methods work on the local Postgres cluster's
 * data directory, key and flock config, for rehoming and WAL recovery.
 */
package com.fennoza.server;

import com.fennoza.liquibase_utils.DatabaseChangeManager;
import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgLocalClusterStatus;
import com.fennoza.postgres.bean.flock.PgDirectManageDaoRequest;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.util.PgUrlUtil;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.LiquibaseConstants;
import com.fennoza.server.data.localfiles.CopyDirectory;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class ConfigureDatabase {
    public static final String DB_TYPE_DERBY = "DERBY";
    public static final String DB_TYPE_POSTGRES = "POSTGRESQL";
    public static final String DB_TYPE_POSTGRES_EX = "POSTGRESQL_EX";
    /**
     * Shared Writer that sends each non-empty trimmed line written to it to the system logger as
     * an info message.
     */
    public static Writer derbyErrorLogger = new DerbyErrorLogWriter();

    @SneakyThrows
    public static void initAppDB(Connection connection) {
        DatabaseChangeManager.update(connection, LiquibaseConstants.APP_MASTER_PATH);
        DatabaseChangeManager.update(connection, LiquibaseConstants.RBAC_MASTER_PATH);
    }

    @SneakyThrows
    public static void initAuthDB(Connection connection) {
        DatabaseChangeManager.update(connection, LiquibaseConstants.AUTH_MASTER_PATH);
    }

    @SneakyThrows
    public static void initConfigDb(Connection connection) {
        DatabaseChangeManager.update(connection, com.digitalbarriers.cams.db.LiquibaseConstants.CONFIGDB_MASTER_PATH);
    }

    @SneakyThrows
    public static void initCamsDb(Connection connection) {
        DatabaseChangeManager.update(connection, com.digitalbarriers.cams.db.LiquibaseConstants.CAMS_MASTER_PATH);
    }

    /**
     * Called only on the POSTGRESQL path, against pg_flock_management_url.
     */
    @SneakyThrows
    public static void initPGFlockDb(Connection connection) {
        DatabaseChangeManager.update(connection, com.digitalbarriers.cams.db.LiquibaseConstants.PG_FLOCK_MASTER_PATH);
    }

    /**
     * Pools are created first with retry off, so a pool that cannot be set up shuts the process
     * down before any changelog runs. On Postgres, delayPasswordExpiry is passed on as isInitDb
     * and the pg_admin credentials are used for every database.
     */
    public static void initDb(boolean delayPasswordExpiry) throws SQLException {
        setDatabasePools(false);
        if (isPostgres() || isPostgresEx()) {
            initPostgresDb(delayPasswordExpiry, Configuration.getProperty("pg_admin_user"),
                    Configuration.getProperty("pg_admin_password"));
        } else if (isDerby()) {
            initDerbyDb(delayPasswordExpiry);
        }
    }

    /**
     * Each database is opened with its own configured user and password. The app and auth
     * changelogs run only when delayPasswordExpiry is true, while the cams and configdb changelogs
     * run on every call.
     */
    @SneakyThrows
    public static void initDerbyDb(boolean delayPasswordExpiry) throws SQLException {
        if (delayPasswordExpiry) {
            try (Connection connection = DriverManager.getConnection(Configuration.getProperty("app_db_url"),
                    Configuration.getProperty("app_db_username"), Configuration.getProperty("app_db_password"))) {

                initAppDB(connection);
            }

            try (Connection connection = DriverManager.getConnection(Configuration.getProperty("basic_ac_db_url"),
                    Configuration.getProperty("basic_ac_db_username"), Configuration.getProperty("basic_ac_db_password"))) {

                initAuthDB(connection);
            }
        }
        try (Connection connection = DriverManager.getConnection(Configuration.getProperty("cams_database_url"),
                Configuration.getProperty("cams_database_username"), Configuration.getProperty("cams_database_password"))) {

            ConfigureDatabase.initCamsDb(connection);
        }

        try (Connection connection = DriverManager.getConnection(Configuration.getProperty("configdb_database_url"),
                Configuration.getProperty("configdb_database_username"),
                Configuration.getProperty("configdb_database_password"))) {

            ConfigureDatabase.initConfigDb(connection);
        }
    }

    /**
     * Every URL is opened with the same username and password. The order is flock management, then
     * app and auth when isInitDb is true, then cams and configdb.
     */
    @SneakyThrows
    public static void initPostgresDb(boolean isInitDb, String username, String password) throws SQLException {
        // POSTGRESQL_EX skips the flock management changelog.
        if (isPostgres()) {
            try (Connection connection = DriverManager
                    .getConnection(Configuration.getProperty("pg_flock_management_url"), username, password)) {

                initPGFlockDb(connection);
            }
        }

        if (isInitDb) {
            try (Connection connection = DriverManager
                    .getConnection(Configuration.getProperty("app_db_url"), username, password)) {

                initAppDB(connection);
            }

            try (Connection connection = DriverManager
                    .getConnection(Configuration.getProperty("basic_ac_db_url"), username, password)) {

                initAuthDB(connection);
            }
        }
        try (Connection connection = DriverManager
                .getConnection(Configuration.getProperty("cams_database_url"), username, password)) {

            ConfigureDatabase.initCamsDb(connection);
        }

        try (Connection connection = DriverManager
                .getConnection(Configuration.getProperty("configdb_database_url"), username, password)) {

            ConfigureDatabase.initConfigDb(connection);
        }
    }

    public static boolean isPostgres() {
        return Configuration.getProperty("db_choice").equals(DB_TYPE_POSTGRES);
    }

    public static boolean isPostgresEx() {
        return Configuration.getProperty("db_choice").equals(DB_TYPE_POSTGRES_EX);
    }

    /**
     * Multi-server support follows the engine alone: true for either Postgres choice and false for
     * Derby.
     */
    public static boolean isMsrSupported() {
        if (isPostgres() || isPostgresEx()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDerby() {
        return Configuration.getProperty("db_choice").equals(DB_TYPE_DERBY);
    }

    @SneakyThrows
    public static void migrateServerSettings() throws IOException {
        try {
            ServerSettingDAO dao = new ServerSettingDAO(0, new Metrics());
            UUID.init(dao);
            dao.migrate();
        } catch (SQLException | IOException e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to initialise UUID, exiting.", e);
            throw e;
        }
    }

    public static void fixUpDbUrls() throws IOException {
        Function<String, Boolean> fixUrl = name -> {
                    String old = Configuration.getProperty(name);
                    if (!old.startsWith("jdbc:")) {
                        Configuration.setProperty(name, "jdbc:" + old);
                        return true;
                    } else {
                        return false;
                    }
                };

        boolean update = false;
        if (fixUrl.apply("app_db_url")) {
            update = true;
        }
        if (fixUrl.apply("basic_ac_db_url")) {
            update = true;
        }
        // On Derby, an empty read-only URL takes the read-write URL. This runs after the
        // prefixing, so the copy already starts with "jdbc:".
        if (isDerby()) {
            if (StringUtils.isEmpty(Configuration.getProperty("app_db_read_only_url"))) {
                Configuration.setProperty("app_db_read_only_url", Configuration.getProperty("app_db_url"));
                update = true;
            }
            if (StringUtils.isEmpty(Configuration.getProperty("basic_ac_db_read_only_url"))) {
                Configuration.setProperty("basic_ac_db_read_only_url", Configuration.getProperty("basic_ac_db_url"));
                update = true;
            }
        }
        if (update) {
            Configuration.persist();
        }
    }

    /**
     * Write URLs always target "master". The read-only app and auth URLs use "master" when this
     * node leads the flock and "preferSlave" otherwise. An IOException from persist is logged and
     * not rethrown, so the new URLs stay set in memory.
     */
    public static void updateJdbcUrls(PgFlockTopologyEvent flockTopologyEvent) {
        try {
            PgFlockConfig config = flockTopologyEvent.getFlockConfig();

            String nodeId = PgFlockFactory.getLocalConfig().getName();
            String localLeaderName = config.getLeader().getName();

            String role;
            if (nodeId.equals(localLeaderName)) {
                role = "master";
            } else {
                role = "preferSlave";
            }
            Configuration.setProperty("basic_ac_db_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "evauth", "master", nodeId));
            Configuration.setProperty("basic_ac_db_read_only_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "evauth", role,
                            nodeId));
            Configuration.setProperty("app_db_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "evdata", "master", nodeId));
            Configuration.setProperty("app_db_read_only_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "evdata", role, nodeId));
            Configuration.setProperty("configdb_database_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "configdb", "master", nodeId));
            Configuration.setProperty("cams_database_url",
                    PgUrlUtil.getFlockJdbcUrl(config, "camsdb", "master", nodeId));
            Configuration.persist();

        } catch (IOException e) {
            Slf4jLoggerManager.getSystemLogger().error("Error updating JDBC URLs", e);
        }
    }

    /**
     * The event is not read; the URLs come from Configuration, which updateJdbcUrls is expected to
     * have set already.
     */
    public static void updateDatabasePools(PgFlockTopologyEvent event) {
        updateDatabasePools();
    }

    /**
     * setDatabasePools creates only the pools that are missing and leaves existing ones alone, so
     * the explicit setUrl calls are what move existing pools to the new URLs.
     */
    private static void updateDatabasePools() {
        setDatabasePools(true);
        // Pool indexes: 0 is app read-write, 1 is auth read-write, 2 is app read-only and 3 is
        // auth read-only, the same mapping setDatabasePools uses.
        DatabaseConnectionPool.getPool(0).setUrl(Configuration.getProperty("app_db_url"));
        DatabaseConnectionPool.getPool(1).setUrl(Configuration.getProperty("basic_ac_db_url"));
        DatabaseConnectionPool.getPool(2).setUrl(Configuration.getProperty("app_db_read_only_url"));
        DatabaseConnectionPool.getPool(3).setUrl(Configuration.getProperty("basic_ac_db_read_only_url"));
    }

    /**
     * synchronized so that concurrent callers cannot both find a pool missing and create it twice.
     */
    public static synchronized void setDatabasePools(boolean retry) {
        setPool(0,
                Configuration.getProperty("app_db_driver"),
                Configuration.getProperty("app_db_url"),
                Configuration.getProperty("app_db_username"),
                Configuration.getProperty("app_db_password"), retry);
        setPool(1,
                Configuration.getProperty("basic_ac_db_driver"),
                Configuration.getProperty("basic_ac_db_url"),
                Configuration.getProperty("basic_ac_db_username"),
                Configuration.getProperty("basic_ac_db_password"), retry);
        setPool(2,
                Configuration.getProperty("app_db_driver"),
                Configuration.getProperty("app_db_read_only_url"),
                Configuration.getProperty("app_db_username"),
                Configuration.getProperty("app_db_password"), retry);
        setPool(3,
                Configuration.getProperty("basic_ac_db_driver"),
                Configuration.getProperty("basic_ac_db_read_only_url"),
                Configuration.getProperty("basic_ac_db_username"),
                Configuration.getProperty("basic_ac_db_password"), retry);
    }

    /**
     * Does nothing when the pool already exists. Otherwise it loops until getPool returns a pool.
     * A missing driver class always shuts down with status 1. An SQLException shuts down only when
     * retry is false; with retry true it logs, leaves the pool unset and returns.
     */
    private static void setPool(int pool, String driver, String url,
            String username, String password,
            boolean retry) {

        DatabaseConnectionPool dbConnectionPool = DatabaseConnectionPool.getPool(pool);
        while (dbConnectionPool == null) {
            try {
                DatabaseConnectionPool.setPool(pool, driver, url, username, password);
            } catch (ClassNotFoundException e) {
                Slf4jLoggerManager.getSystemLogger().error("Failed to initialise the Authentication Database: JDBC driver class not found", e);
                Bootstrap.shutdown(1);
                break;
            } catch (SQLException e) {
                Slf4jLoggerManager.getSystemLogger().error("Failed to initialise the " + "Authentication Database: Exception thrown.", e);
                if (!retry) {
                    Bootstrap.shutdown(1);
                }
                break;
            }
            dbConnectionPool = DatabaseConnectionPool.getPool(pool);
        }
    }

    /**
     * Copies the data directory to a sibling with "_wal_backup" appended, for example "/data/pg"
     * to "/data/pg_wal_backup". A backup folder left over from an earlier run makes the copy fail
     * with its own message.
     */
    public static void movePGData() {
        PgCluster pgCluster = PgFlockFactory.getLocalCluster();
        Path source = Paths.get(pgCluster.getConfig().getDataDir());
        Path target = Paths.get(pgCluster.getConfig().getDataDir() + "_wal_backup");

        try {
            Files.walkFileTree(source, new CopyDirectory(source, target));
        } catch (FileAlreadyExistsException e) {
            throw new PgClusterProcessException("WAL backup folder already exist.");
        } catch (IOException e) {
            throw new PgClusterProcessException("Could not create a backup of the Postgres data folder.");
        }
    }

    public static void rehomeDatabase() throws IOException {
        final String intIp = Configuration.getProperty("internal_ip");
        final String ipRegex = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
        if (isPostgres()) {

            Configuration.getDBUrlProperties().stream()
                    .filter(key -> Configuration.getProperty(key).contains("jdbc:postgresql:"))
                    .forEach(key -> Configuration.setProperty(key, Configuration.getProperty(key).replaceAll(ipRegex, intIp)));

            rehomePostgres();

        } else if (isDerby()) {
            Configuration.getDBUrlProperties().stream()
                    .filter(key -> Configuration.getProperty(key).contains("jdbc:derby:"))
                    .forEach(key -> Configuration.setProperty(key, Configuration.getProperty(key).replaceAll(ipRegex, intIp)));
        }
        // Runs after rehomePostgres, so an exception there leaves the rewritten URLs unsaved.
        Configuration.persist();
    }

    /**
     * Builds a new flock in which this node is the leader, starts the local cluster under it, then
     * rewrites this node's IP in the stored flock config through a direct read-write management
     * DAO. The cluster is stopped in every case, including failure.
     */
    private static void rehomePostgres() {
        regeneratePostgresCert();

        PgFlockConfig pgFlockConfig = PgFlockFactory.newFlock();
        pgFlockConfig.setLeader(PgFlockFactory.getLocalConfig());

        PgCluster pgLocalCluster = PgFlockFactory.getLocalCluster();

        pgLocalCluster.refreshConfig(pgFlockConfig);

        pgLocalCluster.start();
        try {

            // Waits for the database at app_db_url before using the management DAO; if it never
            // becomes reachable, this throws and the finally block stops the cluster.
            if (!Bootstrap.waitForClusterLeaderDB("app_db_url", "app_db_username",
                    "app_db_password")) {

                Slf4jLoggerManager.getSystemLogger().error("Failed to connect to database.");
                throw new PgClusterProcessException("Failed to start postgres database to update flock config");
            }

            PgDirectManageDaoRequest directManageDaoRequest = new PgDirectManageDaoRequest();
            directManageDaoRequest.setFlock(pgFlockConfig);
            directManageDaoRequest.setTarget(pgFlockConfig.getLeader());
            directManageDaoRequest.setReadOnly(false);

            PgManagementDao pgManagementDao = PgFlockFactory.getDirectManagementDaoFor(directManageDaoRequest);

            PgFlockConfig flockConfig = pgManagementDao.getFlockConfig();

            changePgClusterIpAddress(flockConfig, pgLocalCluster.getConfig().getId(),
                    Configuration.getProperty("internal_ip"));

            pgManagementDao.setFlockConfig(flockConfig);

        } finally {
            pgLocalCluster.stop();
        }
    }

    /**
     * Looks for the node by ID among the leader and the standbys and throws if it is absent. The
     * old IP is read before setIp overwrites it, because the ACL filter needs it.
     */
    private static void changePgClusterIpAddress(PgFlockConfig flockConfig, String nodeID,
            String newIPAddr) {
        // Change clusterConfig in FlockConfig
        PgClusterConfig myClusterConfig =
                Stream.concat(
                        Stream.of(flockConfig.getLeader()),
                        flockConfig.getStandbys().stream())
                        .filter(clusterConfig -> clusterConfig.getId().equals(nodeID))
                        .findFirst().orElseThrow(() -> new PgClusterInitException(
                        "Can't find my config details in Flock config"));
        String oldIpAddr = myClusterConfig.getIp();
        // Remove all ACLs based on the old IP
        flockConfig.getUserAcl().removeAll(
                flockConfig.getUserAcl().stream()
                        .filter(acl -> acl.getAddress().equals(oldIpAddr) || acl.getAddress().startsWith(oldIpAddr + "/"))
                        .collect(java.util.stream.Collectors.toSet()));
        myClusterConfig.setIp(newIPAddr);

        flockConfig.getUserAcl().addAll(PgFlockFactory.getAclsFor(newIPAddr));
    }

    /**
     * Keeps the existing key pair and writes a new self-signed certificate for it. Any failure,
     * including a private key that does not parse as a PEM key pair, becomes a
     * PgFlockConfigException.
     */
    public static void regeneratePostgresCert() {
        try {
            PgCluster pgLocalCluster = PgFlockFactory.getLocalCluster();
            PEMParser pemParser = new PEMParser(new StringReader(pgLocalCluster.readKeys()
                    .getPrivateKey()));
            PEMKeyPair object = (PEMKeyPair) pemParser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            KeyPair key = converter.getKeyPair(object);
            pgLocalCluster.writeKeys(
                    PgFlockFactory.selfSign(key.getPublic(), key.getPrivate()));
        } catch (Exception e) {
            throw new PgFlockConfigException("Failed to regenerate Flock SSL Cert", e);
        }
    }

    /**
     * FileUtils.cleanDirectory deletes everything inside the data directory but keeps the
     * directory itself.
     */
    public static void cleanPGData() {
        try {
            FileUtils.cleanDirectory(new File(PgFlockFactory.getLocalCluster().getConfig().getDataDir()));
        } catch (IOException e) {
            throw new PgClusterProcessException("Could not delete files in Postgres data folder.");
        }
    }

    /**
     * The flock role is read while the cluster is still running, before stop. A leader resets its
     * transaction log and logs the result. Any other node backs up its data directory and then
     * empties it.
     */
    public static void fixWALLog() {
        try {
            PgCluster pgCluster = PgFlockFactory.getLocalCluster();
            PgLocalClusterStatus status = pgCluster.status();
            boolean leader = status.getFlockRole() == PgFlockClusterRole.LEADER;
            pgCluster.stop();

            if (leader) {
                Slf4jLoggerManager.getSystemLogger().info(pgCluster.resetXLog());
            } else {
                // The backup must finish before the delete. If movePGData throws, for example
                // because the backup folder already exists, cleanPGData is skipped and the
                // exception is swallowed below.
                movePGData();
                cleanPGData();
            }
        } catch (PgClusterProcessException e) {
            // no need to do anything
        }
    }
}
