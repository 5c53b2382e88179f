/*
 * Brings up and manages the server's database backend. Most entry points branch on whether
 * ConfigureDatabase selects Derby or Postgres and do nothing for the other backend. For Postgres,
 * a first run unpacks the binaries, detects an empty data directory, runs cluster init with
 * optional self-signed SSL keys, starts the local cluster, creates databases and roles, and seeds
 * the flock management database. Later boots start a cluster monitor and topology listeners. The
 * two static monitors are shared with PgShutdownThread. The topology monitor must be created by
 * initTopologyMonitor before addTopologyListener can register anything, and it is started
 * separately. Lockdown and pairing state live in persisted Configuration properties.
 */
package com.fennoza.server;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.cluster.PgSSLKeyPair;
import com.fennoza.postgres.bean.cluster.PgUserACL;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.bean.message.InitLeaderMessage;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;
import com.fennoza.postgres.service.PgFlockTopologyMonitor;
import com.fennoza.postgres.service.impl.LinuxPgCluster;
import com.fennoza.postgres.service.impl.SimplePgClusterMonitor;
import com.fennoza.postgres.service.impl.SimplePgFlockTopologyMonitor;
import com.fennoza.postgres.util.PgUrlUtil;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.data.AppDataException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.maintenance.events.PostgresBackupScheduler;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.rule_based_access_control.DatabaseAccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.webservices.PostgresMigrator;
import com.fennoza.utils.CompressUtil;
import com.fennoza.utils.OSUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base64Decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.derby.drda.NetworkServerControl;
import java.security.spec.InvalidKeySpecException;
import java.security.NoSuchAlgorithmException;

public class BootstrapDatabase
{
    /**
     * Pairing window in milliseconds: 1000*60*30 = 1,800,000.
     */
    private static final int PAIRING_TIMEOUT = 1000*60*30; // 30 minutes
    /**
     * Pairing codes are drawn only from these ten decimal digits.
     */
    private static final char[] PAIRING_CODE_DIGITS = "0123456789".toCharArray();
    private static final SecureRandom PAIRING_CODE_RANDOM = new SecureRandom();
    /**
     * Kept so that a second startDerbyServer call can shut down the previous server before binding
     * a new one.
     */
    private static NetworkServerControl DERBY_NETWORK_SERVER;
    /**
     * Package-visible so PgShutdownThread can shut it down gracefully; startPgMonitor replaces it
     * whenever it is null or has stopped monitoring.
     */
    static PgClusterMonitor LOCAL_PG_CLUSTER_MONITOR;
    /**
     * Created once by initPostgresTopologyMonitor and left null under Derby, in which case
     * addTopologyListener only logs a warning.
     */
    static PgFlockTopologyMonitor PG_FLOCK_TOPOLOGY_MONITOR;

    /**
     * Synchronized so that concurrent callers register the JDBC driver class one at a time; when
     * neither backend is selected, no driver is loaded.
     */
    public synchronized static void loadDrivers()
    {
        if (ConfigureDatabase.isDerby())
        {
            loadDriver("org.apache.derby.jdbc.ClientDriver");
        }
        else if (ConfigureDatabase.isPostgres())
        {
            loadDriver("org.postgresql.Driver");
        }
    }

    /**
     * requireAuth only affects Derby; the Postgres path ignores it.
     */
    public static void startDatabaseService(boolean requireAuth)
    {
        if (ConfigureDatabase.isDerby())
        {
            startDerbyServer(requireAuth);
        }
        else if (ConfigureDatabase.isPostgres())
        {
            startPostgresServer();
        }
    }

    /**
     * No backend check is made here, unlike the other entry points; a stop failure only prints a
     * stack trace, and the process then exits with status 0 either way.
     */
    public static void shutdownDatabaseService()
    {
        try
        {
            Slf4jLoggerManager.getSystemLogger().info(PgFlockFactory.getLocalCluster().stop());
        }
        catch (PgClusterProcessException e)
        {
            e.printStackTrace();
        }

        Bootstrap.shutdown(0);
    }

