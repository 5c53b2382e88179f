/*
 * Starts the server process: it prepares logging, configuration and the crypto environment, then
 * either runs a one-off maintenance action chosen from the command-line switches or brings up this
 * node's roles. Roles come from the comma-separated "cluster_node_roles" property. A database node
 * starts the local database service, and a network-server node connects its pools and starts
 * NetworkServer. Both paths first wait on waitForClusterLeaderDB, which polls JDBC connections
 * until the leader database answers. Shutdown requests go through ShutdownFileThread. If that
 * fails, they fall back to the replaceable exitFunction, and SHUTDOWN_SERVICE is bound to a JVM
 * shutdown hook during setup.
 */
package com.fennoza.server;

import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.Algorithm;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVBasicCryptoModule;
import com.fennoza.server.cluster.ClusterNodeRole;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.cluster.IgniteClusterServer;
import com.fennoza.server.cluster.SimpleClusterMessageListener;
import com.fennoza.server.cluster.ignite.LocalTcpDiscoveryIpFinder;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.rbac.PrincipalDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.security.auth.AuthScheme;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.web.RescueConsoleWebServer;
import com.fennoza.server.web.StandaloneDatabaseWebServer;
import com.fennoza.server.web.WizardWebServer;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.data.DatabaseBackupManager.BackupType;
import com.fennoza.server.webservices.rest.rescueconsole.PollingIpAddressChecker;
import com.fennoza.server.webservices.rest.service.impl.HardwareInfoServiceImpl;
import com.fennoza.utils.ShutdownFileThread;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.QueryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import unnamed.LicenceManager;
import com.fennoza.server.data.AppDataException;

public class Bootstrap
{
    /**
     * Called with exit status 1 when triggerShutdown throws, and handed to the shutdown file
     * monitor when it is built; setExitFunction replaces it.
     */
    private static IntConsumer exitFunction = System::exit;

    /**
     * In milliseconds: 30000, 600000 and 5000, passed to TviShutDownService in that order.
     */
    private static final long SHUTDOWN_GRACE = TimeUnit.SECONDS.toMillis(30);
    private static final long SHUTDOWN_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
    private static final long SHUTDOWN_RETRY_TIME = TimeUnit.SECONDS.toMillis(5);

    /** The service that handles running systems when the shutdown request is made. */
    public static ShutDownService SHUTDOWN_SERVICE =
        new TviShutDownService(new ArrayList<>(), SHUTDOWN_GRACE, SHUTDOWN_TIMEOUT, SHUTDOWN_RETRY_TIME);

    /**
     * Number of connection attempts in waitForClusterLeaderDB; with a 1 s sleep after each failure
     * this is roughly two minutes plus connect time.
     */
    private static final int MAX_CLUSTER_LEADER_WAIT = 120;

    private static final String HEADLESS_CONFIG_STRING = "-headlessconfig";
    private static final String WIZARD_STRING = "-wizard";
    private static final String INIT = "-init";
    private static final String UPGRADE = "-upgrade";
    private static final String REPAIR = "-repair";
    private static final String FORCE_REPAIR = "-forcerepair";
    private static final String FIX_WAL_DB = "-fixwal";
    /**
     * Any one of these four switches routes to initServer; only -init also makes initServer skip
     * starting the database service.
     */
    private static final Set<String> DB_INIT_SWITCHES = new TreeSet<>(Arrays.asList(INIT, UPGRADE, REPAIR, FORCE_REPAIR));
    private static final String UPLOAD_KEYS = "-uploadkeys";
    private static final String CHANGE_KEYS = "-changekeys";
    private static final String DELETE_LIC = "-delete-lic";
    private static final String STOP_DB = "-stopdb";
    private static final String SHUTDOWN = "-shutdown";
    public static final String NATIVE_DB_BACKUP = "-native-db-backup";
    public static final String NATIVE_DB_RESTORE = "-native-db-restore";
    public static final String FIX_CAMS_RULES = "-fix-cams-rules";
    public static final String CHANGE_INT_IP = "-change-int-ip";
    private static final String RBAC_CONVERT = "-rbacconvert";
    private static final String RBAC_CONVERT_FAST = "-rbacconvert-fast";
    private static final String POSTGRES_MIGRATE = "-pg-migrate";
    /**
     * Added to jdk.tls.disabledAlgorithms as one set element; after joining with ", " it reads as
     * the two protocol names.
     */
    private static final String DEPRECATED_TLS = "TLSv1, TLSv1.1";


