/*
 * Builds and runs the embedded Jetty server for the web manager. Start assembles a handler tree: a
 * redirect from /manager, a static web-UI context at the root, and Jersey containers mounted under
 * it at /cams, /configdb, /ms and /rest. It wraps that tree in gzip, adds a loopback HTTP
 * connector and an HTTPS connector built from the parent's keyStore, then starts the server and a
 * watchdog that pings the REST API over HTTPS. The constructor only stores collaborators and
 * creates the maintenance executor; Start must run before Stop, which uses the watchdog and server
 * it creates. restartSSL swaps in a fresh HTTPS connector and a fresh watchdog after the
 * certificate is reloaded.
 */
package com.fennoza.server.web;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.digitalbarriers.cams.Main;
import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.digitalbarriers.cams.web.CamsApplication;
import com.digitalbarriers.configdb.ConfigDbConfiguration;
import com.digitalbarriers.configdb.ConfigDbMain;
import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClientSupplier;
import com.digitalbarriers.configdb.resource.ConfigDbApplication;
import com.digitalbarriers.ms.api.MessagingServerApplication;
import com.digitalbarriers.ms.email.JavaMailEmailProvider;
import com.digitalbarriers.ms.webhook.WebhookService;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.beans.CardboardFishConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.beans.SmppConfig;
import com.fennoza.server.data.model.dao.ExternalApplicationDAO;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.DefaultLoginManager;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabaseAccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.commands.ComponentInfoCommandExecutor;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.commands.RebootEncoderCommandExecutor;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.rest.RestAPIConfig;
import com.fennoza.server.webservices.rest.RestApiWatchdog;
import com.fennoza.server.webservices.rest.SSLUtils;
import com.fennoza.server.webservices.rest.WebAPISessionManager;
import com.fennoza.server.webservices.rest.filters.DefaultHeadersFilter;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.webservices.rest.service.OauthService;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.ExternalApplicationServiceImp;
import com.fennoza.server.webservices.rest.service.impl.MailTemplatesServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.OneTimeTokenServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.RemoteServerSSLClientFactoryImpl;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.ConnectionMetadata;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.net.ssl.TrustManager;
import javax.servlet.DispatcherType;

import lombok.SneakyThrows;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.MovedContextHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;
import java.security.NoSuchAlgorithmException;
import java.io.IOException;
import java.security.cert.CertificateException;

public class WebServer extends AbstractWebServer {

    /**
     * Loopback address. It is the host of the plain HTTP connector and is also passed to
     * SSLConnectorFactory, so plain HTTP is reachable only from this machine.
     */
    private static final String       DEFAULT_LOCAL_ADDRESS     = "127.0.0.1";
    /**
     * Wildcard address passed to SSLConnectorFactory alongside the loopback one when building the
     * HTTPS connector.
     */
    private static final String       DEFAULT_HTTPS_IP          = "0.0.0.0";
    private static final boolean      ENABLE_HTTP_ON_LOCALHOST  = true;
    /**
     * Used as the selector count of the HTTP connector, and passed to SSLConnectorFactory for the
     * HTTPS connector on start and on every SSL restart.
     */
    private static final int          CONNECTOR_THREAD_COUNT    = 10;
    /**
     * Null until Start creates it, and set back to null by Stop; restartSSL returns immediately
     * while it is null.
     */
    private Server                    server;
    private JWTManager                jwt_manager;
    private ControlLookup             control_lookup;
    private LicenceManager            licence_manager;
    private CamsRestClient            cams_rest_client;
    private UserConfigurationManager  user_configuration_manager;
    private MobileDeviceConfigurationManager mobile_device_configuaration_manager;
    /**
     * Current HTTPS connector; restartSSL stops, removes and replaces it.
     */
    private ServerConnector           sslConnector;
    private Controller         m_controller;
    private DatabaseBackupManager     m_dbbm;
    private NetworkServer             m_server;
    private FirmwareRepo              firmwareRepo;
    private FirmwareUpdateTracker     firmwareUpdateTracker;
    private EncoderConfigurationRepo  encoderConfigurationRepo;
    private ScheduleActionsStoreManager scheduleActionsStoreManager;
    private EncoderAlarmsStoreManager encoderAlarmsStoreManager;
    private PrincipalChangeNotifier    principalChangeNotifier;
    private TfaService                 tfaService;
    private AppSpecificPasswordService appSpecificPasswordService;
    private DevicePasswordService      devicePasswordService;

