/*
 * Boots the server process as a single static instance and tears it down again. start creates the
 * instance and calls initialise, which builds components in a fixed order: metrics, the licence
 * manager, the database layer, the node UUID, JWT signing, crypto, the cluster node and the object
 * store. When the licence check passed, initialise then wires the controller, connector, receiver,
 * sender, router and mux handler and starts them. Otherwise it starts a limited web server and
 * schedules an exit after five minutes. After either branch it announces the join to the cluster,
 * registers shutdown hooks and runs upgrades. The instance also acts as the crypto module callback
 * and as the listener for account-maintenance timer events.
 */
package com.fennoza.server;

import ch.qos.logback.core.hook.DelayingShutdownHook;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.postgres.constants.flock.PgFlockStatus;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.protocol.domain.AccessLogInfo.AccessLogAction;
import com.fennoza.protocol.limit.LeakyBucketRateLimiter;
import com.fennoza.protocol.limit.RateLimiter;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVBasicCryptoModule;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.xml.Message;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.cams.CamsComms;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cams.ConcurrentCamsScheduledExecutor;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.cluster.ClusterBalancingPolicyFactory;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.cluster.ClusterSyncService;
import com.fennoza.server.cluster.IgniteClusterServer;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.server.cluster.ignite.QueryDslVersionedTcpDiscoveryDataSource;
import com.fennoza.server.cluster.ignite.VersionedTcpDiscoveryIpFinder;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.ConfigurationOauthKeyStoreFactory;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.encoder.alarms.CamsAlarmsSyncHandler;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsFormatConverter;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsSyncHandler;
import com.fennoza.server.configuration.encoder.alarms.RuleConsistencyChecker;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsFormatConverter;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoImpl;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyManagerImpl;
import com.fennoza.server.configuration.policy.defaults.DefaultPolicies;
import com.fennoza.server.configuration.server.model.ObjectStoreSettings;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.ControllerRoutingPolicyFactory;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.controller.PrincipalChangeNotifierImpl;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.AppDataException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.model.dao.ActivePolicyDAO;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UpgradeDAO;
import com.fennoza.server.data.objectstore.s3objectstoreimpl.S3ObjectStore;
import com.fennoza.server.data.objectstore.sharedstoreimpl.SharedFileSystemAgeLimitingStrategy;
import com.fennoza.server.data.objectstore.sharedstoreimpl.SharedFileSystemObjectStore;
import com.fennoza.server.data.objectstore.sharedstoreimpl.SharedFileSystemSpaceLimitingStrategy;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareRepoImpl;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.firmware.FirmwareUpdateTrackerImpl;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.maintenance.events.AccountMaintenanceEvent;
import com.fennoza.server.maintenance.events.AccountMaintenanceScheduler;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceEvent.GeneralEncoderFirmwareMaintenanceEvent;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceScheduler;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsLocalRecorder;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.mux_handler.MuxHandler;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.receiver.Receiver;
import com.fennoza.server.router.Router;
import com.fennoza.server.security.DevicePasswordServiceImpl;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceImpl;
import com.fennoza.server.security.auth.DefaultLoginManager;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceImpl;
import com.fennoza.server.security.rule_based_access_control.DatabaseAccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.sender.Sender;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.server.session.VideoSender;
import com.fennoza.server.snmp.SnmpManager;
import com.fennoza.server.tms.EncoderMediaInfoManager;
import com.fennoza.server.web.UnlicensedWebServer;
import com.fennoza.server.web.WebServer;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;
import com.fennoza.server.webservices.rest.service.OauthService;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.server.webservices.rest.service.impl.AlarmArmingServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.HardwareInfoServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.MailTemplatesServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.OauthServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.StreamServiceImpl;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.StatusMonitor;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

import unnamed.EncoderSettingsDaoStore;
import unnamed.EncoderSettingsStore;
import unnamed.RlmLicenceManager;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;

/**
 * The main class of the Network Server
 */
public class NetworkServer implements CryptoModuleCallback, EventTimerTaskListener 
{
    /**
     * These pipeline components are assigned only in the licensed branch of initialise and stay
     * null otherwise, which is why shutdown and registerShutdownHooks test each one for null
     * before use.
     */
    protected Connector     m_connector = null;
    protected Receiver      m_receiver = null;
    protected Sender        m_sender = null;
    protected Router        m_router = null;
    protected MuxHandler    m_mux_handler = null;
    /**
     * Built at the start of initialise from the caller's registry and the shared Metrics object,
     * and released in shutdown.
     */
    protected MetricsManager m_metrics_manager;
    private WebServer       m_web_server = null;
    /**
     * Created with the instance; initialise later gives it the cluster's encoder media info cache
     * and hands it to the controller.
     */
    private EncoderMediaInfoManager encoderMediaInfoManager=new EncoderMediaInfoManager();
    /**
     * Set at the start of initialise and read by getUptime; static so uptime can be asked for
     * without the instance.
     */
    protected static long s_start_time = 0;
    /**
     * Name of a file, resolved against the JVM working directory, whose existence fenceFlagPresent
     * checks and initialiseClusterServer passes to the cluster as the manual fence setting.
     */
    public static final String FENCE_FLAG = "fence";

    /**
     * Static licence state: initialiseRLM sets it true first and can then only clear it. It
     * selects the licensed or unlicensed branch of initialise and also feeds the cluster's
     * licensed flag.
     */
    private static boolean isSeverLicenceValid = false;
    /**
     * The Controller
     */
    public Controller m_controller = null;

    /**
     * Assigned inside initialiseClusterServer and again from its return value; read by
     * bulidObjectStore for the shared filesystem lock, so the cluster must exist before the object
     * store is built.
     */
    private ClusterServer m_cluster_server;
    /**
     * Created and started early in initialise; initialiseRLM and initialiseClusterServer both read
     * its sales reference and checkout result.
     */
    private RlmLicenceManager m_rlm_manager;
    /**
     * Assigned only in the licensed branch. Objects built earlier, such as the TFA service, the
     * login manager factories and the cluster balancing policy, get it through suppliers that read
     * this field when called, so they see the value once it is set.
     */
    private PolicyManager m_policy_manager;
    /**
     * Single-thread scheduler that runs the space and age checks of the shared filesystem object
     * store; it is stopped in shutdown.
     */
    private ScheduledExecutorService m_object_store_monitor;

    /**
     * Read from server settings as the last step of initialise and returned by getEntityID; null
     * until then.
     */
    private String m_crypto_id;
    private Metrics m_metrics;

    /**
     * This method starts the server and initialises all required resources
     */   
    public static NetworkServer start(MetricRegistry metricRegister)
    {
        // Any exception thrown by construction or initialise is caught below, requests exit code
        // -1 and makes start return null.
        try
        {
            Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Initialising Network Server (build: ").append(NetworkServer.getBuild()).append(")...").toString());

            // The static field is set before initialise runs, because initialise calls getInstance
            // and the getMetrics supplier reads m_instance while initialising.
            m_instance = new NetworkServer();
            if (m_instance.initialise(new DatabaseBackupManager(),metricRegister))
            {
                Slf4jLoggerManager.getSystemLogger().info("Network Server started.");
            }
            else
            {
                Slf4jLoggerManager.getSystemLogger().warn("Network Server failed to start.");
                // A false result requests shutdown with -1, but the partly initialised instance is
                // still returned below.
                Bootstrap.shutdown(-1);
            }

            return m_instance;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("NetworkServer threw Exception while initialising: ", e);
            Bootstrap.shutdown(-1);
        }

        return null;
    }

    /**
     * Entry point into the server
     * 
     * @param args       command line arguments
     */
    public static void main(String... args)
    {
        // All startup goes through Bootstrap, which is expected to reach start from there.
        Bootstrap.main(args);
    }

    /**
     * Specifies whether the licence is valid
     * 
     * @return true if the licence is valid and false otherwise
     */
    public static boolean isSeverLicenceValid()
    {
        return isSeverLicenceValid;
    }