    /**
     * Start-up method.  Executes the set up methods, then either the Network Server if this is a network server or the
     * Install Wizard if this is set up for installation or the schema upgrader on the embedded DB or nothing.
     *
     * @param args Command line args such as "-init".
     */
    public static void main(final String... args)
    {
        // Runs before anything else, so the TLS restriction is in place before any server or
        // client is created.
        disableDeprecatedTls();

        // Must come before anything that reads Configuration, because it calls Configuration.init
        // and sets up logging and drivers.
        setupEnvironment();
        // The same registry is given to PgFlockFactory and later to NetworkServer.start, so both
        // report into one registry.
        MetricRegistry metricRegistry = new MetricRegistry();
        PgFlockFactory.setMetricRegistry(metricRegistry);

        // Started before the switches are handled, because most switch branches end in
        // shutdown(0), which goes through ShutdownFileThread.
        startShutdownFileMonitor();

        // Either the real switches, or just -wizard when the node is not configured yet.
        final Set<String> switches = getSwitches(args);
        handleSwitches(switches);

        // If the configured internal IP is not on this host, this opens the rescue console;
        // startup still carries on here afterwards.
        ipAddressCheck();

        BootstrapDatabase.initTopologyMonitor();
        // Registered before the database starts so JDBC URLs follow every structure change in the
        // database topology.
        BootstrapDatabase.addTopologyListener(ConfigureDatabase::updateJdbcUrls, PgFlockTopologyEventType.STRUCTURE_CHANGE);

        if (isDatabaseNode())
        {
            BootstrapDatabase.startDatabaseService(true);

            // A database-only node serves its own REST API, because NetworkServer will not run on
            // it.
            if (!isNetworkServerNode())
            {
                launchStandaloneDbRestApi();
            }
        }

        //Check we can connect to the database with the app database URL.
        if (!waitForClusterLeaderDB("app_db_url", "app_db_username", "app_db_password"))
        {
            getSystemLogger().error("Failed to connect to database.");
            // Exit status -1 marks failure; the same convention is used by every error path in
            // this class.
            shutdown(-1);
        }

        if (isNetworkServerNode())
        {
            // Pools are set only after the leader database answered, and the listener below
            // rebuilds them on each topology structure change.
            ConfigureDatabase.setDatabasePools(false);
            BootstrapDatabase.addTopologyListener(ConfigureDatabase::updateDatabasePools, PgFlockTopologyEventType.STRUCTURE_CHANGE);
            NetworkServer.start(metricRegistry);
        }

        // Started last, after any listeners and pools it will notify are in place.
        BootstrapDatabase.startPostgresTopologyMonitor();
    }

    /**
     * Asks ShutdownFileThread to shut the process down with this status; if that throws, it falls
     * straight back to exitFunction with status 1, whatever status was asked for.
     */
    public static void shutdown(final int exitStatus)
    {
        try
        {
            ShutdownFileThread.triggerShutdown(exitStatus);
        }
        catch (final Exception exception)
        {
            getSystemLogger().warn("Exception thrown attempting to shutdown running server.", exception);
            exitFunction.accept(1);
        }
    }