    /**
     * Created by startWatchDog after the server starts, replaced on each successful SSL restart,
     * and terminated by Stop.
     */
    private RestApiWatchdog watchdog;
    /**
     * Set during Start and returned by getCamsApp, so it stays null until Start reaches the CAMS
     * step.
     */
    private CamsApplication           cams_app;
    ConfigDbApplication               config_app;
    PolicyManager                     policyManager;
    MetricsManager                    metricsManager;
    private Metrics                   metrics;
    private StreamService             streamService;
    private OauthService oauth_service;
    /**
     * Single threaded pool for non - time-critical but recurring maintenance tasks.
     * This applies to any maintenance that does not need to be instant (for example, database
     * or session store cleanups) but when left up to a more time sensitive executor (for example,
     * the cached thread pool) would delay all other API operations if it ran for long enough.
     */
    private ScheduledExecutorService maintenanceExecutor;

    /**
     * Shared by the messaging server application and the REST configuration built in Start.
     */
    private ObjectStore objectStore;

    /**
     * Handed to the CAMS application when Start launches it.
     */
    private Supplier<EdgeVisServerSettings> camsSettingsSupplier;


    /**
     * Only stores its collaborators; no Jetty objects, applications or tokens exist until Start
     * runs.
     */
    public WebServer(ControlLookup control_lookup, LicenceManager licence_manager, JWTManager jwt_manager,
                     CamsRestClient cams_rest_client, UserConfigurationManager user_configuration_manager,
                     MobileDeviceConfigurationManager mobile_device_configuaration_manager,
                     Controller m_controller,
                     DatabaseBackupManager m_dbbm, NetworkServer m_server,
                     FirmwareRepo firmwareRepo, FirmwareUpdateTracker firmwareUpdateTracker,
                     PolicyManager policyManager,
                     MetricsManager metricsManager,
                     Metrics metrics,
                     EncoderConfigurationRepo encoderConfigurationRepo,
                     ScheduleActionsStoreManager scheduleActionsStoreManager,
                     EncoderAlarmsStoreManager encoderAlarmsStoreManager,
                     StreamService streamService,
                     PrincipalChangeNotifier principalChangeNotifier,
                     OauthService oauth_service,
                     TfaService tfaService,
                     AppSpecificPasswordService appSpecificPasswordService,
                     DevicePasswordService devicePasswordService,
                     ObjectStore objectStore,
                     Supplier<EdgeVisServerSettings> camsSettingsSupplier) {
        this.jwt_manager = jwt_manager;
        this.control_lookup = control_lookup;
        this.licence_manager = licence_manager;
        this.cams_rest_client = cams_rest_client;
        this.user_configuration_manager = user_configuration_manager;
        this.mobile_device_configuaration_manager = mobile_device_configuaration_manager;
        this.m_controller = m_controller;
        this.m_dbbm = m_dbbm;
        this.m_server = m_server;
        this.firmwareRepo=firmwareRepo;
        this.firmwareUpdateTracker=firmwareUpdateTracker;
        this.policyManager = policyManager;
        this.metricsManager = metricsManager;
        this.metrics = metrics;
        this.encoderConfigurationRepo = encoderConfigurationRepo;
        this.scheduleActionsStoreManager = scheduleActionsStoreManager;
        this.encoderAlarmsStoreManager = encoderAlarmsStoreManager;
        this.streamService = streamService;
        this.principalChangeNotifier = principalChangeNotifier;
        this.oauth_service = oauth_service;
        this.tfaService = tfaService;
        this.appSpecificPasswordService = appSpecificPasswordService;
        this.devicePasswordService = devicePasswordService;

        // Created here rather than in Start so that the cleanup tasks Start registers always have
        // a thread. Because it has a single thread, a long-running task delays the next scheduled
        // one.
        this.maintenanceExecutor = Executors.newSingleThreadScheduledExecutor();

        this.objectStore = objectStore;

        this.camsSettingsSupplier = camsSettingsSupplier;
    }