    /**
     * Gets VideoReceiver for stream ID
     * 
     * @param streamID       the ID of the stream
     * 
     * @return VideoReceiver for stream ID
     */
    public VideoReceiver getVideoReceiver(StreamID streamID)
    {
        // Delegates to the receiver, which exists only after the licensed branch of initialise has
        // run.
        return m_receiver.getVideoReceiver(streamID);
    }

    /**
     * Gets VideoSender for stream ID
     * 
     * @param streamID       the ID of the stream
     * @param socketID       the socket ID of the client
     * 
     * @return VideoSender for stream ID and socket ID
     */
    public VideoSender getVideoSender(StreamID streamID, ControlID socketID)
    {
        // Lookup is keyed by both the stream and the client's socket, so one stream can have a
        // sender per client.
        return m_sender.getVideoSender(streamID, socketID);
    }
    
    /**
     * Gets DataChannel for stream ID
     * 
     * @param streamID       the ID of the stream
     * @param socketID       the socket ID of the client
     * 
     * @return DataChannel for stream ID and socket ID
     */
    public DataChannel getDataChannel(StreamID streamID, ControlID socketID)
    {
        // Delegates to the router, which is assigned only in the licensed branch of initialise.
        return m_router.getDataChannel(streamID, socketID);
    }

    /**
     *  Sends the system event through the controller
     * 
     * @param system_name       the name of the system
     * @param event       the system event
     * 
     */
    public void sendSystemEvent(String system_name, Message event) throws SystemEventProcessException
    {
        // Any SystemEventProcessException from the controller reaches the caller unchanged.
        m_controller.sendSystemEvent(system_name, event);
    }