    /**
     * Runs the shutdown on a daemon thread after the delay, so the caller returns at once and the
     * waiting thread never keeps the JVM alive; an interrupt ends the wait early and still shuts
     * down.
     */
    public static void shutdown(long delay, int exitStatus)
    {
        Thread t = new Thread(() -> {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ignore)
            {
            }
            shutdown(exitStatus);
        });
        t.setDaemon(true);
        t.start();
    }

    public static ShutDownService getShutdownService()
    {
        return SHUTDOWN_SERVICE;
    }

    /**
     * The switches are returned only when config.ini exists and there is no "upgrade" file, or
     * when -headlessconfig is given. Otherwise every argument is replaced by -wizard. Both files
     * are looked up relative to the working directory. The TreeSet drops duplicates and sorts the
     * arguments, which later decides which value the argument parsers pick.
     */
    private static Set<String> getSwitches(final String... args)
    {
        final Set<String> switches = new TreeSet<>(Arrays.asList(args));

        File iniFile = new File("config.ini");
        File upgradeFile = new File("upgrade");
        if ((iniFile.exists() && !upgradeFile.exists()) || switches.contains(HEADLESS_CONFIG_STRING))
        {
            return switches;
        }
        else
        {
            return Collections.singleton(WIZARD_STRING); //start the wizard if config.ini doesn't exist or an upgrade file is present
        }
    }

    /**
     * At most one action runs: the first matching branch wins in this fixed order. Each action is
     * followed by shutdown(0), and only the final else returns so that main goes on to normal
     * startup. The backup-flag test runs whenever no earlier switch matched, even with no switches
     * at all. So a pending restore request takes precedence over -change-int-ip and over normal
     * startup.
     */
    private static void handleSwitches(final Set<String> switches)
    {
        // Computed up front because only the DB-init branch uses it; -upgrade alone gives true,
        // -init gives false.
        final boolean startDbService = !switches.contains(INIT);

        if (switches.contains(WIZARD_STRING))
        {
            launchInstallWizard();
        }
        else if (switches.contains(STOP_DB))
        {
            BootstrapDatabase.shutdownDatabaseService();
        }
        else if (switches.contains(SHUTDOWN))
        {
            shutdown(0);
        }
        else if (switches.contains(HEADLESS_CONFIG_STRING))
        {
            headlessConfig();
        }
        else if (switches.stream().anyMatch(DB_INIT_SWITCHES::contains))
        {
            initServer(startDbService, VersionInfo.getDisableLegacyCryptoDefault());
        }
        else if (switches.contains(FIX_WAL_DB))
        {
            ConfigureDatabase.fixWALLog();
        }
        else if (switches.contains(UPLOAD_KEYS))
        {
            ConfigureServer.uploadkeys();
        }
        else if (switches.contains(CHANGE_KEYS))
        {
            ConfigureServer.changeKeys();
        }
        else if (switches.contains(DELETE_LIC))
        {
            deleteLicenses();
        }
        else if (switches.contains(FIX_CAMS_RULES))
        {
            fixCamsRules();
        }
        else if (switches.contains(NATIVE_DB_BACKUP))
        {
            BootstrapDatabase.nativePostgresBackup();
        }
        else if (switches.contains(NATIVE_DB_RESTORE))
        {
            BootstrapDatabase.nativePostgresRestore(getNativeRestoreFileName(switches));
        }
        else if (switches.contains(POSTGRES_MIGRATE))
        {
            BootstrapDatabase.fastPostgresMigrate();
        }
        else if (switches.contains(RBAC_CONVERT))
        {
            BootstrapDatabase.rbacConvert(false);
        }
        else if (switches.contains(RBAC_CONVERT_FAST))
        {
            BootstrapDatabase.rbacConvert(true);
        }
        else if (!StringUtils.isEmpty(new DatabaseBackupManager().checkBackupFlag()))
        {
            restoreDatabase();
        }
        else if (switches.contains(CHANGE_INT_IP))
        {
            changeInternalIp(getNewIpAddress(switches));
        }
        else
        {
            return;
        }
        // Reached after every handled action, so a maintenance run never falls through into normal
        // server startup.
        shutdown(0);
    }

    /**
     * Sends the new address to the running server's /rest/repair endpoint on localhost, using the
     * port in web_manager_http_port. It does not edit configuration directly, so it only works
     * while the local web manager is up.
     */
    private static void changeInternalIp(String newIp)
    {
        try {
            Client client;
            client = ClientBuilder.newBuilder().build();
            client.property("jersey.config.client.connectTimeout", (int)TimeUnit.SECONDS.toMillis(30));
            client.property("jersey.config.client.readTimeout", (int)TimeUnit.SECONDS.toMillis(30));
            WebTarget target;
            target = client.target("http://localhost:" + Configuration.getProperty("web_manager_http_port"))
                    .path("/rest/repair");
            Response response;
            int status;
            // The request posts {"internalIp": newIp} to the local web manager, with 30 s connect
            // and read timeouts. A reply outside 2xx (the void repair resource answers 204) is
            // only logged.
            if (Response.Status.Family.familyOf(status = (response =  target.request().post(Entity.entity(Collections.singletonMap("internalIp", newIp), MediaType.APPLICATION_JSON_TYPE)))
                    .getStatus()) == Response.Status.Family.SUCCESSFUL)
            {
                getSystemLogger().info("Configuration successful");
            }
            else
            {
                getSystemLogger().info("Configuration failed ({})", status);
            }
        }
        catch(Exception e) {
            // Connection or serialization errors land here; they are logged and a failing exit is
            // requested.
            getSystemLogger().error("Failed to update internal IP address: ", e);
            shutdown(-1);
            return;
        }
    }

    /**
     * Runs the install wizard web server, handing it an RBACConverter; any start-up failure is
     * logged and ends with exit status -1.
     */
    private static void launchInstallWizard()
    {
        try
        {
            final WizardWebServer wizardWebServer = new WizardWebServer(new RBACConverter());
            wizardWebServer.start(true, false, true, false);
        }
        catch (final Exception exception)
        {
            getSystemLogger().error("Wizard threw Exception while initialising: ", exception);
            shutdown(-1);
        }
    }

    /**
     * The deployment file comes from the system property com.fennoza.server.deployment_file, or
     * else deploy.ini in the working directory. The stream is closed by try-with-resources. Read
     * errors and configuration errors both lead to shutdown(-1).
     */
    private static void headlessConfig()
    {
        String deployFile = System.getProperty("com.fennoza.server.deployment_file");
        if (deployFile == null)
        {
            deployFile = "deploy.ini";
        }

        try(InputStream stream = new FileInputStream(deployFile))
        {
            ConfigureServer.configureAndPersist(stream);
        }
        catch (final IOException exception)
        {
            getSystemLogger().error("IO Error on deployment file", exception);
            shutdown(-1);
        }
        catch (final ConfigurationException exception)
        {
            getSystemLogger().error("Failed to configure server", exception);
            shutdown(-1);
        }
    }

    /**
     * Both role blocks can run on one node, database first so the schema step finds a local
     * database. Any exception, including the RuntimeException from disableLegacyEncryption, is
     * caught below and ends with shutdown(-1). Configuration is persisted only when every step
     * succeeded, because persist is the last line of the try.
     */
    public static void initServer(final boolean startDb, final boolean disableLegacyEncryption)
    {
        getSystemLogger().info("Starting server upgrade....");

        try
        {
            if (isDatabaseNode())
            {
                getSystemLogger().info("Upgrading DB binaries....");

                // Binaries are installed or refreshed on every database node before deciding
                // whether the data directory is already set up.
                BootstrapDatabase.installDatabaseService();

                // An initialised node is started and its flock configuration is refreshed. An
                // empty one is created only when the database is Postgres and this node is the one
                // named last in app_db_url.
                if (BootstrapDatabase.isInitialised())
                {
                    BootstrapDatabase.startDatabaseService(startDb);

                    waitForClusterLeaderDB("pg_flock_management_url", "pg_admin_user", "pg_admin_password");

                    BootstrapDatabase.updateFlockConfig();
                }
                else if (ConfigureDatabase.isPostgres() && getInitLocalPgRole() == PgFlockClusterRole.LEADER)
                {
                    BootstrapDatabase.initialise();
                }
            }

            if (isNetworkServerNode())
            {
                getSystemLogger().info("Upgrading DB schema....");

                // Uses the management credentials, because initDb below changes the schema rather
                // than using the app account.
                waitForClusterLeaderDB("pg_flock_management_url", "pg_admin_user", "pg_admin_password");

                //Make sure all db JDBC URLs are correct.
                ConfigureDatabase.fixUpDbUrls();

                // Passed as true so initDb may overwrite the app database URL.
                final boolean replaceAppUrl = true;
                ConfigureDatabase.initDb(replaceAppUrl);

                if (disableLegacyEncryption)
                {
                    disableLegacyEncryption();
                }

                ConfigureDatabase.migrateServerSettings();

                // The leading 0 is passed through unchanged, as in the other DAO constructors
                // here.
                final LicenceManager licenceManager = new LicenceManager(new ClusterNodeLicenceDAO(0, new Metrics()));
                licenceManager.loadLicenceFiles();
            }

            // Saves any configuration changes made by the steps above, such as the fixed-up
            // database URLs.
            Configuration.persist();
        }
        catch (final Exception exception)
        {
            getSystemLogger().error("Error during database init/upgrade", exception);
            shutdown(-1);
        }
    }

    /**
     * Turns off Basic auth and the old crypto algorithms. The three checked exceptions are wrapped
     * in a RuntimeException so that initServer's catch handles them like any other failure.
     */
    private static void disableLegacyEncryption()
    {
        try
        {
            Metrics metrics = new Metrics();
            new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics);

            final ServerSettingDAO settingDAO = new ServerSettingDAO(0, 2, metrics);
            final ScramPasswordDAO scramDAO = new ScramPasswordDAO(1, 3, metrics);
            final PasswordDAO passwordDAO = new PasswordDAO(1, 3, metrics);
            final PrincipalDAO principalDAO = new PrincipalDAO(0, RBACPrincipal.SYSTEM, metrics);

            disableBasicAuth(principalDAO, settingDAO, scramDAO, passwordDAO);

            disableV3Algorithms(settingDAO);
        }
        catch (UnsupportedEncodingException |SQLException|GeneralSecurityException e)
        {
            getSystemLogger().warn("DisableLegacyEncryption::Failure.", e);
            throw new RuntimeException("DisableLegacyEncryption::Failure.", e);
        }
    }

    /**
     * Moves every password-only login to SCRAM, then removes BASIC from the supported schemes. The
     * setting is written last, so if any login fails to migrate the exception leaves the schemes
     * unchanged. For example [BASIC, SCRAM] becomes [SCRAM], while [BASIC] alone becomes empty and
     * is rejected with disable_last_auth_scheme.
     */
    private static void disableBasicAuth(PrincipalDAO principalDAO, ServerSettingDAO settingDAO,
                                           ScramPasswordDAO scramDAO, PasswordDAO passwordDAO)
            throws UnsupportedEncodingException, SQLException, GeneralSecurityException
    {
        final List<AuthScheme> supportedAuthSchemes = settingDAO.getSupportedAuthSchemes();
        supportedAuthSchemes.remove(AuthScheme.BASIC);

        //Not allowed to disable the last auth scheme.
        if (supportedAuthSchemes.size() == 0)
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "disable_last_auth_scheme");
        }

        // Principals already present in this list keep their SCRAM entry and are skipped below;
        // the match is on UUID.
        final List<?> scramPrincipals = scramDAO.getLogins();
        // Login names with no matching principal record are dropped by the Optional filter, so
        // their stored passwords are left untouched.
        final List<RBACPrincipal> usernamePrincipals = passwordDAO.getLogins().stream()
                .map(principalDAO::getByNameUnchecked)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(p -> !scramPrincipals.contains(p.getUuid()))
                .collect(Collectors.toList());

        for (final RBACPrincipal principal: usernamePrincipals)
        {
            // The stored password is decrypted with the principal's name as input, and the plain
            // text is then saved in SCRAM form.
            final String password = PasswordUtils.decryptPassword(principal.getName(),
                    passwordDAO.getPassword(principal.getName()));

            scramDAO.set(principal.getUuid(), password);
            // The old password entry is removed only after the SCRAM entry was set without an
            // exception.
            passwordDAO.removePassword(principal.getName());
        }

        settingDAO.setSupportedAuthSchemes(supportedAuthSchemes);
    }

    /**
     * Collects the name of each Algorithm whose isOldCrypto() is true and passes the whole set to
     * the excluded-algorithms setting.
     */
    private static void disableV3Algorithms(ServerSettingDAO settingDAO)
    {
        final Set<String> disableAlgorithms = new HashSet<>();
        for( Algorithm alg: Algorithm.values())
        {
            if( alg.isOldCrypto())
            {
                disableAlgorithms.add(alg.name);
            }
        }
        settingDAO.setExcludedCryptoAlgorithms(disableAlgorithms);
    }

    public static void setExitFunction(IntConsumer exitFunction)
    {
        Bootstrap.exitFunction = exitFunction;
    }

    /**
     * Returns true at once for non-Postgres databases. Otherwise it opens a JDBC connection from
     * the three named properties, up to MAX_CLUSTER_LEADER_WAIT times. It returns true on the
     * first success, closing that connection straight away, since it is only a probe. After all
     * attempts fail it returns false.
     */
    public static boolean waitForClusterLeaderDB(String urlPropertyKey, String usernamePropertyKey, String passwordPropertyKey)
    {
        if (ConfigureDatabase.isPostgres())
        {
            int retries = 0;
            while (retries < MAX_CLUSTER_LEADER_WAIT)
            {
                getSystemLogger().info("Looking for Cluster Leader DB...");

                try (final Connection connection = DriverManager.getConnection(Configuration.getProperty(urlPropertyKey),
                        Configuration.getProperty(usernamePropertyKey), Configuration.getProperty(passwordPropertyKey)))
                {
                    getSystemLogger().info("Cluster Leader DB available");

                    return true;
                }
                catch (final SQLException exception)
                {
                    getSystemLogger().debug("Can't connect Cluster Leader DB", exception);
                    getSystemLogger().warn("Waiting for Cluster Leader DB to start: " + exception.getMessage());

                    // One second between attempts; an interrupt only cuts this sleep short and
                    // does not stop the retries.
                    sleep(1000);
                }

                retries++;
            }
            return false;
        }

        return true;
    }

    /**
     * Sets the appropriate logging level for the Ignite service.
     */
    public static void configureIgniteLogging()
    {
        final ch.qos.logback.classic.Logger igniteClassicLogger =
            (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.ignite");
        if (Boolean.parseBoolean(Configuration.getProperty("ignite_logging_enabled")))
        {
            igniteClassicLogger.setLevel(Slf4jLoggerManager.getSystemLogLevel());
        }
        else
        {
            // For example, a system level of DEBUG (10000) or INFO (20000) is below WARN (30000)
            // and becomes WARN, while ERROR (40000) is kept.
            final ch.qos.logback.classic.Level systemLogLevel = Slf4jLoggerManager.getSystemLogLevel();

            // Ignite logs at WARN or above unless its logging is enabled.
            igniteClassicLogger.setLevel(systemLogLevel.toInt() < Level.WARN.toInt() ?
                Level.WARN :
                systemLogLevel);
        }
    }

    /**
     * Starts the rescue console as two web servers, one built with true and one with false, plus
     * an IP address checker. All three share one single-permit semaphore, so they take turns
     * through it.
     */
    private static void launchRescueConsole()
    {
        try
        {
            final Semaphore semaphore = new Semaphore(1);

            final PollingIpAddressChecker ipAddressChecker = new PollingIpAddressChecker(semaphore);

            final RescueConsoleWebServer rescueConsoleWebServerHttp =
                new RescueConsoleWebServer(true, semaphore);
            rescueConsoleWebServerHttp.start(true, false, false, false);

            final RescueConsoleWebServer rescueConsoleWebServerHttps =
                new RescueConsoleWebServer(false, semaphore);
            rescueConsoleWebServerHttps.start(false, true, true, false);
        }
        catch (Exception exception)
        {
            getSystemLogger().error("Rescue Console threw Exception while initialising: ", exception);
            shutdown(-1);
        }
    }

    /**
     * Started only on database nodes without the network server role; any start-up failure is
     * logged and ends with shutdown(-1).
     */
    private static void launchStandaloneDbRestApi()
    {
        try
        {
            final StandaloneDatabaseWebServer standaloneDatabaseWebServer = new StandaloneDatabaseWebServer();
            standaloneDatabaseWebServer.start(true, true, false, false);
        }
        catch (Exception exception)
        {
            getSystemLogger().error("Error starting Standalone Database Rest API: ", exception);
            shutdown(-1);
        }
    }

    /**
     * Console output is silenced first and the shutdown hook is registered next. Configuration is
     * initialised before logging because configureLogging reads properties such as
     * ignite_logging_enabled. FIPS loading and driver loading come after logging so their outcome
     * is logged.
     */
    private static void setupEnvironment()
    {
        disableConsoleOutput();

        configureShutdownService();

        Configuration.init();

        Locale.setDefault(Locale.UK);
        configureLogging();

        // A failed FIPS load requests exit status -1.
        if ( !FipsModuleLoader.load())
        {
            getSystemLogger().error("Failed to load FIPS module, shutting down.");
            shutdown(-1);
        }

        BootstrapDatabase.loadDrivers();

        //the following tells the system to use IP v4 instead of v6
        System.setProperty("java.net.preferIPv4Stack" , "true");
    }

    /**
     * Output stays on only when the ENABLE_CONSOLE system property parses as true; a missing
     * property counts as false. The notice is printed before System.out and System.err are both
     * sent to a null stream.
     */
    private static void disableConsoleOutput()
    {
        if (!Boolean.valueOf(System.getProperty("ENABLE_CONSOLE")))
        {
            System.out.println("Console disabled, run with 'java -DENABLE_CONSOLE=true' to enable it.");
            System.setOut(new PrintStream(new NullOutputStream()));
            System.setErr(new PrintStream(new NullOutputStream()));
        }
    }

    private static void configureShutdownService()
    {
        // The method reference binds the SHUTDOWN_SERVICE instance held at this moment, so
        // reassigning the public field later does not change what the hook runs.
        Runtime.getRuntime().addShutdownHook(new Thread(SHUTDOWN_SERVICE::shutdownHook));
    }

    /**
     * Points commons-logging, mchange and JBoss logging at SLF4J, and caps Ignite and jose4j. It
     * then replaces the root logger's appenders with the system and console appenders. Finally it
     * routes java.util.logging into SLF4J.
     */
    private static void configureLogging()
    {
        //   redirect library logging to our logging
        System.setProperty("org.apache.commons.logging.Log", "com.fennoza.server.logger.CommonsLogger");
        System.setProperty("com.mchange.v2.log.MLog", "com.fennoza.server.logger.MLog");
        System.setProperty("org.jboss.logging.provider", "slf4j");
        configureIgniteLogging();

        // jose4j is fixed at WARN whatever the system level is.
        final Logger jose4jLogger = (Logger) LoggerFactory.getLogger("org.jose4j");
        jose4jLogger.setLevel(Level.WARN);

        final ch.qos.logback.classic.LoggerContext loggerContext =
            new ch.qos.logback.classic.LoggerContext();
        loggerContext.reset();

        final ch.qos.logback.classic.Logger rootLogger =
            (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Existing appenders are removed before the two managed appenders are added, so log lines
        // are not written twice.
        rootLogger.detachAndStopAllAppenders();

        Slf4jLoggerManager.initialise(loggerContext);
        rootLogger.addAppender(Slf4jLoggerManager.getSystemAppender());
        rootLogger.addAppender(Slf4jLoggerManager.getConsoleAppender());
        rootLogger.setLevel(Slf4jLoggerManager.getSystemLogLevel());

        // Optionally remove existing handlers attached to j.u.l root logger
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Install j.u.l bridge handler
        SLF4JBridgeHandler.install();
    }

    /**
     * Start a file monitor thread that triggers a shutdown when a shutdown request is found.
     */
    private static void startShutdownFileMonitor()
    {
        // Cleans up before starting the monitor thread; the thread gets the exitFunction held at
        // this point, and a later setExitFunction call does not reach it.
        ShutdownFileThread.cleanup();
        ShutdownFileThread shutdownFileThread = new ShutdownFileThread(exitFunction);
        shutdownFileThread.start();
    }

    private static PgFlockClusterRole getInitLocalPgRole()
    {
        final String[] split = Configuration.getProperty("app_db_url").split("/");
        final String[] nodes = split[2].split(",");
        final String ip = nodes[nodes.length - 1].split(":")[0];
        if (ip.equals(Configuration.getProperty("internal_ip")))
        {
            return PgFlockClusterRole.LEADER;
        }
        return PgFlockClusterRole.HOT_STANDBY;
    }

    /**
     * Reads cluster_node_roles afresh on each call and maps each comma-separated name with
     * ClusterNodeRole.valueOf. For example "DATABASE,NETWORK_SERVER" gives both roles. Spaces or
     * an unknown name throw IllegalArgumentException.
     */
    private static Set<ClusterNodeRole> getLocalRoles()
    {
        final String roles = Configuration.getProperty("cluster_node_roles");
        return Arrays.asList(roles.split(",")).stream()
            .map(ClusterNodeRole::valueOf)
            .collect(Collectors.toSet());
    }

    private static boolean isDatabaseNode()
    {
        return getLocalRoles().contains(ClusterNodeRole.DATABASE);
    }

    private static boolean isNetworkServerNode()
    {
        return getLocalRoles().contains(ClusterNodeRole.NETWORK_SERVER);
    }

    private static void sleep(long timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException ignore)
        {
        }
    }

    /**
     * Takes the first switch other than -native-db-restore in TreeSet order. For example
     * "-native-db-restore /data/db.dump" yields "/data/db.dump". With no other switch it prints
     * usage to System.err, requests exit -1 and throws IllegalStateException. When console output
     * is off, that usage text goes to the null stream.
     */
    private static String getNativeRestoreFileName(final Set<String> switchSet)
    {
        final Optional<String> restoreFileName = switchSet.stream()
            .filter(str -> !str.equals(NATIVE_DB_RESTORE))
            .findFirst();

        if (!restoreFileName.isPresent())
        {
            System.err.println("Please specify restore file");
            System.err.println("  Usage: java -jar NetworkServer.jar " + NATIVE_DB_RESTORE + " <path to file>");
            shutdown(-1);
            throw new IllegalStateException();
        }

        return restoreFileName.get();
    }

    /**
     * Picks the address the same way as getNativeRestoreFileName: the first switch in sorted order
     * that is not -change-int-ip.
     */
    private static String getNewIpAddress(final Set<String> switchSet)
    {
        final Optional<String> restoreFileName = switchSet.stream()
            .filter(str -> !str.equals(CHANGE_INT_IP))
            .findFirst();

        if (!restoreFileName.isPresent())
        {
            System.err.println("Please specify an ip addresss");
            System.err.println("  Usage: java -jar NetworkServer.jar " + CHANGE_INT_IP + " <ip>");
            shutdown(-1);
            throw new IllegalStateException();
        }

        return restoreFileName.get();
    }

    /**
     * Requires the network server role. It starts the local database on database nodes, waits for
     * the leader and opens pools. It then removes the licence files and all licence rows, each
     * failure requesting exit -1. Success ends with shutdown(0).
     */
    public static void deleteLicenses()
    {
        if (!isNetworkServerNode())
        {
            shutdown(-1);
        }

        if (isDatabaseNode())
        {
            BootstrapDatabase.startDatabaseService(true);
        }

        if (!waitForClusterLeaderDB("app_db_url", "app_db_username", "app_db_password"))
        {
            getSystemLogger().error("Failed to connect to database.");
            shutdown(-1);
        }

        ConfigureDatabase.setDatabasePools(false);

        try
        {
            deleteLicenseFiles();
        }
        catch (IOException exception)
        {
            getSystemLogger().warn("Exception when deleting licence files.", exception);
            shutdown(-1);
        }

        try
        {
            new ClusterNodeLicenceDAO(0, new Metrics()).deleteAll();
        }
        catch (QueryException exception)
        {
            getSystemLogger().warn("Exception when deleting licence database entries.", exception);
            shutdown(-1);
        }
        shutdown(0);
    }

    /**
     * Lists only the working directory, not its subdirectories. It keeps names ending in ".lic"
     * but not those ending in "default-licence.lic". A file that cannot be deleted is logged, and
     * the loop goes on.
     */
    private static void deleteLicenseFiles() throws IOException
    {
        final List<String> licenses = Files.list(Paths.get("."))
            .map(path -> path.getFileName().toString())
            .filter(fileName -> fileName.endsWith(".lic"))
            .filter(fileName -> !fileName.endsWith("default-licence.lic"))
            .collect(Collectors.toList());

        for (String licenseFile : licenses)
        {
            if (!new File(licenseFile).delete())
            {
                getSystemLogger().error("Failed to delete license file.");
            }
        }
    }

    /**
     * Gives CamsGF the CAMS and config database credentials from configuration before calling
     * repair, then requests exit 0.
     */
    private static void fixCamsRules()
    {
        CamsGF.setCamsCredentials(Configuration.getProperty("cams_database_url"), Configuration.getProperty("cams_database_username"), Configuration.getProperty("cams_database_password"));
        CamsGF.setConfigCredentials(Configuration.getProperty("configdb_database_url"), Configuration.getProperty("configdb_database_username"), Configuration.getProperty("configdb_database_password"));
        CamsGF.repair();
        shutdown(0);
    }

    /**
     * Restores only when the backup flag names a file that exists, after the database, pools,
     * cluster and caches are set up. Any exception is logged rather than rethrown. The flag is
     * removed in the finally block even when the restore fails, so the next start does not pick up
     * the same request again.
     */
    private static void restoreDatabase()
    {
        final DatabaseBackupManager databaseBackupManager = new DatabaseBackupManager();
        try
        {
            final String backupFileName = databaseBackupManager.checkBackupFlag();

            if (!backupFileName.isEmpty())
            {
                getSystemLogger().warn("Database restore:: Database restore request found in backup folder. " + backupFileName);

                if (databaseBackupManager.backupExists(backupFileName))
                {
                    setupEnvironmentForDatabaseRestore();

                    databaseBackupManager.restoreBackup(backupFileName, BackupType.DATABASE, null, null, null);
                    getSystemLogger().warn("Database restored successfully. EdgeVis Server will restart now.");
                }
                else
                {
                    getSystemLogger().warn("Database restore:: Database backup was found to not exist. " + backupFileName);
                }
            }
        }
        catch (Exception e)
        {
            getSystemLogger().warn("Database couldn't be restored, error found.", e);
        }
        finally
        {
            databaseBackupManager.removeBackUpFlag();
        }
    }

    /**
     * Starts the database, then builds the services restore depends on: pools, metrics, the server
     * UUID, the licence host ID, AppDataManager and the Ignite cluster server. Connection or UUID
     * failures throw a RuntimeException that restoreDatabase catches.
     */
    private static void setupEnvironmentForDatabaseRestore() throws AppDataException
    {
        BootstrapDatabase.startDatabaseService(true);

        //Check we can connect to the database with the management URL.
        if (!waitForClusterLeaderDB("pg_flock_management_url", "pg_admin_user", "pg_admin_password"))
        {
            getSystemLogger().warn("Database restore:: Failed to connect to database.");
            throw new RuntimeException("Failed to connect to database");
        }

        ConfigureDatabase.setDatabasePools(false);
        final Metrics metrics = new Metrics();
        // This registry is used only by the MetricsManager built here and is separate from the one
        // main creates.
        final MetricRegistry metricRegistry = new MetricRegistry();
        final MetricsManager metricsManager = new MetricsManager(metricRegistry, metrics,
            ControlLookup.instance(), ClusterServerProvider::get);

        try
        {
            UUID.init(new ServerSettingDAO(0, metrics));
        }
        catch (SQLException | IOException e)
        {
            getSystemLogger().warn("Database restore:: Failed to init the servers UUID.");
            throw new RuntimeException("Failed to init the servers UUID", e);
        }

        LicenceManager licenceManager = new LicenceManager(new ClusterNodeLicenceDAO(0, metrics));
        // The host ID is read here because IgniteClusterServer.init below needs it.
        final String hostId = licenceManager.getHostId();

        final DatabasePrincipalManagementProvider principalManagement = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics);
        // Must come before IgniteClusterServer.init, which reads
        // AppDataManager.getInstance().getEncryptionKeysDB().
        AppDataManager.initialise(principalManagement, null, false, metrics);

        IgniteClusterServer.init(new SimpleClusterMessageListener(),
            LocalTcpDiscoveryIpFinder::new, IgniteClusterServer.newTcpCommunicationSpi(),
            ControlLookup.instance(), hostId, principalManagement,
            AppDataManager.getInstance().getEncryptionKeysDB(), new HardwareInfoServiceImpl().getAnonymousInfo(), true,
            false, false, FipsModuleLoader.isFipsBuild(), EVBasicCryptoModule.checkAES256Capable(), metrics, metricsManager);

        // The intersection cast makes the Metrics::new reference serializable as well as a
        // Supplier.
        DatabasePrincipalManagementProvider.initCaches(0, (Supplier<Metrics> & Serializable) Metrics::new);
    }

    /**
     * Nothing happens when internal_ip is a localhost address or one of this host's addresses;
     * otherwise the error is logged and the rescue console is started.
     */
    private static void ipAddressCheck()
    {
        final String configuredIpAddress = Configuration.getProperty("internal_ip");

        if (NetworkUtils.isLocalHost(configuredIpAddress) || NetworkUtils.ips().contains(configuredIpAddress))
        {
            return;
        }

        getSystemLogger().error("Configured internal IP {} not available. Asking user if we should perform a rehome", configuredIpAddress);
        launchRescueConsole();
    }

    /**
     * Adds the old TLS versions to jdk.tls.disabledAlgorithms. If the property is null nothing
     * changes, and if it is empty it becomes just DEPRECATED_TLS. Otherwise the existing list is
     * split on commas, trimmed and merged as a set, so repeated entries collapse. For example
     * "SSLv3, RC4" becomes those two plus "TLSv1, TLSv1.1", joined in HashSet order.
     */
    private static void disableDeprecatedTls()
    {
        if (Security.getProperty("jdk.tls.disabledAlgorithms") != null)
        {
            final String existingDisabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
            if (!existingDisabledAlgorithms.isEmpty())
            {
                final Set<String> disabledAlgorithms = Arrays.stream(existingDisabledAlgorithms.split(","))
                        .map(String::trim)
                        .collect(Collectors.toSet());
                disabledAlgorithms.add(DEPRECATED_TLS);
                Security.setProperty("jdk.tls.disabledAlgorithms", String.join(", ", disabledAlgorithms));
            }
            else
            {
                Security.setProperty("jdk.tls.disabledAlgorithms", DEPRECATED_TLS);
            }
        }
    }
}