    /**
     * Adds a new periodic maintenance task for the web api.
     * Applies a random start delay so that that the task does not consistently run
     * at the same time of the hour.
     * @param runnable The task to perform.
     * @param period The time period between runs.
     * @param unit The time unit in which period is interpreted.
     */
    private void addMaintenanceTask(Runnable runnable, long period, TimeUnit unit) {
        // For HOURS this is 1,800,000 ms. A unit shorter than two milliseconds gives 0, and the
        // remainder on the next line then throws ArithmeticException, so callers must pass SECONDS
        // or a longer unit.
        long offset = unit.toMillis(1) / 2; // half of one unit, in milliseconds.
        // Java's remainder keeps the sign of the dividend, so nextLong() % offset lies strictly
        // between -offset and offset. Adding offset gives a delay from 1 to 2*offset-1 ms. For
        // HOURS, the first run lands somewhere between 1 ms and 3,599,999 ms after scheduling.
        long delay = (new Random().nextLong() % offset) + offset; // random delay of up to one unit.
        // Period is converted to milliseconds to match the delay. At a fixed rate, a run that
        // overruns its period is followed immediately by the next one on the same thread.
        this.maintenanceExecutor.scheduleAtFixedRate(runnable, delay, unit.toMillis(period), TimeUnit.MILLISECONDS);
    }