    public static void installDatabaseService()
    {
        if (ConfigureDatabase.isPostgres())
        {
            unpackPostgresBinaries();
        }
    }

    /**
     * Derby needs no first-run setup, so it counts as initialised; for Postgres the answer depends
     * on whether the data directory holds any entries.
     */
    public static boolean isInitialised()
    {
        if (ConfigureDatabase.isPostgres()){
            return isPostgresDataDirInitalised();
        }

        return true;
    }

    public static void initialise() throws SQLException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        if (ConfigureDatabase.isPostgres())
        {
            initialiseNewPgDatabaseFlock();
        }
    }

    public static void initTopologyMonitor()
    {
        if (ConfigureDatabase.isPostgres())
        {
            initPostgresTopologyMonitor();
        }
    }

    /**
     * A listener only reaches the monitor after initTopologyMonitor has run; calling earlier, or
     * under Derby, drops the listener with a warning.
     */
    public static void addTopologyListener(Consumer<PgFlockTopologyEvent> listener, PgFlockTopologyEventType... events)
    {
        if (ConfigureDatabase.isPostgres() && PG_FLOCK_TOPOLOGY_MONITOR != null)
        {
            PG_FLOCK_TOPOLOGY_MONITOR.subscribe(listener, events);
        }
        else
        {
            Slf4jLoggerManager.getSystemLogger().warn("Can't register update listener");
        }
    }

    /**
     * Only a monitor that is a Thread instance gets started here; while the monitor is still null,
     * the instanceof test fails and nothing happens.
     */
    public static void startTopologyMonitor()
    {
        if (ConfigureDatabase.isPostgres())
        {
            startPostgresTopologyMonitor();
        }
    }

    public static boolean isDatabaseLockedDown()
    {
        // A missing property parses as false, so lockdown stays off until lockDownDatabase writes
        // true.
        return Boolean.parseBoolean(Configuration.getProperty("db_lockdown_enabled"));
    }

    public static void lockDownDatabase() throws IOException
    {
        Configuration.setProperty("db_lockdown_enabled", Boolean.TRUE.toString());
        Configuration.persist();
    }

    public static boolean isDatabasePairingEnabled()
    {
        // A blank or missing expiry defaults to "0", which is never in the future, so pairing
        // reads as disabled.
        long pairingExpiry = Long.parseLong(StringUtils.defaultIfBlank(Configuration.getProperty("db_pairing_expiry"),"0"));
        // Example: enabling at time T stores T+1,800,000, so this is true until 30 minutes after
        // T, unless lockdown is switched on first, which overrides it.
        return !isDatabaseLockedDown() && pairingExpiry > System.currentTimeMillis();
    }

    public static void enableDatabasePairing() throws IOException
    {
        // Each call restarts the window and replaces the code, so any earlier code stops matching.
        Configuration.setProperty("db_pairing_expiry", Long.toString(System.currentTimeMillis() + PAIRING_TIMEOUT));
        // Six characters chosen with SecureRandom from indices 0 to 9 of PAIRING_CODE_DIGITS;
        // because the result is a String, leading zeros are kept, e.g. 042917.
        Configuration.setProperty("db_pairing_code", RandomStringUtils.random(6, 0, PAIRING_CODE_DIGITS.length, false, false, PAIRING_CODE_DIGITS, PAIRING_CODE_RANDOM));
        Configuration.persist();
    }

    public static String getDatabasePairingCode()
    {
        return Configuration.getProperty("db_pairing_code");
    }

    public static void nativePostgresBackup()
    {
        // The management DAO is opened only to read the flock superuser credentials and is closed
        // by try-with-resources after the backup; any failure is logged, not thrown.
        try(PgManagementDao mgmtDao = PgFlockFactory.getFlockManagementDao())
        {
            PgCluster cluster = PgFlockFactory.getLocalCluster();
            PgCredentials credentials = mgmtDao.getFlockConfig().getSuperUser();
            PgFlockFactory.getDiskBackupManager().backup(cluster,credentials);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Slf4jLoggerManager.getSystemLogger().error("Failed to perform Postgres backup", e);
        }
    }

    public static void nativePostgresRestore(String fullBackupPath)
    {
        try
        {
            PgCluster cluster = PgFlockFactory.getLocalCluster();
            // Restores with a freshly built flock config rather than one read from the management
            // database; the restore's output is logged, and any failure is swallowed after
            // logging.
            PgFlockConfig config = PgFlockFactory.newFlock();
            Slf4jLoggerManager.getSystemLogger().info(PgFlockFactory.getDiskBackupManager().restore(cluster, config, fullBackupPath));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Slf4jLoggerManager.getSystemLogger().error("Failed to perform Postgres restore", e);
        }
    }

    private static void loadDriver(String driver)
    {
        try
        {
            // Loading the class lets the driver register itself with DriverManager; a missing
            // driver class ends the process with status 1.
            Class.forName(driver);
        }
        catch (ClassNotFoundException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Error loading database driver", e);
            Bootstrap.shutdown(1);
        }
    }

    private static void startDerbyServer(boolean requireAuth)
    {
        // Does nothing unless derby_network_server_enabled is exactly the string "true"; any
        // startup failure exits with status 1.
        if ("true".equals(Configuration.getProperty("derby_network_server_enabled")))
        {
            try
            {
                // enable auth
                if (requireAuth)
                {
                    // These system properties are set before the server is constructed and started
                    // so that Derby sees them.
                    System.setProperty("derby.connection.requireAuthentication", Boolean.TRUE.toString());
                    System.setProperty("derby.authentication.provider", "com.fennoza.server.DerbyUserAuthenticator");
                }

                // enable derby error logging
                System.setProperty("derby.stream.error.field", "com.fennoza.server.ConfigureDatabase.derbyErrorLogger");
                System.setProperty("derby.stream.error.logSeverityLevel", "30000");

                // start server
                String interfaceIP = Configuration.getProperty("internal_ip");
                String port = Configuration.getProperty("derby_network_server_port");

                // The previous instance is shut down first so the new one can bind the same
                // address and port.
                if (DERBY_NETWORK_SERVER != null)
                {
                    DERBY_NETWORK_SERVER.shutdown();
                }

                // internal_ip and derby_network_server_port come from configuration; a non-numeric
                // port throws NumberFormatException, which the catch below turns into exit status
                // 1.
                DERBY_NETWORK_SERVER = new NetworkServerControl(InetAddress.getByName(interfaceIP), Integer.parseInt(port));
                DERBY_NETWORK_SERVER.start(null);
            }
            catch (Exception e)
            {
                Slf4jLoggerManager.getSystemLogger().error("Error starting derby network server", e);
                Bootstrap.shutdown(1);
            }
        }
    }

    private static void startPostgresServer()
    {
        try
        {
            // The cluster monitor is created before anything refers to LOCAL_PG_CLUSTER_MONITOR
            // below.
            PgCluster cluster = PgFlockFactory.getLocalCluster();
            startPgMonitor(cluster);

            // On JVM shutdown, PgShutdownThread stops both monitors or the cluster and then halts.
            Bootstrap.getShutdownService().registerShutdownHook(new PgShutdownThread());
            // The method reference binds to the monitor instance present now, so a monitor later
            // replaced by startPgMonitor is not the one consulted here.
            Bootstrap.getShutdownService().registerInterest(LOCAL_PG_CLUSTER_MONITOR::canShutdown);

            // Both listeners only register if initTopologyMonitor ran before this point.
            addTopologyListener(BootstrapDatabase::refreshLocalPgClusterConfig, PgFlockTopologyEventType.STRUCTURE_CHANGE);
            addTopologyListener(BootstrapDatabase::persistClusterNameOnChange, PgFlockTopologyEventType.STRUCTURE_CHANGE);

            PostgresBackupScheduler.schedule();
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Error starting Postgres network server", e);
            Bootstrap.shutdown(1);
        }
    }

    /**
     * Builds a new monitor only when none exists or the current one has stopped, so repeated calls
     * leave a running monitor alone. The monitor also receives this method as a callback, so any
     * call it makes back goes through the same check. The three timing values are integer seconds
     * from configuration; a missing or non-numeric value throws NumberFormatException.
     */
    public static void startPgMonitor(PgCluster cluster)
    {
        if (LOCAL_PG_CLUSTER_MONITOR == null || LOCAL_PG_CLUSTER_MONITOR.isMonitoring() == false)
        {
            LOCAL_PG_CLUSTER_MONITOR = new SimplePgClusterMonitor(
                    PgFlockFactory.getFlockManagementDao(),
                    PgFlockFactory.getMessagingService(),
                    PgFlockFactory::getDirectManagementDaoFor,
                    cluster,
                    PgFlockFactory.newFlock(),
                    Integer.parseInt(Configuration.getProperty("pg_flock_polling_seconds")),
                    Integer.parseInt(Configuration.getProperty("pg_flock_promote_seconds")),
                    Integer.parseInt(Configuration.getProperty("pg_flock_stall_timeout_seconds")),
                    BootstrapDatabase::startPgMonitor,
                    VersionInfo.getVersion());
        }
    }

    private static void refreshLocalPgClusterConfig(PgFlockTopologyEvent event)
    {
        try
        {
            // Skips the refresh while the data directory is still empty; any failure is only
            // logged.
            if (isInitialised())
            {
                PgCluster localCluster = PgFlockFactory.getLocalCluster();
                localCluster.refreshConfig(event.getFlockConfig());
            }
        }
        catch (PgClusterProcessException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Unable to refresh local PGCluser config", e);
        }
    }

    /**
     * Stores the name of the flock member whose id equals pg_flock_local_id, checking the leader
     * first and then the standbys in order. If no member matches, nothing is written. Example: if
     * the id matches the second standby, that standby's name is stored. The property is set here
     * but not persisted.
     */
    public static void persistClusterNameOnChange(PgFlockTopologyEvent event) {
        String localMachineId = Configuration.getProperty("pg_flock_local_id");

        PgFlockConfig config = event.getFlockConfig();
        PgClusterConfig leaderConfig;
        if ((leaderConfig = config.getLeader()).getId().equals(localMachineId)) {
            Configuration.setProperty("pg_flock_local_name", leaderConfig.getName());
        } else {
            config.getStandbys().stream().filter(standbyConfig -> standbyConfig.getId().equals(localMachineId)).findFirst().ifPresent(localStandbyConfig -> {
                Configuration.setProperty("pg_flock_local_name", localStandbyConfig.getName());
            });
        }
    }

    public static void initPostgresTopologyMonitor()
    {
        // A second call keeps the existing monitor and does not subscribe updatePgMgmtDao again.
        if (PG_FLOCK_TOPOLOGY_MONITOR == null)
        {
            PG_FLOCK_TOPOLOGY_MONITOR = new SimplePgFlockTopologyMonitor(
                    PgFlockFactory.getFlockManagementDao(),
                    Integer.parseInt(Configuration.getProperty("pg_flock_polling_seconds")));

            // Subscribed at creation so that, on each structure change, the management URL and
            // DAOs follow the new topology.
            PG_FLOCK_TOPOLOGY_MONITOR.subscribe(BootstrapDatabase::updatePgMgmtDao, PgFlockTopologyEventType.STRUCTURE_CHANGE);
        }
    }

    public static void startPostgresTopologyMonitor()
    {
        if (PG_FLOCK_TOPOLOGY_MONITOR instanceof Thread)
        {
            ((Thread) (PG_FLOCK_TOPOLOGY_MONITOR)).start();
        }
    }

    private static void sleep(long t)
    {
        try
        {
            Thread.sleep(t);
        }
        catch (InterruptedException e)
        {
            //just exit
        }
    }

    /**
     * The steps run in a fixed order. Init must create the data directory before the cluster can
     * start. The server must accept admin connections before databases and roles are created. The
     * flock database must exist before its config is seeded. The final startDatabaseService(true)
     * then starts the monitor and listeners as on a normal boot.
     */
    private static void initialiseNewPgDatabaseFlock() throws SQLException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        //Initialise the pg_data dir
        initPostgresDataDir();

        //Start PG service
        PgCluster cluster = PgFlockFactory.getLocalCluster();
        cluster.start();

        //Wait for DB to start
        Bootstrap.waitForClusterLeaderDB("pg_init_url", "pg_admin_user", "pg_admin_password");

        //First init the basic account roles
        initPostgresAccounts();

        //Then init the flock config
        initFlockConfig();

        //restart the DB service
        startDatabaseService(true);
    }

    /**
     * Adds ACLs for the leader's IP and for every standby's IP to the stored user ACL set, and
     * adds the default failover-locked accounts. It then regenerates the Postgres certificate,
     * writes the config back, applies it to the local cluster and re-runs the management database
     * setup. Only IOException, such as from closing the DAO, is caught; other checked exceptions
     * propagate through SneakyThrows.
     */
    @SneakyThrows
    public static void updateFlockConfig()
 throws SQLException {
        if (ConfigureDatabase.isPostgres())
        {
            try
            {
                try(PgManagementDao mgmtDao = PgFlockFactory.getFlockManagementDao())
                {
                    // Build ACL's from current config
                    PgFlockConfig flockConfig = mgmtDao.getFlockConfig();
                    Set<PgUserACL> userAcls = flockConfig.getUserAcl();
                    // Because the target is a Set, an ACL equal to one already stored is not added
                    // twice on repeated runs.
                    userAcls.addAll(PgFlockFactory.getAclsFor(flockConfig.getLeader().getIp()));
                    flockConfig.getStandbys().forEach(
                            pgClusterConfig -> userAcls.addAll(PgFlockFactory.getAclsFor(pgClusterConfig.getIp()))
                    );
                    flockConfig.getAccountsToLockDuringFailover().addAll(PgFlockFactory.getDefaultAccountsToLockDuringFailover());

                    // regenerate certs
                    ConfigureDatabase.regeneratePostgresCert();

                    // set and persist new flock config
                    PgFlockFactory.getFlockManagementDao().setFlockConfig(flockConfig);
                    PgFlockFactory.getLocalCluster().refreshConfig(flockConfig);

                    // reinit management db
                    try(Connection flockConn = DriverManager.getConnection(Configuration.getProperty("pg_flock_management_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password")))
                    {
                        ConfigureDatabase.initPGFlockDb(flockConn);
                    }
                }
            }
            catch (IOException e)
            {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to close db connection ", e);
            }
        }
    }

    /**
     * Refuses 32-bit hosts outright. When the archive is absent but binaries already exist in
     * pg_sql_bin_dir, those are reused. Otherwise the archive is required, the old bin directory
     * is deleted and the archive is extracted there. Every failure surfaces as
     * ConfigurationException.
     */
    @SneakyThrows
    private static void unpackPostgresBinaries()
    {
        if (!OSUtils.is64Bit())
        {
            throw new ConfigurationException("Postgres is not supported on 32-bit OS");
        }

        File installer = new File("postgresql-9.6.5-x64.tar.gz");
        File destinationDir = new File(Configuration.getProperty("pg_sql_bin_dir"));
        // Without the archive, binaries the host already installed there (e.g. Debian's) are used.
        if (!installer.exists() && LinuxPgCluster.isInstalled(destinationDir.getAbsolutePath()))
        {
            Slf4jLoggerManager.getSystemLogger().info("Using the Postgres binaries installed in {}", destinationDir.getAbsolutePath());
            return;
        }
        // Reached when the archive is missing and no installed binaries were found in the
        // destination.
        if (!installer.exists())
        {
            throw new ConfigurationException("Postgres installer package missing");
        }

        Slf4jLoggerManager.getSystemLogger().info(String.format(""
                        + "About to unpack Postgres binary package from %s to %s%n"
                        + "Existing Postgres binary package will be **replaced if present**%n"
                        + "Existing Postgres data directory will be **left alone**",
                installer.getAbsolutePath(), destinationDir.getAbsolutePath()));

        // remove the previous folder
        try
        {
            if (destinationDir.exists())
            {
                // Reverse path order deletes children before their parent directories, because
                // File.delete fails on a non-empty directory; individual delete failures are
                // ignored.
                Files.walk(Paths.get(destinationDir.toURI()), FileVisitOption.FOLLOW_LINKS)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Existing Postgres bin directory exists and cannot be removed", e);
        }

        try
        {
            CompressUtil.unTarGz(new FileInputStream(installer), "pgsql", destinationDir);
            Slf4jLoggerManager.getSystemLogger().info("Postgres binary unpack successful");
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Unable to unpack Postgres binary package", e);
        }
    }

    private static boolean isPostgresDataDirInitalised() {
        Slf4jLoggerManager.getSystemLogger().info("Checking if PG Data Dir needs initialised");

        PgCluster cluster = PgFlockFactory.getLocalCluster();

        File pgDataDir = new File(cluster.getConfig().getDataDir());
        // listFiles returns null for a non-directory or on an I/O error, and that case counts as
        // uninitialised, the same as an empty directory.
        if (pgDataDir.exists() && pgDataDir.listFiles() != null && pgDataDir.listFiles().length != 0) {
            Slf4jLoggerManager.getSystemLogger().info(String.format("PG Data Dir (%s) contains files so will not attempt to initialise.", pgDataDir.getAbsolutePath()));
            return true;
        }

        Slf4jLoggerManager.getSystemLogger().info(String.format("PG Data Dir (%s) missing or empty, will attempt to initialise.", pgDataDir.getAbsolutePath()));

        return false;
    }

    private static void initPostgresDataDir() throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        Slf4jLoggerManager.getSystemLogger().info("Initialising pg_data folder for new Flock");

        PgCluster cluster = PgFlockFactory.getLocalCluster();

        File pgDataDir = new File(cluster.getConfig().getDataDir());

        PgFlockConfig config = PgFlockFactory.newFlock();
        // Keys are generated only when the new flock config enables SSL; otherwise init receives
        // null.
        PgSSLKeyPair keys = config.isSslEnabled() ? generatePostgresKeys() : null;
        // The returned string is the init log, which is logged in full below.
        String logFile = cluster.init(config, keys);

        Slf4jLoggerManager.getSystemLogger().info("initDb successful! Log:");
        Slf4jLoggerManager.getSystemLogger().info(logFile);
    }

    /**
     * Creates the flock, evauth, evdata, camsdb and configdb databases, each granted to the admin
     * user, plus login roles for the configured users, all over one connection to pg_init_url.
     * None of these objects may exist yet, because Postgres rejects CREATE for an existing
     * database or role name, and the SQLException propagates.
     */
    @SneakyThrows
    public static void initPostgresAccounts()
 throws SQLException {
        String adminUser = Configuration.getProperty("pg_admin_user");
        String adminPass = Configuration.getProperty("pg_admin_password");

        try(Connection shortLivedConn = DriverManager.getConnection(Configuration.getProperty("pg_init_url"), adminUser, adminPass))
        {
            // Autocommit is required because Postgres refuses CREATE DATABASE inside a transaction
            // block.
            shortLivedConn.setAutoCommit(true);
            Statement ddlStmt = shortLivedConn.createStatement();

            Slf4jLoggerManager.getSystemLogger().info("Setting up EV Database Objects");

            // flock
            if (ConfigureDatabase.isPostgres())
            {
                createPgDatabase(ddlStmt, "flock", adminUser);
            }

            // eva
            createPgDatabase(ddlStmt, "evauth", adminUser);
            createPgUser(ddlStmt,
                    Configuration.getProperty("basic_ac_db_username"),
                    Configuration.getProperty("basic_ac_db_password"));

            // evb
            createPgDatabase(ddlStmt, "evdata", adminUser);

            // eve
            createPgUser(ddlStmt,
                    Configuration.getProperty("app_db_username"),
                    Configuration.getProperty("app_db_password"));

            // cams
            createPgDatabase(ddlStmt, "camsdb", adminUser);
            createPgUser(ddlStmt,
                    Configuration.getProperty("cams_database_username"),
                    Configuration.getProperty("cams_database_password"));

            // config
            createPgDatabase(ddlStmt, "configdb", adminUser);
            createPgUser(ddlStmt,
                    Configuration.getProperty("configdb_database_username"),
                    Configuration.getProperty("configdb_database_password"));
        }
    }

    @SneakyThrows
    private static void createPgDatabase(Statement ddlStmt, String database, String adminUser)
 throws SQLException {
        Slf4jLoggerManager.getSystemLogger().info("Creating database {}", database);
        // The name is formatted straight into the statement, so it must be a valid unquoted
        // identifier; unquoted names are folded to lower case.
        ddlStmt.execute(String.format("CREATE DATABASE %s", database));
        Slf4jLoggerManager.getSystemLogger().info("Database {} created", database);

        grantAdminRights(ddlStmt, adminUser, database);
    }

    @SneakyThrows
    private static void createPgUser(Statement ddlStmt, String username, String password)
 throws SQLException {
        Slf4jLoggerManager.getSystemLogger().info("Creating user {}", username);
        // quotes in the password are doubled so it stays a single SQL string literal
        String escapedPassword = password == null ? null : password.replace("'", "''");
        // The username is also inserted unquoted; a null password is formatted as the text null
        // inside the quotes.
        ddlStmt.execute(String.format("CREATE ROLE %s PASSWORD '%s' LOGIN", username, escapedPassword));
        Slf4jLoggerManager.getSystemLogger().info("Database ROLE {} Created", username);
    }

    @SneakyThrows
    private static void grantAdminRights(Statement ddlStmt, String adminUsername, String database)
 throws SQLException {
        Slf4jLoggerManager.getSystemLogger().info("Granting {} admin rights over {}", adminUsername, database);
        // Grants privileges on the database object itself, not on the tables later created inside
        // it.
        ddlStmt.execute(String.format("GRANT ALL PRIVILEGES ON DATABASE %s TO %s", database, adminUsername));
        Slf4jLoggerManager.getSystemLogger().info("Granted admin control of {} to {}", database, adminUsername);
    }

    /**
     * Seeds the management database over an admin connection. Only after that connection closes
     * does it send InitLeaderMessage addressed to the local config's id, so this node takes the
     * leader role once the flock tables exist.
     */
    @SneakyThrows
    private static void initFlockConfig()
 throws SQLException {
        try(Connection shortLivedConn = DriverManager.getConnection(Configuration.getProperty("pg_flock_management_url"), Configuration.getProperty("pg_admin_user"), Configuration.getProperty("pg_admin_password")))
        {
            // Init table
            shortLivedConn.createStatement().execute("");
            ConfigureDatabase.initPGFlockDb(shortLivedConn);
        }

        // Tell the local node it is now the leader
        PgFlockFactory.getMessagingService().send(new InitLeaderMessage(), PgFlockFactory.getLocalConfig().getId());
    }

    /**
     * CryptoUtils supplies the RSA pair as Base64 strings. These are decoded into X.509 and PKCS#8
     * specs and turned back into key objects by an RSA KeyFactory, and selfSign then builds the
     * SSL key pair from them.
     */
    @SneakyThrows
    private static PgSSLKeyPair generatePostgresKeys() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        Base64Decoder base64Decoder = new Base64Decoder();
        Map<?, String> keypair = CryptoUtils.generateEncodedRSAKeyPairV4();
        X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(base64Decoder.decode(keypair.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4)));
        PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(base64Decoder.decode(keypair.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4)));
        PublicKey publicKey = kf.generatePublic(keySpecX509);
        PrivateKey privateKey = kf.generatePrivate(keySpecPKCS8);

        return PgFlockFactory.selfSign(publicKey,privateKey);
    }

    public static void updatePgMgmtDao(PgFlockTopologyEvent cse)
    {
        if (ConfigureDatabase.isPostgres())
        {
            try
            {
                // The management URL is rebuilt from the new flock config and persisted before the
                // DAO is re-created, so the factory and later boots see the new address.
                Configuration.setProperty("pg_flock_management_url", PgUrlUtil.getFlockJdbcUrl(cse.getFlockConfig(),"flock","master",null));
                Configuration.persist();

                PgManagementDao mgmtDao = PgFlockFactory.getFlockManagementDao();
                PG_FLOCK_TOPOLOGY_MONITOR.setFlockManagementDao(mgmtDao);

                // The cluster monitor may not exist yet, e.g. before startPostgresServer has run;
                // the topology monitor is the one delivering this event.
                if (LOCAL_PG_CLUSTER_MONITOR != null)
                {
                    LOCAL_PG_CLUSTER_MONITOR.setFlockManagementDao(mgmtDao);
                }
            }
            catch (IOException e)
            {
                Slf4jLoggerManager.getSystemLogger().error("Error updating DAO for PG Flock Monitor", e);
            }
        }
    }

    /**
     * Exits with status 0 even when the migration failed; the failure is only logged.
     */
    public static void fastPostgresMigrate(){
        try {
            PostgresMigrator.migrateDbs();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to migrate Derby database to Postgres", e);
        }
        Bootstrap.shutdown(0);
    }

    /**
     * Starts the database without Derby authentication, sets up the pools and app data,
     * initialises the server UUID, then runs the RBAC conversion. The exit status is 0 only when
     * the conversion reports COMPLETE and -1 otherwise; the earlier setup failures also exit with
     * -1.
     */
    public static void rbacConvert(boolean force)  {

        try {
            startDatabaseService(false);
            ConfigureDatabase.setDatabasePools(false);

            final DatabasePrincipalManagementProvider principalManagementProvider = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, new Metrics());
            final DatabaseAccessControlProvider accessControlProvider = new DatabaseAccessControlProvider(0, 2, RBACPrincipal.SYSTEM, principalManagementProvider, new Metrics());
            final EncoderEventsManager eventsManager = new EncoderEventsManager(principalManagementProvider, accessControlProvider);

            AppDataManager.initialise(principalManagementProvider, eventsManager, false, new Metrics());
        } catch (AppDataException e) {
            Slf4jLoggerManager.getSystemLogger().warn("App Data Manager failed to initialise. ", e);
            Bootstrap.shutdown(-1);
        }

        try {
            // Initialise the server UUID
            UUID.init(AppDataManager.getInstance().getServerSettingsDB());
        } catch (SQLException | IOException e) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to initialise UUID, exiting.", e);
            Bootstrap.shutdown(-1);
        }

        RBACConverter.State convertResult = new RBACConverter().convert(force);

        if (convertResult.equals(RBACConverter.State.COMPLETE))
            Bootstrap.shutdown(0);
        else
            Bootstrap.shutdown(-1);
    }

}