    /**
     * Returns false only when licences cannot be loaded from the database, which makes initialise
     * abort. A failed checkout or an expired maintenance period does not fail the method; it only
     * clears isSeverLicenceValid.
     */
    private boolean initialiseRLM()
    {
        // Starts out valid; each check below can only clear the flag, never set it again.
        isSeverLicenceValid = true;

        try
        {
            // Loads the licences stored in the database before any checkout is tried.
            m_rlm_manager.updateLicences(false,false);
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Network Server: unable to update licences from database.", e);
            Slf4jLoggerManager.getSystemLogger().warn("****************************************************************************");
            Slf4jLoggerManager.getSystemLogger().warn("Network Server could not start because there was a problem while initializing");
            Slf4jLoggerManager.getSystemLogger().warn("the licence manager (If this issue persists, please contact support)");
            Slf4jLoggerManager.getSystemLogger().warn("****************************************************************************");
            return false;
        }

        // Get server version
        String rel = Configuration.getProperty("server_product_version");
        String qual = Configuration.getProperty("server_release_qualifier");
        // The logged version is the product version plus any qualifier: release R with qualifier Q
        // logs "R - Q", and an empty or null qualifier leaves just R.
        String ver = rel;
        if (StringUtils.isNotEmpty(qual))
            ver += " - " + qual;

        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Network Server version: ").append(ver).toString());

        // Checkout uses the bare product version, without the qualifier that was added for
        // logging.
        if (!m_rlm_manager.checkoutLicence(rel))
        {
            Slf4jLoggerManager.getSystemLogger().warn("Network Server licence: UNLICENSED");
            Slf4jLoggerManager.getSystemLogger().warn(m_rlm_manager.getLastError());
            isSeverLicenceValid = false;
        }
        else
        {
            // Checkout worked but with no sales reference, so only a warning is logged and the
            // flag stays true; initialiseClusterServer separately treats an empty sales reference
            // as having no licence.
            if (m_rlm_manager.getSalesRef().isEmpty())
            {
                Slf4jLoggerManager.getSystemLogger().warn("Network Server using default licence.");
                Slf4jLoggerManager.getSystemLogger().warn("Network Server licence: UNLICENSED");
            }
            else
            {
                Slf4jLoggerManager.getSystemLogger().info("Network Server licence: OK");
            }
        }

        // If the release date does not parse as day/month/year, the ParseException is swallowed,
        // the maintenance check is skipped and the licence state stays as it is.
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            long releaseDate = format.parse(VersionInfo.getReleaseDate()).getTime();
            
            long maintEndDate = m_rlm_manager.getMaintenanceEndsDate();
            // An end date of zero or less skips the check. Otherwise a build released after
            // maintenance ended is marked invalid while still returning true, so the server starts
            // in unlicensed mode.
            if (maintEndDate > 0 && (releaseDate > maintEndDate))
            {
                format = new SimpleDateFormat("dd MMM yyyy");
                Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder().append("This version of the Server cannot be used because the release date (").append(format.format(releaseDate)).append(
                                ") is newer than the end of the maintenance period (").append(format.format(maintEndDate)).append(")").toString());
                isSeverLicenceValid = false;
            }

        }
        catch (ParseException e) {}

        return true;
    }

    /**
     * Static so it can be cast to a Serializable Supplier for the caches and stream service; it
     * reads the live instance's metrics each time it is called.
     */
    private static Metrics getMetrics()
    {
        return m_instance.m_metrics;
    }

    /**
     * Initialises the instance of the Network Server
     */
    public boolean initialise(DatabaseBackupManager databaseBackupManager, MetricRegistry metricRegister)
    {
        // record time of server starting
        s_start_time = System.currentTimeMillis();

        // update temp directory
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // Creates the JVM temp folder when it is missing; the mkdirs result is not checked.
        if (!tempDir.exists())
        {
            tempDir.mkdirs();
            Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Creating temp folder: ").append(tempDir).toString());
        }
        else
        {
            Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Using temp folder: ").append(tempDir).toString());
        }

        // Must run before anything reads server_name, since it may assign a new one.
        checkServerName();         

        // ControlLookup must exist before MetricsManager and the cluster server, which both take
        // its instance.
        ControlLookup.init();
        m_metrics = new Metrics();
        // The cluster server is passed as a method reference so the metrics manager reads it
        // lazily; ClusterServerProvider is filled only later in initialiseClusterServer.
        m_metrics_manager = new MetricsManager(metricRegister, m_metrics, ControlLookup.instance(), ClusterServerProvider::get);

        m_rlm_manager = new RlmLicenceManager(new ClusterNodeLicenceDAO(0, m_metrics));
        // Started here because initialiseRLM and initialiseClusterServer both rely on it.
        m_rlm_manager.start();

        dbPmp = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, m_metrics);

        // The access control provider is built on top of the principal provider, and both go to
        // most components below.
        DatabaseAccessControlProvider dbAcp = new DatabaseAccessControlProvider(0, 2, RBACPrincipal.SYSTEM, dbPmp, m_metrics);

        EncoderEventsManager encoderEventsManager = new EncoderEventsManager(dbPmp, dbAcp);
        ServerSettingDAO serverSettingsDB;
        try
        {
            // The app data manager and both settings tables must be ready before UUID.init and
            // CryptoManager.init, which read serverSettingsDB; any failure aborts startup.
            AppDataManager.initialise(dbPmp, encoderEventsManager, true, m_metrics);
            m_app_data_manager = AppDataManager.getInstance();
            serverSettingsDB = m_app_data_manager.getServerSettingsDB();
            serverSettingsDB.initialiseServerSettings();
            m_app_data_manager.getEncryptionKeysDB().initialiseServerSettings();
        }
        catch (SQLException | AppDataException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder().append("Cannot start server. App Data Manager failed to initialise. ").toString(), e);
            return false;
        }

        try
        {
            // The node UUID is created or loaded from server settings, and the JWT manager just
            // below uses it.
            UUID.init(serverSettingsDB);
        }
        catch (SQLException | IOException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Failed to initialise UUID, exiting.", e);
            return false;
        }

        try
        {
            m_jwt_manager = new JWTManager(UUID.getNodeUUID().toString(), keyId -> ClusterServerProvider.get().getJWTKey(keyId));
        }
        catch (JoseException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to create JWTManager");
            e.printStackTrace();
            return false;
        }

        // A false result means licences could not be read, so startup stops; an invalid licence
        // instead continues into the unlicensed branch.
        if (!initialiseRLM())
        {
            return false;
        }

        // Must be created before CryptoManager.init, since init receives this instance as its
        // callback and getKey and sign delegate to this object.
        this.publicKeysDelegate = new PublicKeysDelegate(
            this.m_app_data_manager.getEncryptionKeysDB(),
            this.m_app_data_manager.getServerSettingsDB()
        );

        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Loading crypto manager.....").toString());
        try
        {
            // FIPS enforcement and excluded algorithms come from server settings; a missing
            // algorithm, a callback error or a database error aborts startup.
            CryptoManager.init(this, serverSettingsDB.getFipsEnforce(), serverSettingsDB.getExcludedCryptoAlgorithms());
        }
        catch (NoSuchAlgorithmException | CryptoModuleCallback.CallbackException | SQLException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Failed to initialise crypto.", e);
            return false;
        }
        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("done.").toString());

        m_encoder_settings_store = new EncoderSettingsDaoStore(AppDataManager.getInstance()
                .getEncoderSettingsDAO());
        // The licence manager combines encoder settings, the licence server state and access
        // control, and is shared by the licence checker, mux handler, connector and web server.
        LicenceManager licence_manager = new LicenceManager(m_encoder_settings_store, m_rlm_manager,
                dbAcp, dbPmp);

        // The metrics supplier is a serializable method reference, so it can be stored with the
        // service and resolves the live instance when called.
        streamService = new StreamServiceImpl(dbPmp, 0,
            (Supplier<Metrics> & Serializable) NetworkServer::getMetrics,
            EncoderCapabilitiesFactory::build
        );

        TfaService tfaService;
        try
        {
            // Both the policy manager and the user settings table are supplied lazily, so the
            // service can be built before m_policy_manager exists.
            tfaService = new TfaServiceImpl(() -> this.m_policy_manager, () -> AppDataManager.getInstance().getUserSettingsDB(), Instant::now);
        }
        catch (NoSuchAlgorithmException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to initialise TfaService", e);
            return false;
        }
        AppSpecificPasswordService appSpecificPasswordService = new AppSpecificPasswordServiceImpl(
            AppDataManager.getInstance().getAppSpecificPasswordDAO()
        );
        DevicePasswordService devicePasswordService = new DevicePasswordServiceImpl(
                AppDataManager.getInstance().getDevicePasswordDAO()
        );

        // Each call to the supplier builds a fresh DefaultLoginManager; m_policy_manager is read
        // at that moment, not now.
        m_controller = new Controller(
            () -> new DefaultLoginManager(this.m_policy_manager, tfaService, appSpecificPasswordService, devicePasswordService),
            dbPmp, dbAcp, this.publicKeysDelegate, m_metrics,
            new ClusterNodeDAO(0, m_metrics), m_app_data_manager.getServerSettingsDB(), streamService);
        m_controller.setDevicePasswordService(devicePasswordService);
        // The host name comes from the licence counts; the cluster node is started here, before
        // the object store, which needs its cluster lock.
        m_cluster_server = initialiseClusterServer(licence_manager.getCounts().getHostName(), m_metrics, () -> this.m_policy_manager, serverSettingsDB);

        // Created before bulidObjectStore, which schedules its monitoring tasks on it.
        this.m_object_store_monitor = Executors.newSingleThreadScheduledExecutor();

        ObjectStore objectStore;
        try
        {
            // JoseException, IOException and SQLException abort startup here; a RuntimeException
            // from key generation or S3 setup instead propagates out of initialise to the catch in
            // start.
            objectStore = bulidObjectStore(serverSettingsDB);
        }
        catch (JoseException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load object store encryption key.", e);
            return false;
        }
        catch (IOException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to create object store folder.", e);
            return false;
        }
        catch(SQLException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load object store settings from database.", e);
            return false;
        }

        m_controller.setObjectStore(objectStore);
        encoderMediaInfoManager.setCache(m_cluster_server.getEncoderMediaInfoCache());
        // Publishes this node's JWT public key to the cluster under the configured node UUID, so
        // the JWTManager lookup above can find it.
        this.m_cluster_server.setJWTKey(Configuration.getProperty("server_node_uuid"), this.m_jwt_manager.getPublicKey());
        this.m_controller.setClusterServer(m_cluster_server);

        // - Initialise database caches -
        DatabasePrincipalManagementProvider.initCaches(0, (Supplier<Metrics> & Serializable) NetworkServer::getMetrics);

        // - Initialise Licence Manager -
        LicenceManager.initialise(getInstance().m_encoder_settings_store);

        // Database driven event initialisations
        EncoderEventsManager.initCaches(m_cluster_server);

        LicenceChecker licence_checker = new LicenceChecker();
        licence_checker.setLicenceManager(licence_manager);
        licence_checker.setRecorder(m_encoder_settings_store);
        m_controller.setLegacyLicenceChecker(licence_checker);
        m_controller.setLicenceManager(licence_manager);

        // Issues a token for the SYSTEM principal carrying its CAMS permissions; the same token is
        // used by the config store clients, the policy manager and Upgrade in both branches.
        String jwt = m_jwt_manager.createJWTFromClaims((new CamsPermissions(dbAcp, dbPmp)).createCamsPermissions(RBACPrincipal.SYSTEM), RBACPrincipal.SYSTEM.getName(), 52560000f);

        // The licensed branch builds the full pipeline; the else branch starts only a limited web
        // server and exits later.
        if(isSeverLicenceValid())
        {
            int max_conn = Integer.parseInt(Configuration.getProperty("new_connections_per_sec"));
            // The first argument is twice the per-second rate, so a rate of 10 gives 20. The
            // metric registered as DROPPED_CONNECT_ATTEMPTS is a Meter, and the callback marks it.
            m_new_connections_limiter = new LeakyBucketRateLimiter(max_conn << 1, max_conn, m_metrics.getMetric(Metrics.DROPPED_CONNECT_ATTEMPTS)::mark);
            // The connector shares the connection rate limiter with the mux handler and listens on
            // the configured control, secure control and video ports.
            m_connector = new Connector(m_new_connections_limiter, Configuration.getConfiguredPort(PortPurpose.CONTROL, Protocol.TCP), Configuration.getConfiguredPort(PortPurpose.SECURE_CONTROL, Protocol.TCP), Configuration.getConfiguredPort(PortPurpose.VIDEO, Protocol.UDP), m_metrics, TimerTaskManagerFactory.instance());
            // Prefix for every ConfigDbClient built in this branch.
            String prefix = Configuration.getProperty("configdb_url_prefix");
            // Principal changes are resolved to session names through the controller's control
            // lookup, and the resulting events are routed on the controller's own thread through
            // runOnThread.
            principalChangeNotifier = new PrincipalChangeNotifierImpl(
                    dbPmp,
                    dbAcp,
                    (role) -> m_controller.getControlLookup().getSessionNamesForPrincipal(role),
                    (msg) -> m_controller.runOnThread(() -> m_controller.routeEvent(msg)),
                    Executors.newSingleThreadExecutor()
            );
            streamService.setPrincipalChangeNotifier(principalChangeNotifier);

            m_policy_manager = new PolicyManagerImpl(
                    new DefaultPolicies(),
                    new ConfigDbClient<>(prefix, Policy.class),
                    jwt,
                    new ActivePolicyDAO(0, 2, m_metrics),
                    RBACPrincipal.SYSTEM
            );
            // Policy updates are forwarded to the principal change notifier, so affected sessions
            // receive events.
            m_policy_manager.register(principalChangeNotifier::onPolicyUpdate);

            // A failure here is only logged: oauthService stays null, startup continues and the
            // null is passed on to the web server.
            try {
                this.oauthService = new OauthServiceImpl(
                    new DefaultLoginManager(this.m_policy_manager, tfaService, appSpecificPasswordService, devicePasswordService),
                    dbPmp,
                    UUID.getServerUUID().toString(),
                    SignatureAlgorithm.ES512,
                    ConfigurationOauthKeyStoreFactory.build(),
                    90,
                    (int)TimeUnit.DAYS.toSeconds(1),
                    (int)TimeUnit.HOURS.toSeconds(1),
                    System::currentTimeMillis
                );
            }
            catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to create OAuth services.", e);
            }
            // The repo builds its clients through buildConfigDbClient, one client for each type it
            // asks for.
            this.encoderConfigurationRepo = new EncoderConfigurationRepoImpl(this::buildConfigDbClient, jwt, RBACPrincipal.SYSTEM);
            this.encoderConfigurationRepo.register(principalChangeNotifier);
            AlarmArmingServiceImpl alarmArmingService = new AlarmArmingServiceImpl(m_policy_manager, encoderConfigurationRepo);
            m_controller.setAlarmArmingService(alarmArmingService);
            // The same two sync handlers are shared by both store managers, and the encoder
            // handler is linked to both managers only after both exist.
            EncoderAlarmsSyncHandler encoderAlarmsSyncHandler = new EncoderAlarmsSyncHandler();
            CamsAlarmsSyncHandler camsAlarmsSyncHandler = new CamsAlarmsSyncHandler(m_controller);
            this.scheduleActionsStoreManager = new ScheduleActionsStoreManager(
                new ConfigDbClient<>(prefix, ScheduleActionAlarm.class),
                jwt,
                encoderAlarmsSyncHandler,
                camsAlarmsSyncHandler,
                dbPmp
            );
            this.encoderAlarmsStoreManager = new EncoderAlarmsStoreManager(
                new ConfigDbClient<>(prefix, AlarmMetaRule.class),
                jwt,
                encoderAlarmsSyncHandler,
                camsAlarmsSyncHandler,
                dbPmp
            );
            encoderAlarmsSyncHandler.init(this.encoderAlarmsStoreManager, this.scheduleActionsStoreManager);

            // The deep sleep controller needs the policy manager, so it is installed only after
            // that manager exists.
            m_app_data_manager.setDeepSleepController(new DeepSleepController(
                m_app_data_manager,
                dbPmp,
                streamService,
                encoderEventsManager,
                this.m_policy_manager,
                System::currentTimeMillis
            ));

            m_controller.setPolicyManager(this.m_policy_manager);
            m_controller.setRuleConsistencyChecker(new RuleConsistencyChecker(
                encoderAlarmsStoreManager,
                this.scheduleActionsStoreManager,
                new EncoderAlarmsFormatConverter(dbPmp),
                new ScheduleActionsFormatConverter(dbPmp),
                new DefaultLoginManager(this.m_policy_manager, tfaService, appSpecificPasswordService, devicePasswordService),
                dbPmp,
                dbAcp,
                this.m_policy_manager,
                this.publicKeysDelegate,
                m_controller
            ));

            // The mux handler uses the same connection rate limiter as the connector, plus its own
            // thread pool and the configured MUX UDP port.
            m_mux_handler = new MuxHandler(
                () -> new DefaultLoginManager(this.m_policy_manager, tfaService, appSpecificPasswordService, devicePasswordService),
                dbPmp,
                dbAcp,
                m_new_connections_limiter,
                Configuration.getConfiguredPort(PortPurpose.MUX, Protocol.UDP),
                Executors.newCachedThreadPool(),
                this.m_policy_manager,
                serverSettingsDB,
                this.publicKeysDelegate,
                m_metrics
            );
            MetricsLocalRecorder metricsRecorder = new MetricsLocalRecorder(m_metrics_manager);
            // Starts recording metrics locally through the metrics manager.
            metricsRecorder.start();

            // Its user configuration work runs on its own pool of five threads.
            m_user_configuration_manager = new UserConfigurationManager(m_controller, prefix, jwt, Executors.newFixedThreadPool(5), new CamsPermissions(dbAcp, dbPmp), dbPmp);
            m_mobile_device_configuration_manager = new MobileDeviceConfigurationManager(prefix);


            CamsRestClient camsRestClient = new CamsRestClient(new CamsPermissions(dbAcp, dbPmp), m_jwt_manager);
            // CAMS communication is shared by the controller and the app data manager, and it
            // connects only at the end of this branch, after every component has initialised.
            CamsComms cams_comms = new CamsComms(new ConcurrentCamsScheduledExecutor(), m_controller, encoderEventsManager, camsRestClient, dbAcp, dbPmp, m_jwt_manager, AppDataManager.getInstance().getServerSettingsDB());
            m_controller.setCamsInterface(cams_comms);
            m_app_data_manager.setCamsInterface(cams_comms);
            m_app_data_manager.setClusterServer(m_cluster_server);

            m_controller.setRouterInterface(m_router);
            m_controller.setReceiverInterface(m_receiver);
            m_controller.setSenderInterface(m_sender);
            m_controller.setConnectorInterface(m_connector);
            m_controller.setUserConfigurationManager(m_user_configuration_manager);
            m_controller.setMobileDeviceConfigurationManager(m_mobile_device_configuration_manager);
            m_controller.setJWTManager(m_jwt_manager);
            m_controller.setEncoderMediaInfoManager(encoderMediaInfoManager);
            encoderEventsManager.setEncoderEventsDB(AppDataManager.getInstance().getEncoderEventsDB());
            m_controller.setEncoderEventsManager(encoderEventsManager);
            m_mux_handler.setController(m_controller);
            m_mux_handler.setConnector(m_connector);
            m_mux_handler.setLicenceManager(licence_manager);
            m_mux_handler.setUDPConnectionManager(m_connector.getUDPConnectionManager());
            AppDataManager.getInstance().setController(m_controller);
            BufferManager.setLaggersKickedListener(m_controller);
            // Runs once the licence manager has been given to the controller, checker and mux
            // handler.
            licence_manager.reconcileLicences();

            try
            {
                // Login schemes come from server settings; if the login manager cannot be set up,
                // startup aborts.
                DefaultLoginManager.init(
                    serverSettingsDB.getSupportedAuthSchemes(),
                    this.m_policy_manager,
                    tfaService
                );
            }
            catch (EVLoginException | SQLException e)
            {
                Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder().append("Cannot start server. Login manager failed to initialise.").toString(), e );
                return false;
            }

            try
            {
                AccountMaintenanceScheduler accountMaintenanceScheduler = new AccountMaintenanceScheduler(TimerTaskManagerFactory.instance());
                // This server is the listener, so each scheduled account maintenance event arrives
                // in addEvent.
                accountMaintenanceScheduler.schedule(this);

                StreamLookup.init(m_cluster_server, m_cluster_server.getUUID());
                m_controller.setControlLookup(ControlLookup.instance());
                m_controller.setStreamLookup(StreamLookup.instance());
                // Clears session records that the cluster holds for this node's UUID before the
                // connector is initialised below.
                m_controller.cleanupNodeSessionsAfterDisconnect(UUID.getNodeUUID());
                // Stream state, session tokens and this node's UUID all come from the cluster
                // server.
                StreamStateManager.instance().setStreamStateCache(m_cluster_server.getStreamStateCache(), m_cluster_server.getSessionTokenCache(), m_cluster_server.getUUID());

                // The receiver, sender and router are created only now, all sharing the
                // ControlLookup instance.
                m_receiver = new Receiver(ControlLookup.instance());
                m_sender = new Sender(ControlLookup.instance());
                m_router = new Router(ControlLookup.instance());

                m_connector.setControllerInterface(m_controller);
                m_connector.setRouterInterface(m_router);
                m_connector.setReceiverInterface(m_receiver);
                m_connector.setSenderInterface(m_sender);

                // if the Receiver, Sender or Router has a stream error then notify the
                // controller
                m_receiver.setStreamErrorListener(m_controller);
                m_sender.setStreamErrorListener(m_controller);
                m_router.setStreamErrorListener(m_controller);

                m_sender.setSenderCache(m_cluster_server.getSenderCache());
                m_receiver.setReceiverCache(m_cluster_server.getReceiverCache());

                m_controller.setControlRoutingPolicy(ControllerRoutingPolicyFactory.build(m_controller, streamService));
                // Gives the controller the router, receiver, sender and connector as they are now
                // set.
                m_controller.setRouterInterface(m_router);
                m_controller.setReceiverInterface(m_receiver);
                m_controller.setSenderInterface(m_sender);
                m_controller.setConnectorInterface(m_connector);

                m_router.setMetrics(m_metrics);
                m_sender.setMetrics(m_metrics);
                m_mux_handler.setMetrics(m_metrics);

                licence_manager.setClusterServer(m_cluster_server);
                FirmwareRepoImpl repo;
                FirmwareUpdateTrackerImpl tracker;
                try
                {
                    EncoderFirmwareMaintenanceScheduler firmwareMaintenanceScheduler = new EncoderFirmwareMaintenanceScheduler(
                            TimerTaskManagerFactory.instance(),
                            m_controller,
                            AppDataManager
                                    .getInstance()
                                    .getPendingFirmwareUpdatesDAO(),
                            this.m_policy_manager,
                            Clock.systemDefaultZone()
                            );
                    // The firmware maintenance event is passed 0 and 15 minutes as milliseconds
                    // (900000).
                    TimerTaskManagerFactory.instance().scheduleEvent(
                            firmwareMaintenanceScheduler,
                        new EventObject(new GeneralEncoderFirmwareMaintenanceEvent()),
                        0,
                        TimeUnit.MINUTES.toMillis(15)
                    );
                    repo = new FirmwareRepoImpl(
                        m_cluster_server.getFirmwareDescriptionCache(),
                        m_controller,
                        m_cluster_server
                    );
                    tracker = new FirmwareUpdateTrackerImpl(
                        m_cluster_server.getFirmwareUpdateCache(),
                        AppDataManager
                                .getInstance()
                                .getFirmwareUpdateDB(),
                        firmwareMaintenanceScheduler,
                        m_controller
                    );
                    m_controller.setFirmwareRepo(repo);
                    m_controller.setFirmwareUpdateTracker(tracker);
                    // The controller decides whether a firmware update may be applied by calling
                    // the scheduler's updateNow.
                    m_controller.setCanApplyUpdateFunction(firmwareMaintenanceScheduler::updateNow);
                }
                catch (IOException e)
                {
                    Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder().append("Cannot start server. Firmware Tracking failed to initialise. ").append(e.getMessage()).toString());
                    return false;
                }

                // Short-circuit evaluation: the first step that returns false stops the chain, so
                // later components are never initialised. The order is web server (which also
                // starts the status monitor), controller, receiver, sender, router, connector,
                // then mux handler.
                if (!initialiseWebServer(licence_manager, camsRestClient, databaseBackupManager, repo, tracker, tfaService, appSpecificPasswordService, devicePasswordService, objectStore, serverSettingsDB) || !m_controller.initialise() || !m_receiver.initialise()
                        || !m_sender.initialise() || !m_router.initialise(m_cluster_server.getRouterCache())
                        || !m_connector.initialise(StreamStateManager.instance(), () -> new DefaultLoginManager(this.m_policy_manager, tfaService, appSpecificPasswordService, devicePasswordService), dbPmp, dbAcp, licence_manager, this.m_policy_manager, this.publicKeysDelegate, serverSettingsDB::getFipsEnforce, serverSettingsDB::getExcludedCryptoAlgorithms)
                        || !m_mux_handler.initialise())
                {
                    return false;
                }
            }
            catch (IOException | SQLException e)
            {
                // Any IOException or SQLException in this block is reported on stdout as a likely
                // second running instance, and startup aborts.
                Slf4jLoggerManager.getSystemLogger().warn("Failed to initialise NetworkServer, caught Exception: ", e);

                System.out.println("****************************************************************************");
                System.out.println("Network Server could not start - is there another instance of Network");
                System.out.println("Server running already?");
                System.out.println();
                System.out.println("On Windows check the Task Manager for extra java.exe / javaw.exe tasks");
                System.out.println("On Linux/Mac OS try 'ps aux | grep java'");
                System.out.println();
                System.out.println("You must stop all other running Network Servers as only one can run at once");
                System.out.println("****************************************************************************");
                return false;
            }

            cams_comms.connect();

            //if we have SNMP enabled
            if (Boolean.getBoolean("com.fennoza.server.snmp.enabled"))
            {
                Performance.getInstance().initialise();

                SnmpManager.getInstance().initialise();
            }
        }
        else
        {
            try
            {
                // Unlicensed mode: a one-thread scheduler requests a clean exit with code 0 five
                // minutes from now.
                ScheduledExecutorService shutdown = Executors.newScheduledThreadPool(1);
                shutdown.schedule(() -> {
                    Slf4jLoggerManager.getSystemLogger().info("Shutting down unlicensed server.");
                    Bootstrap.shutdown(0);
                }, 5, TimeUnit.MINUTES);

                // Secure cookies follow the HSTS setting in server settings.
                final boolean secure_cookies = this.m_app_data_manager.getServerSettingsDB().getHstsHeadersEnabled();
                final UnlicensedWebServer web = new UnlicensedWebServer(licence_manager, this.m_cluster_server, this.m_app_data_manager.getClusterNodeDAO());
                web.start(true, false, true, secure_cookies);
            }
            catch (Exception e)
            {
                // Both exceptions and Errors request exit -1 here, but execution then continues to
                // the join notification below.
                Slf4jLoggerManager.getSystemLogger().warn("NetworkServer threw Exception while initialising: ", e);
                Bootstrap.shutdown(-1);
            }
            catch (Error e)
            {
                Slf4jLoggerManager.getSystemLogger().warn("NetworkServer failed to initialise. Error: ", e);
                Bootstrap.shutdown(-1);
            }
        }

        // Inform cluster that this node has joined
        m_cluster_server.notifyClusterUpdate("server_join_update", m_cluster_server.getServerInfo());
        // Runs after either branch: the cluster is told about the join and the controller
        // broadcasts this server's info.
        m_controller.broadcastServerJoin(m_cluster_server.getServerInfo());
        LogHelper.LogEntryToAccessLog(AccessLogAction.SERVER_STARTED, null);

        Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Heap size: ").append(Runtime.getRuntime().maxMemory()).toString());

        // Hooks are registered after initialisation, so only the components that were created get
        // a hook.
        this.registerShutdownHooks();

        // Upgrade steps run on every start, after the node has joined the cluster.
        Upgrade.upgrade(
            this.m_policy_manager,
            m_app_data_manager.getServerSettingsDB(),
            new UpgradeDAO(0, m_metrics),
            m_app_data_manager.getPasswordHistoryDB(),
            jwt,
            dbPmp,
            streamService,
            new MailTemplatesServiceImpl(
                new ConfigDbClient<>(Configuration.getProperty("configdb_url_prefix"), MultipartMailTemplate.class),
                jwt,
                RBACPrincipal.SYSTEM
            ),
            m_user_configuration_manager,
            m_app_data_manager.getUserSettingsDB(),
            dbAcp
        );

        try
        {
            // Last step; returning false here comes after the components above have already
            // started.
            this.m_crypto_id = m_app_data_manager.getServerSettingsDB().getServerEncryptionPackId();
        }
        catch (SQLException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder().append("NetworkServer failed to initialise. Couldn't initialise crypto id").toString(), e );

            return false;
        }

        return true;
    }

    /**
     * Loads the object store's key set, creating and saving one if none exists. It returns an S3
     * store when settings ask for S3 and name a bucket, and otherwise a shared filesystem store
     * whose space and age monitors it schedules.
     */
    private ObjectStore bulidObjectStore(ServerSettingDAO serverSettingsDB) throws JoseException, IOException, SQLException
    {
        final ObjectStoreSettings objectStoreSettings = serverSettingsDB.getObjectStoreSettings();

        // Keys are generated only when settings hold none, and they are saved before returning, so
        // later starts read the same set.
        final JsonWebKeySet jwks = serverSettingsDB.getObjectStoreKeys().orElseGet(() -> {
            try
            {
                final SecureRandom random = new SecureRandom();
                final JsonWebKeySet newKeySet = new JsonWebKeySet();

                // Generate a new AES-256 key for encryption/decryption
                final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256, random);
                final SecretKey cipherKey = keyGenerator.generateKey();
                // Both keys share this id and differ only in their use, "enc" or "hmac".
                final String keyId = java.util.UUID.randomUUID().toString();
                final JsonWebKey cipherJwk = JsonWebKey.Factory.newJwk(cipherKey);
                cipherJwk.setKeyId(keyId);
                cipherJwk.setAlgorithm("dir");
                cipherJwk.setUse("enc");
                newKeySet.addJsonWebKey(cipherJwk);

                // Generate a new 512-bit HMAC key
                final KeyGenerator hmacGenerator = KeyGenerator.getInstance("HMACSHA256");
                hmacGenerator.init(512, random);
                final SecretKey hmacKey = hmacGenerator.generateKey();
                final JsonWebKey hmacJwk = JsonWebKey.Factory.newJwk(hmacKey);
                hmacJwk.setKeyId(keyId);
                hmacJwk.setAlgorithm("dir");
                hmacJwk.setUse("hmac");
                newKeySet.addJsonWebKey(hmacJwk);

                serverSettingsDB.setObjectStoreKeys(newKeySet);

                return newKeySet;
            }
            catch (Exception e)
            {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to generate key for object store.");
                // The supplier cannot throw checked exceptions, so any failure is wrapped in a
                // RuntimeException that escapes bulidObjectStore and initialise.
                throw new RuntimeException(e);
            }
        });

        // Create the data folder
        final Path baseFolder = Paths.get(Configuration.getProperty("object_store_path"));
        // The folder is created whatever the store type, since this runs before the S3 check.
        Files.createDirectories(baseFolder);
        final SharedFileSystemSpaceLimitingStrategy spaceLimitingStrategy = new SharedFileSystemSpaceLimitingStrategy(
            objectStoreSettings.getHighWater(),
            objectStoreSettings.getLowWater()
        );
        final SharedFileSystemAgeLimitingStrategy ageLimitingStrategy = new SharedFileSystemAgeLimitingStrategy(
            objectStoreSettings.getMaxAge()
        );
        final ObjectStore objectStore;
        // S3 needs both the S3 type and a bucket name; a null bucket name falls back to the shared
        // filesystem store.
        if (objectStoreSettings.getStoreType() == ObjectStoreSettings.StoreType.S3 && objectStoreSettings.getBucketName() != null)
        {
            // An empty Optional, meaning the credentials file lacks a required key, becomes a
            // RuntimeException that propagates out of initialise.
            final AmazonS3 s3Client = this.getObjectStoreCredentials().orElseThrow(() -> new RuntimeException("Failed to load Amazon credentials"));
            objectStore = new S3ObjectStore(jwks, s3Client, objectStoreSettings.getBucketName());
        }
        else
        {
            // The named cluster lock is taken from the cluster server, so that server must already
            // exist.
            objectStore = new SharedFileSystemObjectStore(baseFolder, jwks, spaceLimitingStrategy, this.m_cluster_server.getClusterLock("SHARED_FILESYSTEM_OBJECT_STORE"));
            // The space check starts at once and repeats every getSpaceCheckFrequency minutes.
            this.m_object_store_monitor.scheduleAtFixedRate(() -> spaceLimitingStrategy.doMonitor((SharedFileSystemObjectStore) objectStore), 0, objectStoreSettings.getSpaceCheckFrequency(), TimeUnit.MINUTES);
            final ZonedDateTime now = ZonedDateTime.now();
            // The first age check is today at the configured hour, a random minute from 0 to 29
            // and second 0, moved to tomorrow if already past. For example, at 14:10 with hour 3
            // and minute 17, 03:17 today has passed, so the delay is about 13h07m (47220 s); it
            // then repeats every 86400 s.
            ZonedDateTime firstCheck = now
                .withHour(objectStoreSettings.getAgeCheckHour())
                .withMinute(RandomUtils.nextInt(0, 30))
                .withSecond(0);
            if (now.compareTo(firstCheck) > 0)
                firstCheck = firstCheck.plus(1, ChronoUnit.DAYS);
            this.m_object_store_monitor.scheduleAtFixedRate(() -> ageLimitingStrategy.doMonitor((SharedFileSystemObjectStore) objectStore), Duration.between(now, firstCheck).getSeconds(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        }

        return objectStore;
    }

    /**
     * Reads s3_object_store.ini from the working directory. With accessKey, secretKey and region
     * it builds a client with static credentials, using a custom endpoint with path-style access
     * when serviceEndpoint is present. A missing key gives an empty result, and an unreadable file
     * falls back to the SDK defaults.
     */
    private Optional<AmazonS3> getObjectStoreCredentials()
    {
        AmazonS3 s3Client = null;
        FileInputStream fis = null;
        try
        {
            final Properties properties = new Properties();
            fis = new FileInputStream("s3_object_store.ini");
            properties.load(fis);
            if (
                properties.containsKey("accessKey")
                && properties.containsKey("secretKey")
                && properties.containsKey("region")
            )
            {
                final BasicAWSCredentials credentials = new BasicAWSCredentials(
                        properties.getProperty("accessKey"),
                        properties.getProperty("secretKey")
                );
                if (properties.containsKey("serviceEndpoint"))
                    s3Client = AmazonS3ClientBuilder.standard()
                            .withEndpointConfiguration(
                                    new AwsClientBuilder.EndpointConfiguration(
                                            properties.getProperty("serviceEndpoint"),
                                            properties.getProperty("region")
                                    )
                            )
                            .withPathStyleAccessEnabled(Boolean.TRUE)
                            .withCredentials(new AWSStaticCredentialsProvider(credentials))
                            .build();
                else
                    s3Client = AmazonS3ClientBuilder.standard()
                            .withCredentials(new AWSStaticCredentialsProvider(credentials))
                            .withRegion(properties.getProperty("region"))
                            .build();
            }
        }
        catch (IOException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load s3 credentials from file {} - using default", "s3_object_store.ini", e);
            // Falls back to the AWS SDK's default credential and region lookup.
            s3Client = AmazonS3ClientBuilder.standard().build();
        }
        finally
        {
            try
            {
                // Closing happens in finally on every path, and close failures are ignored.
                if (fis != null)
                    fis.close();
            }
            catch (IOException ignored) { }
        }

        return Optional.ofNullable(s3Client);
    }

    /**
     * Starts the Ignite node. This needs m_controller, m_rlm_manager, m_app_data_manager, dbPmp
     * and m_metrics_manager to be set already, and it publishes the node through
     * ClusterServerProvider and ClusterSyncService for static access.
     */
    private ClusterServer initialiseClusterServer(String hostName, Metrics metrics, Supplier<PolicyManager> policyManager, ServerSettingDAO serverSettingsDB)
    {
        HardwareInfoServiceImpl hardwareInfoService = new HardwareInfoServiceImpl();
        AnonymousHardwareInfo hardwareInfo = hardwareInfoService.getAnonymousInfo();
        Slf4jLoggerManager.getSystemLogger().info("Starting Ignite Cluster...");
        // Turns off Ignite's update notifier through a system property before the node is started.
        System.setProperty("IGNITE_UPDATE_NOTIFIER", Boolean.toString(false));

        // Passed as a supplier; each call builds a new database-backed IP finder carrying a
        // minimum version and the running version.
        Supplier tcpDiscoveryIpFinderSupplier = () -> new VersionedTcpDiscoveryIpFinder(
            new QueryDslVersionedTcpDiscoveryDataSource(0, 2, metrics),
            "8.0.0",
            VersionInfo.getVersion()
        );
        TcpCommunicationSpi commsSpi = IgniteClusterServer.newTcpCommunicationSpi();

        // isAutoFenced is called here and again in the init call, so the flock config is read
        // twice.
        Slf4jLoggerManager.getSystemLogger().warn("Server Fencing: autoFence is {}, manualFence is {}", isAutoFenced(), fenceFlagPresent());

        // An empty sales reference counts as unlicensed here, so a default licence makes the
        // cluster flag false even when isSeverLicenceValid is true.
        boolean hasLicense = !m_rlm_manager.getSalesRef().isEmpty();

        m_cluster_server = IgniteClusterServer.init(
             m_controller,
             tcpDiscoveryIpFinderSupplier,
             commsSpi,
             ControlLookup.instance(),
             hostName,
             dbPmp,
            this.m_app_data_manager.getEncryptionKeysDB(),
             hardwareInfo,
                isSeverLicenceValid() && hasLicense,
             isAutoFenced(),
             fenceFlagPresent(),
             FipsModuleLoader.isFipsBuild(),
             EVBasicCryptoModule.checkAES256Capable(),
             metrics,
             m_metrics_manager
        );

        // The session cache is bound to ControlLookup before the balancing policy, which takes
        // that lookup, is built.
        ControlLookup.instance().setSessionCache(m_cluster_server.getSessionCache(), m_cluster_server.getUUID());

        m_cluster_server.setBalancingPolicy(ClusterBalancingPolicyFactory.build(dbPmp, m_controller, ControlLookup.instance(), IgniteClusterServer.getInstance(), policyManager, serverSettingsDB));
        // From here on, the JWT key lookup and the metrics manager's cluster supplier resolve to
        // this node.
        ClusterServerProvider.set(m_cluster_server);
        ClusterSyncService.set(new ClusterSyncService(m_cluster_server));

        return m_cluster_server;
    }

    private boolean isAutoFenced()
    {
        // Auto-fencing applies only to Postgres; other databases return false.
        if (ConfigureDatabase.isPostgres())
        {
            // The DAO is closed by try-with-resources, and any config or IO failure is logged and
            // treated as not fenced.
            try (PgManagementDao dao = PgFlockFactory.getFlockManagementDao())
            {
                return dao.getFlockConfig().isAutoFence();
            }
            catch (PgFlockConfigException | IOException e)
            {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to read autofence from flock config",e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    private boolean fenceFlagPresent()
    {
        // Resolved against the JVM working directory; only existence matters, not content.
        return (new File(NetworkServer.FENCE_FLAG)).exists();
    }

    /**
     * Builds and starts the web server only when enable_web_manager is "true" in any case. Any
     * exception returns false. After success or a skipped web server, it registers the pipeline
     * components with the status monitor, which calls Bootstrap.shutdown as its exit method.
     */
    private boolean initialiseWebServer(
        LicenceManager licence_manager,
        CamsRestClient cams_rest_client,
        DatabaseBackupManager databaseBackupManager,
        final FirmwareRepo firmwareRepo,
        FirmwareUpdateTracker tracker,
        TfaService tfaService,
        AppSpecificPasswordService appSpecificPasswordService,
        DevicePasswordService devicePasswordService,
        ObjectStore objectStore,
        ServerSettingDAO settingDAO
    )
    {
        try
        {
            String enable_web_manager = Configuration.getProperty("enable_web_manager");

            if (enable_web_manager != null && enable_web_manager.equalsIgnoreCase("true"))
            {
                Slf4jLoggerManager.getSystemLogger().info("Instantiating web services...");

                Slf4jLoggerManager.getSystemLogger().info("Instantiating web server...");

                m_web_server = new WebServer(ControlLookup.instance(), licence_manager,
                        m_jwt_manager, cams_rest_client,
                        m_user_configuration_manager,
                        m_mobile_device_configuration_manager, m_controller, databaseBackupManager, this,
                        firmwareRepo, tracker, this.m_policy_manager,
                        m_metrics_manager, m_metrics,
                        this.encoderConfigurationRepo,
                        this.scheduleActionsStoreManager,
                        this.encoderAlarmsStoreManager,
                        m_controller.getStreamService(),
                        this.principalChangeNotifier,
                        this.oauthService,
                        tfaService,
                        appSpecificPasswordService,
                        devicePasswordService,
                        objectStore,
                        new CamsSettingsSupplier(settingDAO));

                m_web_server.Start();

                Slf4jLoggerManager.getSystemLogger().info("Created web manager");

                // The config and CAMS web apps update their JDBC URLs whenever the Postgres
                // topology changes structure.
                BootstrapDatabase.addTopologyListener(
                    m_web_server.getConfigApp().getModule()::updateJdbcUrls,
                    PgFlockTopologyEventType.STRUCTURE_CHANGE
                );
                BootstrapDatabase.addTopologyListener(
                    m_web_server.getCamsApp().getModule()::updateJdbcUrls,
                    PgFlockTopologyEventType.STRUCTURE_CHANGE
                );
            }
            else
            {
                System.out.println("Web Manager NOT enabled!");
            }
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("**************************************************************************");
            Slf4jLoggerManager.getSystemLogger().warn("Network Server could not start - Failed to initialise the web interface.  ");
            Slf4jLoggerManager.getSystemLogger().warn("**************************************************************************");

            Slf4jLoggerManager.getSystemLogger().warn("Web Manager Exception", e);
            return false;
        }

        // Registers the connector, receiver, sender, router, controller and mux handler with the
        // status monitor.
        StatusMonitor monitor = StatusMonitor.getInstance();
        monitor.addThread(m_connector);
        monitor.addThread(m_receiver);
        monitor.addThread(m_sender);
        monitor.addThread(m_router);
        monitor.addThread(m_controller);
        monitor.addThread(m_mux_handler);
        monitor.setExitMethod(Bootstrap::shutdown);
        monitor.start();

        return true;
    }

    /**
     * Kills the server 
     *
     * @param code       the exit code
     */
    public void kill(int code)
    {
        // Shutdown runs on a separate daemon thread, so the caller returns at once and the thread
        // does not by itself keep the JVM alive.
        Thread t = new Thread(() -> Bootstrap.shutdown(code));
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stops the server
     */
    public void shutdown()
    {
        // Releases components in a fixed order: controller, connector, receiver, sender, router,
        // metrics, then cluster. Null checks cover components never created, such as in unlicensed
        // mode.
        if (m_controller != null)
        {
            m_controller.releaseResources();
        }

        if (m_connector != null)
        {
            m_connector.releaseResources();
        }

        if (m_receiver != null)
        {
            m_receiver.releaseResources();
        }

        if (m_sender != null)
        {
            m_sender.releaseResources();
        }

        if (m_router != null)
        {
            m_router.releaseResources();
        }

        if (m_metrics_manager != null)
        {
            m_metrics_manager.releaseResources();
        }

        if (m_cluster_server != null)
        {
            m_cluster_server.releaseResources();
        }

        if (this.m_object_store_monitor != null)
        {
            this.m_object_store_monitor.shutdown();
        }

        // Timer events are cancelled and the status monitor stopped last, after the components are
        // released.
        TimerTaskManagerFactory.instance().cancelAllEvents();

        StatusMonitor.getInstance().stop();
    }

    /**
     * Returns the server build 
     * 
     * @return server build string
     */
    public static String getBuild()
    {
        // Splits the git revision into branch and commit. For example
        // "refs/heads/dev-4-gab12cd-modified" loses "-modified", the commit is taken after the
        // last dash, skipping one character ("ab12cd"), and the last two dash parts are removed,
        // leaving branch "dev". A null revision gives "unknown" for both.
        String branch = null;
        String commit = null;
        String gitHash = VersionInfo.getGitRev();

        if (gitHash != null)
        {
            if (gitHash.contains("-modified"))
            {
                gitHash = gitHash.substring(0, gitHash.indexOf("-modified"));
            }
            commit = gitHash.substring(gitHash.lastIndexOf("-") + 2);
            gitHash = gitHash.substring(0, gitHash.lastIndexOf("-"));
            gitHash = gitHash.substring(0, gitHash.lastIndexOf("-"));
            branch = gitHash.substring(gitHash.lastIndexOf("/") + 1);
        }

        if (commit == null)
        {
            commit = "unknown";
        }

        if (branch == null)
        {
            branch = "unknown";
        }

        return (branch + " - " + VersionInfo.getBuildNumber() + " - " + commit);
    }

    /**
     * Returns the server up time in seconds
     * 
     * @return the server up time in seconds
     */
    public static int getUptime()
    {
        // Elapsed milliseconds since s_start_time, divided by 1000 and cast to int, so partial
        // seconds are dropped.
        return (int) ((System.currentTimeMillis() - s_start_time) / 1000);
    }

    public void restartWebServerSSL(final boolean secure_cookies)
    {
        // The restart runs on a separate one-thread executor, so the caller does not wait for it.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(() -> {
            String enable_web_manager1 = Configuration.getProperty("enable_web_manager");
            // The property is checked again because m_web_server is only created when the web
            // manager is enabled.
            if (enable_web_manager1 != null && enable_web_manager1.equalsIgnoreCase("true"))
            {
                m_web_server.restartSSL(secure_cookies);
            }
        });
    }

    /**
     * Set by start before initialise runs; the static getters and the getMetrics supplier read it.
     */
    private static NetworkServer m_instance;
    /**
     * Gets the NetworkServer instance
     * 
     * @return NetworkServer instance
     */
    public static NetworkServer getInstance()
    {
        return m_instance;
    }

    /**
     * If the server name is not set (if this is the first time this Network
     * Server has been run) then it will get the first IP on this host and put
     * it here (because it is uniquish)
     */
    public void checkServerName()
    {
        String server_name = Configuration.getProperty("server_name");
        if (server_name == null || server_name.length() == 0)
        {
            String ip_address = null;
            try
            {
                Enumeration<NetworkInterface> eIf = NetworkInterface.getNetworkInterfaces();
                // The outer loop stops once an address is found; the inner break keeps the first
                // IPv4 that is not loopback, and loopback results are reset to null so the search
                // goes on.
                while (eIf.hasMoreElements() && ip_address == null)
                {
                    NetworkInterface ni = eIf.nextElement();
                    Enumeration<InetAddress> eAdd = ni.getInetAddresses();
                    while (eAdd.hasMoreElements())
                    {
                        InetAddress address = eAdd.nextElement();
                        if (address instanceof Inet4Address)
                        {
                            ip_address = address.getHostAddress();
                            if (ip_address != null && !ip_address.equalsIgnoreCase("localhost")
                                    && !ip_address.equals("127.0.0.1"))
                            {
                                break;
                            }
                            else
                            {
                                // not good
                                ip_address = null;
                            }
                        }
                    }
                }
            }
            catch (SocketException e)
            {
            }

            // If no interface gives an address, or enumeration throws SocketException, a random
            // number from 0 to 65535 is used, giving names like "server-40213".
            if (ip_address == null)
            {
                // if we couldn't get an ip address then make up a random number
                ip_address = Integer.toString((int) (Math.random() * 65536));
            }

            // Now create a unique server name
            server_name = "server-" + ip_address;

            // Set the server name in the configuration
            Configuration.setProperty("server_name", server_name);
            Slf4jLoggerManager.getSystemLogger().info(new StringBuilder().append("Assigning new server name: ").append(server_name).toString());
        }
    }

    public String getName()
    {
        // Reads the configured name each time, including any name checkServerName assigned.
        return Configuration.getProperty("server_name");
    }

    /**
     * Registers release hooks for the same pipeline components that shutdown releases, skipping
     * null ones, then timer cancellation and status monitor stop. Logback's delaying hook, which
     * waits before stopping the logging context, is registered last.
     */
    public void registerShutdownHooks()
    {
        if (this.m_controller != null)
        {
            Bootstrap.getShutdownService().registerShutdownHook(this.m_controller::releaseResources);
        }
        if (this.m_connector != null)
        {
            Bootstrap.getShutdownService().registerShutdownHook(this.m_connector::releaseResources);
        }
        if (this.m_receiver != null)
        {
            Bootstrap.getShutdownService().registerShutdownHook(this.m_receiver::releaseResources);
        }
        if (this.m_sender != null)
        {
            Bootstrap.getShutdownService().registerShutdownHook(this.m_sender::releaseResources);
        }
        if (this.m_router != null)
        {
            Bootstrap.getShutdownService().registerShutdownHook(this.m_router::releaseResources);
        }

        Bootstrap.getShutdownService().registerShutdownHook(() -> TimerTaskManagerFactory.instance().cancelAllEvents());
        Bootstrap.getShutdownService().registerShutdownHook(() -> StatusMonitor.getInstance().stop());
        Bootstrap.getShutdownService().registerShutdownHook(new DelayingShutdownHook());
    }

    private AppDataManager m_app_data_manager;
    private UserConfigurationManager m_user_configuration_manager;
    private MobileDeviceConfigurationManager m_mobile_device_configuration_manager;
    private JWTManager m_jwt_manager;
    private EncoderSettingsStore m_encoder_settings_store;
    private RateLimiter m_new_connections_limiter;
    /**
     * Principal management provider created at the start of initialise and passed to most
     * components, the cluster server and addEvent.
     */
    private PrincipalManagementProvider dbPmp;
    private PgFlockStatus pgFlockStatus = PgFlockStatus.HEALTHY;

    private EncoderConfigurationRepo encoderConfigurationRepo;
    private ScheduleActionsStoreManager scheduleActionsStoreManager;
    private EncoderAlarmsStoreManager encoderAlarmsStoreManager;
    private PrincipalChangeNotifier principalChangeNotifier;
    private OauthService oauthService;
    private StreamService streamService;
    /**
     * Wraps the encryption keys and server settings tables; it serves getKey and sign for the
     * crypto manager and is also passed to the controller, connector and mux handler.
     */
    private PublicKeysDelegate publicKeysDelegate;

    /**
     * Returns whether this is an enterprise server
     * 
     * @return true if the enterprise property is set to true
     */
    public static boolean isEnterprise()
    {
        // parseBoolean gives false for null or any value other than "true" in any case.
        return Boolean.parseBoolean(Configuration.getProperty("enterprise"));
    }

    public String getKey(EVKeyName keyName) throws CryptoModuleCallback.CallbackException
    {
        try
        {
            // Key lookups go to the encryption keys table, and database errors become the callback
            // exception that the crypto module expects.
            return this.publicKeysDelegate.getKey(keyName);
        }
        catch (SQLException e)
        {
            throw new CryptoModuleCallback.CallbackException(e);
        }
    }

    @Override
    public String sign(byte[] toSign)
    {
        // Every signature uses the local private RSA key version 4, whatever the caller.
        return this.publicKeysDelegate.sign(toSign, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);
    }

    /**
     * Always returns null, so no peer server key is ever found.
     */
    public String getServerKey(String entityID)
    {
        // NO SERVERS!
        return null;
    }

    /**
     * Always false, so every new server key is rejected.
     */
    public boolean verifyNewServerKey(String oldEntityID, String oldKey, String entityID, String newKey)
    {
        // NO SERVERS!
        return false;
    }

    /**
     * Always false, so every server key change is rejected.
     */
    public boolean verifyServerKeyChange(String oldEntityID, String oldKey, String entityID, String newKey)
    {
        // NO SERVERS!
        return false;
    }

    public void storeKey(EVKeyName keyName, String keyValue)
    {
        // Keys are stored under the SYSTEM principal's name.
        AppDataManager.getInstance().getEncryptionKeysDB().add(RBACPrincipal.SYSTEM.getName(), keyName, keyValue);
    }

    /**
     * Null until initialise has read the encryption pack id at its end.
     */
    public String getEntityID()
    {
        return m_crypto_id;
    }

    /**
     * Intentionally does nothing.
     */
    public void cancel()
    {
        // Shouldn't be able to do that.
    }

    /**
     * Receives events from the AccountMaintenanceScheduler set up in initialise; any event that is
     * not an AccountMaintenanceEvent throws ClassCastException at the cast.
     */
    @Override
    public void addEvent(EventObject eventObject)
    {
        // Do all the clean ups on accounts.
        List cis = m_controller.getControlInfo("");
        ((AccountMaintenanceEvent) eventObject).runAccountMaintenance(m_app_data_manager, dbPmp, cis);
    }

    /**
     * The URL prefix is read on each call; EncoderConfigurationRepoImpl uses this method as its
     * client factory.
     */
    public <T> ConfigDbClient<T> buildConfigDbClient(Class<T> type)
    {
        final String urlPrefix = Configuration.getProperty("configdb_url_prefix");
        return new ConfigDbClient<>(urlPrefix, type);
    }
}