    /**
     * Wires up and starts the whole web stack in a fixed order. The certificate must load before
     * any token or application is created. The CAMS, config DB and messaging applications are
     * built before the Jetty Server exists, and the Server is created before RestAPIConfig, which
     * receives it. The watchdog starts only after server.start succeeds. Any failure propagates to
     * the caller.
     */
    @SneakyThrows
    public void Start() throws Exception, KeyStoreException {
        LoggerContext context = Slf4jLoggerManager.getContext();
        Logger logger = context.getLogger(getClass());

        ContextHandlerCollection handlers = new ContextHandlerCollection();
        // Saved so the finally block can put it back. This means class-loader changes made while
        // the embedded applications start do not leak to the calling thread.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        // Boolean.valueOf is true only for the text "true" in any case; an absent property gives
        // false, so the UI is normally served from the classpath.
        boolean devManager = Boolean.valueOf(System.getProperty("DEV_MANAGER"));

        try {
            //Permanent redirect for old path
            MovedContextHandler oldContextHandler = new MovedContextHandler();
            // Any request under /manager gets a permanent redirect to the root, with its path and
            // query dropped. For example, /manager/x?y=1 goes to /.
            oldContextHandler.setContextPath("/manager");
            oldContextHandler.setNewContextURL("/");
            oldContextHandler.setPermanent(true);
            oldContextHandler.setDiscardPathInfo(true);
            oldContextHandler.setDiscardQuery(true);
            handlers.addHandler(oldContextHandler);

            //Default web manager
            ServletContextHandler mvcHandler = new ServletContextHandler();
            if (devManager) {
                // A relative path resolved against the process working directory, so this branch
                // only finds the UI when the server is run from the source tree.
                Resource resource = Resource.newResource(new File("webui/src/main/resources/web-ui"));
                mvcHandler.setBaseResource(resource);
            } else {
                //mvcHandler is made up of static web resources in the classpath
                Resource resource = Resource.newClassPathResource("web-ui");
                mvcHandler.setBaseResource(resource);
            }
            // Root context; every servlet and filter added below lives in this one context, so all
            // of them share the filter chain.
            mvcHandler.setContextPath("/");

            handlers.addHandler(mvcHandler);

            Logger jettyLogger = context.getLogger("org.eclipse.jetty");
            // Jetty's own logging follows the configured system log level.
            jettyLogger.setLevel(Slf4jLoggerManager.getSystemLogLevel());

            // System.setProperty rejects a null value, so a missing web_manager_http_port stops
            // startup here.
            System.setProperty("tvi.http.port", Configuration.getProperty("web_manager_http_port"));
            // Always the loopback address; it is published as tvi.local_address and later used as
            // the HTTP connector host.
            String IP = DEFAULT_LOCAL_ADDRESS;
            System.setProperty("tvi.local_address", IP);


            Slf4jLoggerManager.getSystemLogger().info("Setting up web server...");

            // Check for certificate and load it.
            Slf4jLoggerManager.getSystemLogger().info("Checking for certificate...");
            // loadCertificate, from the parent class, fills keyStore. Both the HTTPS connector and
            // the watchdog's trust managers read it, so startup aborts if it fails.
            if (!loadCertificate()) {
                throw new Exception("checking for a certificate failed");
            }

            Slf4jLoggerManager.getSystemLogger().info("Initializing Web Server...");

            //Generate JWT from claims in principal

            DatabasePrincipalManagementProvider principalProvider = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics);
            DatabaseAccessControlProvider accessProvider = new DatabaseAccessControlProvider(0, 2, RBACPrincipal.SYSTEM, principalProvider, metrics);
            // Builds the CAMS permission claims held by the SYSTEM principal, which are then
            // signed into the token handed to the CAMS application.
            Map claimsMap = new CamsPermissions(accessProvider, principalProvider).createCamsPermissions(new HashMap<>(), RBACPrincipal.SYSTEM);
            String jwtToken = jwt_manager.createJWTFromClaims(claimsMap, "SYSTEM",
                5.256E07F);

            // Connection settings for the CAMS database; only the database name is fixed, and the
            // rest comes from configuration.
            JSONObject camsDBSettings = new JSONObject();
            camsDBSettings.put("type", (Object)Configuration.getProperty("cams_database_type"));
            camsDBSettings.put("url", (Object)Configuration.getProperty("cams_database_url"));
            camsDBSettings.put("username", (Object)Configuration.getProperty("cams_database_username"));
            camsDBSettings.put("password", (Object)Configuration.getProperty("cams_database_password"));
            camsDBSettings.put("db_name", "camsdb");
            // Launches the CAMS application with the SYSTEM token, the messaging server URL
            // prefix, the JWT public key and the shared metrics registry. The config DB and
            // messaging apps below receive the same public key.
            cams_app = Main.start(jwtToken, Configuration.getProperty("messaging_server_url_prefix"), jwt_manager.getPublicKey(), camsDBSettings, camsSettingsSupplier, metricsManager.getRegistry());

            // Servlet registration
            ServletContainer cams_container = new ServletContainer(cams_app);
            ServletHolder cams_holder = new ServletHolder(cams_container);
            mvcHandler.addServlet(cams_holder, "/cams/*");

            // Servlet registration
            ConfigDbConfiguration configDbConfig = new ConfigDbConfiguration();

            configDbConfig.setDatabaseDriverClass(Configuration.getProperty("configdb_database_driverclass"));
            configDbConfig.setDatabaseUrl(Configuration.getProperty("configdb_database_url"));
            configDbConfig.setDatabaseUsername(Configuration.getProperty("configdb_database_username"));
            configDbConfig.setDatabasePassword(Configuration.getProperty("configdb_database_password"));
            configDbConfig.setDatabaseName("configdb");
            // Starts the config DB application with its own database settings and the same public
            // key and metrics registry as CAMS.
            config_app =  new ConfigDbMain().start(configDbConfig, jwt_manager.getPublicKey(),
                metricsManager.getRegistry());
            final ServletContainer config_container = new ServletContainer(config_app);
            final ServletHolder config_holder = new ServletHolder(config_container);
            mvcHandler.addServlet(config_holder, "/configdb/*");

            // MS registration
            System.setProperty("ms.authorization.enabled", "true");
            RSAPublicKey rsaPublicKey = jwt_manager.getPublicKey();
            // The key is encoded as decimal modulus and public exponent joined by a pipe. These
            // ms.* properties are all set before the messaging application is constructed.
            System.setProperty("ms.authorization.public_key",
                    rsaPublicKey.getModulus().toString() + "|" + rsaPublicKey.getPublicExponent().toString());//format is modulus|publicexponent
            // The SMS and mail on/off flags are copied from the server settings database into
            // system properties.
            System.setProperty("ms.cardboardfish.enabled", Boolean.toString(AppDataManager.getInstance().getServerSettingsDB().getCardboardFishConfig().isEnabled()));
            System.setProperty("ms.mail.enabled", Boolean.toString(AppDataManager.getInstance().getServerSettingsDB().getMailConfig().isEnabled()));

            MessagingServerApplication msApp = new MessagingServerApplication(metricsManager.getRegistry(), this.objectStore);

            MailConfig mailCfg = AppDataManager.getInstance().getServerSettingsDB().getMailConfig();
            // The server's MailConfig bean is copied field by field into the messaging library's
            // own config type.
            JavaMailEmailProvider.Config mailServiceProvider = new JavaMailEmailProvider.Config(mailCfg.isEnabled(),
                mailCfg.getAuthEnabled(),
                mailCfg.getUsername(),
                mailCfg.getPassword(),
                mailCfg.getHost(),
                mailCfg.getPort(),
                mailCfg.getUseTls(),
                mailCfg.getFrom());

            msApp.setMailProperties(mailServiceProvider);
            CardboardFishConfig cbfCfg = AppDataManager.getInstance().getServerSettingsDB().getCardboardFishConfig();
            // The fully qualified name is needed because the imported CardboardFishConfig is the
            // server's settings bean of the same simple name; the same applies to SmppConfig
            // below.
            com.digitalbarriers.ms.sms.CardboardFishConfig cardFishConfig = new com.digitalbarriers.ms.sms.CardboardFishConfig(cbfCfg.isEnabled(),
                cbfCfg.getFrom(),
                cbfCfg.getUsername(),
                cbfCfg.getPassword(),
                cbfCfg.getUrl());
            msApp.setCardboardFishConfig(cardFishConfig);
            SmppConfig smppCfg = AppDataManager.getInstance().getServerSettingsDB().getSmppConfig();
            com.digitalbarriers.ms.sms.SmppConfig smppConfig = new com.digitalbarriers.ms.sms.SmppConfig(smppCfg.isEnabled(),
                smppCfg.getFrom(),
                smppCfg.getUsername(),
                smppCfg.getPassword(),
                smppCfg.getUrl(),
                smppCfg.getPort());
            msApp.setSmppConfig(smppConfig);

            // Only the enabled flag is set on the webhook configuration.
            WebhookService.Config webhookServiceConfig = new WebhookService.Config();
            webhookServiceConfig.setEnabled(AppDataManager.getInstance().getServerSettingsDB().getWebhookMessagingEnabled());
            msApp.setWebhookConfig(webhookServiceConfig);

            ServletContainer ms_container = new ServletContainer(msApp);

            ServletHolder ms_holder = new ServletHolder(ms_container);
            mvcHandler.addServlet(ms_holder, "/ms/*");

            //Servlet configuration
            QueuedThreadPool rootThreadPool = new QueuedThreadPool();
            server = new org.eclipse.jetty.server.Server(rootThreadPool);

            // Each call builds a new ConfigDbClient for the requested type, pointed at
            // configdb_url_prefix.
            ConfigDbClientSupplier supplier = new ConfigDbClientSupplier(){
                @Override
                public <T> ConfigDbClient<T> get(Class<T> type) {
                    return new ConfigDbClient<T>(Configuration.getProperty("configdb_url_prefix"), type);
                }
            };
            // Factories rather than instances, so the REST layer can build access-control and
            // principal providers for whichever principal a request carries.
            BiFunction<RBACPrincipal, PrincipalManagementProvider, AccessControlProvider> accessControlFactory = (p, pmp) -> new DatabaseAccessControlProvider(0, 2, p, pmp, metrics);
            Function<RBACPrincipal, PrincipalManagementProvider> principalManagementFactory = d -> new DatabasePrincipalManagementProvider(d, metrics);

            PrincipalManagementProvider systemPrincipalProvider = principalManagementFactory.apply(RBACPrincipal.SYSTEM);
            AccessControlProvider systemAccessProvider = accessControlFactory.apply(RBACPrincipal.SYSTEM, systemPrincipalProvider);
            // Overwrites the earlier token with one built through the factories, using the SYSTEM
            // principal's name as subject. This second token is the one given to
            // MailTemplatesServiceImpl.
            jwtToken = jwt_manager.createJWTFromClaims(new CamsPermissions(systemAccessProvider, systemPrincipalProvider).createCamsPermissions(RBACPrincipal.SYSTEM), RBACPrincipal.SYSTEM.getName(),
                    5.256E07F);

            // Sessions are tied to the cluster provider; their expired entries are purged hourly
            // on the maintenance executor, at a random offset.
            WebAPISessionManager webAPISessionManager = new WebAPISessionManager(Clock.systemUTC(), ClusterServerProvider.get());
            // add periodic cleanup of other web api stores
            addMaintenanceTask(webAPISessionManager::cleanOutExpiredSessions, 1, TimeUnit.HOURS);

            // One-time tokens are cleaned on the same hourly maintenance schedule as sessions.
            OneTimeTokenServiceImpl oneTimeTokenService = new OneTimeTokenServiceImpl(Clock.systemUTC(),
                    ClusterServerProvider.get());
            addMaintenanceTask(oneTimeTokenService::cleanOutExpiredTokens, 1, TimeUnit.HOURS);

            // Gathers every dependency the REST resources use. The login manager supplier builds a
            // new DefaultLoginManager on each get, and ClusterServerProvider::get defers the
            // cluster lookup to call time. writePKCS5Certificate, from the parent class, is handed
            // over as a callback.
            RestAPIConfig restAPIConfig = new RestAPIConfig(jwt_manager, control_lookup, licence_manager,
                    cams_rest_client,
                    user_configuration_manager,
                    mobile_device_configuaration_manager,
                    AppDataManager.getInstance(),
                    () -> new DefaultLoginManager(policyManager, tfaService, appSpecificPasswordService,
                                                  devicePasswordService),
                    m_controller,
                    accessControlFactory,
                    principalManagementFactory,
                    EncoderConfigCommandExecutor::new,
                    ComponentInfoCommandExecutor::new,
                    RebootEncoderCommandExecutor::new,
                    ClusterServerProvider::get,
                    m_dbbm,
                    m_server,
                    this.server,
                    this.firmwareRepo,
                    this.firmwareUpdateTracker,
                    this.policyManager,
                    Clock.systemDefaultZone(),
                    this.metricsManager,
                    this.encoderConfigurationRepo,
                    this.metrics,
                    this::writePKCS5Certificate,
                    new RemoteServerSSLClientFactoryImpl(),
                    this.scheduleActionsStoreManager,
                    this.encoderAlarmsStoreManager,
                    supplier,
                    this.streamService,
                    this.principalChangeNotifier,
                    this.oauth_service,
                    new ExternalApplicationServiceImp(
                        principalProvider,
                        new ExternalApplicationDAO(0, 2, metrics),
                        System::currentTimeMillis
                    ),
                    this.tfaService,
                    this.appSpecificPasswordService,
                    this.devicePasswordService,
                    new AutomatedPasswordResetServiceImpl(AppDataManager.getInstance().getUserSettingsDB(),
                                                          policyManager),
                    new MailTemplatesServiceImpl(
                            new ConfigDbClient<>(Configuration.getProperty("configdb_url_prefix"),
                                    MultipartMailTemplate.class),
                            jwtToken, RBACPrincipal.SYSTEM),
                    webAPISessionManager, oneTimeTokenService,
                    this.objectStore);

            ServletContainer rest_container = new ServletContainer(restAPIConfig);
            ServletHolder rest_holder = new ServletHolder(rest_container);

            mvcHandler.addServlet(rest_holder, "/rest/*");
            mvcHandler.addFilter(new FilterHolder(new DBJWTAuthFilter(this.jwt_manager, new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics), AppDataManager.getInstance().getUserSettingsDB(), this.policyManager, this.tfaService,
                this.appSpecificPasswordService, this.devicePasswordService)), "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
            mvcHandler.addFilter(new FilterHolder(new OauthFilter(this.oauth_service)), "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
            mvcHandler.addFilter(new FilterHolder(new DefaultHeadersFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

            // Serves the static UI from the base resource. Directory listings are off, ETags are
            // on, and browsers must revalidate every time because max-age is 0.
            ServletHolder holderDef = new ServletHolder("default", DefaultServlet.class);
            holderDef.setInitParameter("dirAllowed", "false");
            holderDef.setInitParameter("etags", "true");
            holderDef.setInitParameter("cacheControl", "max-age=0, must-revalidate");
            mvcHandler.addServlet(holderDef, "/");

            GzipHandler gzipHandler = new GzipHandler();
            // Compression applies only to POST and GET, and wraps the whole handler collection,
            // including redirects.
            gzipHandler.setIncludedMethods(HttpMethod.POST.asString(), HttpMethod.GET.asString());
            gzipHandler.setHandler(handlers);
            server.setHandler(gzipHandler);
            String httpPortProperty = Configuration.getProperty("web_manager_http_port");
            // -1 means requests on every port are logged
            final int localHttpPort = Boolean.valueOf(System.getProperty("LOG_LOCAL_HTTP")) ? -1
                    : Optional.ofNullable(httpPortProperty).map(Integer::valueOf).orElse(-1);
            // Logs client address, authenticated user, time, request line, status and bytes sent
            // to the HTTP logger.
            server.setRequestLog(new CustomRequestLog(Slf4jLoggerManager.getHTTPLogger()::info, "%{client}a - %u %t \"%r\" %s %O") {
                @Override
                public void log(Request request, Response response) {
                    //Log if we are not going from the failover local http port
                    if (localHttpPort == -1 || localHttpPort != request.getLocalPort()) {
                        super.log(request, response);
                    }
                }
            });

            //HTTP configuration
            HttpConfiguration http_config = new HttpConfiguration();
            // Tells Jetty which port serves HTTPS for this HTTP configuration.
            http_config.setSecurePort(Integer.parseInt(Configuration.getProperty("web_manager_https_port")));
            // 32 KiB output buffer and 8 KiB request and response headers; larger request headers
            // are rejected by Jetty. The Server version header is suppressed.
            http_config.setOutputBufferSize(32768);
            http_config.setRequestHeaderSize(8192);
            http_config.setResponseHeaderSize(8192);
            http_config.setSendServerVersion(false);

            // Nulls keep Jetty's default executor, scheduler and buffer pool, and -1 lets Jetty
            // choose the acceptor count. The connector speaks plain HTTP only.
            ServerConnector http_connector = new org.eclipse.jetty.server.ServerConnector(server, null, null, null, -1, CONNECTOR_THREAD_COUNT, new ConnectionFactory[]{new HttpConnectionFactory(http_config)});
            http_connector.setHost(DEFAULT_LOCAL_ADDRESS);
            // Replaces the host set on the previous line; both are the loopback address here.
            http_connector.setHost(IP);
            http_connector.setPort(Integer.parseInt(Configuration.getProperty("web_manager_http_port")));
            // Idle connections are closed after 30 seconds.
            http_connector.setIdleTimeout(30000);
            http_connector.setName("local");
            // Each connector gets its own listener instance, which writes audit entries for new
            // connections.
            http_connector.addBean(getConnectionListener());

            // Built from the keyStore filled by loadCertificate, and given the HSTS setting from
            // the server settings database.
            sslConnector = SSLConnectorFactory.buildSSLConnector(server, keyStore, CONNECTOR_THREAD_COUNT, DEFAULT_LOCAL_ADDRESS, DEFAULT_HTTPS_IP, AppDataManager.getInstance().getServerSettingsDB().getHstsHeadersEnabled());
            sslConnector.addBean(getConnectionListener());

            // Replaces any connectors the server had, leaving just the local HTTP one and the
            // HTTPS one.
            server.setConnectors(new Connector[]{http_connector, sslConnector});
            server.setErrorHandler(new TviWebErrorHandler());

            // Start the server.
            Slf4jLoggerManager.getSystemLogger().info("Starting Web Server...");

            try {
                // On failure the exception is logged and rethrown, so the watchdog is never
                // started for a server that did not come up.
                server.start();
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().info("Failed to start the web server!");

                throw e;
            }
            // Started after the server because it pings the HTTPS endpoint, which exists only once
            // the connectors are running.
            startWatchDog();
            Slf4jLoggerManager.getSystemLogger().info("Web Server started");

        } finally {
            // Restore the original context class loader
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Returns the first X.509 certificate found while walking the key store aliases in enumeration
     * order, or null when none exists. An unloaded key store makes aliases() throw
     * KeyStoreException.
     */
    private X509Certificate getLocalCertificate() throws KeyStoreException {
        List<String> aliases = Collections.list(keyStore.aliases());
        for (String alias : aliases) {
            Certificate c = keyStore.getCertificate(alias);
            if (c != null && "X.509".equals(c.getType())) {
                return (X509Certificate) c;
            }
        }
        return null;
    }

    private String getWatchdogUrl() {
        // Targets the ping resource under /rest over HTTPS, using the configured internal_ip and
        // web_manager_https_port.
        return String.format("https://%s:%s/rest/server/ping",
            Configuration.getProperty("internal_ip"),
            Configuration.getProperty("web_manager_https_port"));
    }
     /**
      * Publishes the server's certificate to the cluster provider and builds trust managers from
      * that same certificate, so the ping over HTTPS accepts the server's own certificate. The
      * watchdog is given Bootstrap::shutdown, the ping URL and the quoted JSON string it expects
      * back.
      */
     private void startWatchDog() throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        X509Certificate localCertificate = getLocalCertificate();
        ClusterServerProvider.get().setWebAPICertificate(localCertificate);
        TrustManager[] trustManagers = SSLUtils.buildTrustManagers(localCertificate);
        this.watchdog = new RestApiWatchdog(Bootstrap::shutdown,
            trustManagers, getWatchdogUrl(), "\"PONG\"");
        this.watchdog.start();
    }

    /**
     * Returns a new listener on each call. It writes a NEW_CONNECTION audit entry for every opened
     * connection that is not an SslConnection.
     */
    public Connection.Listener getConnectionListener(){
        return new Connection.Listener() {
            @Override
            public void onOpened(Connection connection) {
                // Don't care about ssl connections here
                if (!(connection instanceof SslConnection)) {
                    InetSocketAddress socketAddress =
                        connection.getEndPoint().getRemoteAddress();

                    InetSocketAddress localSocketAddress =
                        connection.getEndPoint().getLocalAddress();

                    // getHostString does not trigger a reverse DNS lookup, so opening connections
                    // is not slowed down.
                    String clientAddress = socketAddress.getHostString();

                    // The local port is recorded, which shows whether the connection came in on
                    // the HTTP or the HTTPS connector.
                    ConnectionMetadata connectionMetadata = new ConnectionMetadata(clientAddress,
                        localSocketAddress.getPort(), "TCP");
                    AuditLog.log(AuditLog.AuditLogType.NEW_CONNECTION, connectionMetadata);
                }
            }

            @Override
            public void onClosed(Connection connection) {

            }
        };
    }

    /**
     * Restarts the server SSL connector with the latest certificate.
     */
    public void restartSSL(boolean recompute) {
        if (server == null){
            return;
        }
        if (sslConnector != null){
            // shutdown is called before stop, and a failed stop only logs a warning so the swap
            // can continue.
            sslConnector.shutdown();
            try {
                sslConnector.stop();
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while stopping SSL " +
                    "connector.", e);
            }
        }
        this.server.removeConnector(sslConnector);

        if (!loadCertificate()) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to reload web server certificate.");
            return;
        }
        sslConnector = SSLConnectorFactory.buildSSLConnector(server, keyStore, CONNECTOR_THREAD_COUNT, DEFAULT_LOCAL_ADDRESS, DEFAULT_HTTPS_IP, recompute);
        this.server.addConnector(sslConnector);
        try {
            // The new connector must be running before the old watchdog is replaced. The old
            // watchdog's trust managers were built from the previous certificate, so a fresh one
            // is started from the reloaded certificate.
            sslConnector.start();
            X509Certificate localCertificate = getLocalCertificate();
            ClusterServerProvider.get().setWebAPICertificate(localCertificate);
            this.watchdog.terminate();
            startWatchDog();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to start new SSL connector.", e);
        }
    }

    /**
     * Must follow Start: watchdog is dereferenced without a null check. The watchdog is terminated
     * first, then Jetty gets a 10,000 ms graceful stop, and join waits for its threads. Clearing
     * server makes later restartSSL calls return early.
     */
    @SneakyThrows
    public void Stop() throws Exception, InterruptedException {
        watchdog.terminate();
        server.setStopTimeout(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
        server.stop();
        server.join();
        server = null;
    }

    /**
     * Null until Start has launched the CAMS application.
     */
    public CamsApplication getCamsApp() {
        return cams_app;
    }

    /**
     * Null until Start has launched the config DB application.
     */
    public ConfigDbApplication getConfigApp() {
        return config_app;
    }

    /**
     * Start builds its own handler tree and never calls this method, which always returns null.
     */
    @Override
    public ContextHandlerCollection buildHandlers() {
        return null;
    }
}
