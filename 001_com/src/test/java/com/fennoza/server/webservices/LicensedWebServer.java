package com.fennoza.server.webservices;

import com.codahale.metrics.MetricRegistry;
import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.UUID;
import com.fennoza.server.Upgrade;
import com.fennoza.server.cams.CamsComms;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cams.ConcurrentCamsScheduledExecutor;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.ConfigurationOauthKeyStoreFactory;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.encoder.alarms.CamsAlarmsSyncHandler;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsSyncHandler;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoImpl;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManagerImpl;
import com.fennoza.server.configuration.policy.defaults.DefaultPolicies;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerRoutingPolicyFactory;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.server.receiver.Receiver;
import com.fennoza.server.sender.Sender;
import com.fennoza.server.router.Router;
import com.fennoza.protocol.limit.LeakyBucketRateLimiter;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.controller.PrincipalChangeNotifierImpl;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.model.dao.ActivePolicyDAO;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ClusterNodeLicenceDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.FirmwareRepoImpl;
import com.fennoza.server.firmware.FirmwareUpdateTrackerImpl;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.maintenance.events.EncoderFirmwareMaintenanceScheduler;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsLocalRecorder;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.security.DevicePasswordServiceImpl;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceImpl;
import com.fennoza.server.security.auth.DefaultLoginManager;
import com.fennoza.server.security.auth.TfaServiceImpl;
import com.fennoza.server.security.rule_based_access_control.DatabaseAccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.DatabasePrincipalManagementProvider;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.server.webservices.rest.service.impl.AlarmArmingServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.OauthServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.MailTemplatesServiceImpl;
import com.fennoza.server.webservices.rest.model.MultipartMailTemplate;
import com.fennoza.server.data.model.dao.UpgradeDAO;
import com.fennoza.server.webservices.rest.service.impl.StreamServiceImpl;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.ignite.Ignition;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import unnamed.EncoderSettingsDaoStore;
import unnamed.RlmLicenceManager;

import static org.junit.Assert.assertEquals;

/**
 * The main web server as NetworkServer.initialise builds it once initialiseRLM is behind it: a Derby
 * database made by ConfigureDatabase, the DAOs, the Ignite node, the policy manager and stores over
 * ConfigDb, then NetworkServer's own initialiseWebServer on 127.0.0.1 and Upgrade. The licence check is never
 * passed: the RLM manager here refuses as it always does, and this class simply builds what the
 * licensed branch builds. Encoder/viewer listeners are not started.
 */
public final class LicensedWebServer extends ExternalResource {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Adm1n-Passw0rd!x";
    private static final java.util.UUID ADMIN_UUID = java.util.UUID.fromString("10cc86ce-4e78-4862-9346-067c3e60fdf9");
    /** What the program writes into its working directory; removed afterwards unless it was there before. */
    private static final String[] CWD_FILES = {"oauth-access.pem", "oauth-access-public.pem", "oauth-refresh.pem", "backup", "firmware"};
    private static final java.util.List<Path> createdInCwd = new java.util.ArrayList<>();

    public static Path dir;
    public static NetworkServer server;
    public static int httpPort;
    public static com.fennoza.utils.data.objectstore.ObjectStore store;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String adminToken;
    private static MetricsLocalRecorder metricsRecorder;

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("licensed-web");
        for (String f : CWD_FILES) {
            if (!Files.exists(Paths.get(f))) {
                createdInCwd.add(Paths.get(f));
            }
        }
        httpPort = freePort();
        String db = dir.toAbsolutePath() + "/";
        System.setProperty("DISABLE_THREAD_MONITOR", "true");
        System.setProperty("IGNITE_HOME", db + "ignite");
        System.setProperty("derby.stream.error.file", db + "derby.log");
        System.setProperty("config_file", db + "logging.ini");
        System.setProperty(Configuration.CONFIG_FILE_PROPERTY, db + "config.ini");
        com.fennoza.utils.logger.Configuration.setProperty("directory", db);
        Method logging = Bootstrap.class.getDeclaredMethod("configureLogging");
        logging.setAccessible(true);
        logging.invoke(null);
        set("internal_ip", "127.0.0.1");
        set("db_choice", ConfigureDatabase.DB_TYPE_DERBY);
        for (String p : new String[] {"app_db", "basic_ac_db"}) {
            set(p + "_driver", "org.apache.derby.jdbc.EmbeddedDriver");
            set(p + "_url", "jdbc:derby:" + db + "EVDATA;create=true");
            set(p + "_read_only_url", "jdbc:derby:" + db + "EVDATA;create=true");
            set(p + "_username", "SA");
            set(p + "_password", "sa-pass");
        }
        set("cams_database_url", "jdbc:derby:" + db + "CAMSDB;create=true");
        set("configdb_database_url", "jdbc:derby:" + db + "CONFIGDB;create=true");
        set("metrics_database_url", "jdbc:h2:" + db + "metrics");
        set("object_store_path", db + "objectstore");
        set("server_cert_file", db + "ws.p12");
        set("web_server_key_file", db + "ws.key");
        set("web_server_cert_file", db + "ws.crt");
        set("license_location", db);
        set("web_manager_http_port", Integer.toString(httpPort));
        set("web_manager_https_port", Integer.toString(freePort()));
        String prefix = "http://127.0.0.1:" + httpPort;
        set("cams_url_prefix", prefix + "/cams");
        set("configdb_url_prefix", prefix + "/configdb");
        set("messaging_server_url_prefix", prefix + "/ms");
        set("enable_web_manager", "true");

        // The database as -init makes it, then the admin password as the install wizard sets it.
        ConfigureDatabase.initDb(true);
        for (int i = 0; i < 4; i++) {   // replace pools an earlier test in this JVM may have left
            String p = i % 2 == 0 ? "app_db" : "basic_ac_db";
            DatabaseConnectionPool.setPool(i, Configuration.getProperty(p + "_driver"),
                Configuration.getProperty(p + (i < 2 ? "_url" : "_read_only_url")), "SA", "sa-pass");
        }
        // The install wizard as the CLI runs it, keeping legacy encryption (BASIC stays on), then the
        // admin's SCRAM password is set.
        new ScramPasswordDAO(1, 3, new Metrics()).set(ADMIN_UUID, ADMIN_PASSWORD);

        server = new NetworkServer();
        field("m_instance", null, server);
        initialise();
    }

    /** NetworkServer.initialise without initialiseRLM and the encoder/viewer listeners. */
    private static void initialise() throws Exception {
        ControlLookup.init();
        Metrics metrics = new Metrics();
        field("m_metrics", server, metrics);
        MetricRegistry registry = new MetricRegistry();
        PgFlockFactory.setMetricRegistry(registry);   // as Bootstrap.main does
        MetricsManager metricsManager = new MetricsManager(registry, metrics, ControlLookup.instance(), ClusterServerProvider::get);
        field("m_metrics_manager", server, metricsManager);
        RlmLicenceManager rlm = new RlmLicenceManager(new ClusterNodeLicenceDAO(0, metrics));
        rlm.start();
        field("m_rlm_manager", server, rlm);
        DatabasePrincipalManagementProvider pmp = new DatabasePrincipalManagementProvider(RBACPrincipal.SYSTEM, metrics);
        field("dbPmp", server, pmp);
        DatabaseAccessControlProvider acp = new DatabaseAccessControlProvider(0, 2, RBACPrincipal.SYSTEM, pmp, metrics);
        EncoderEventsManager events = new EncoderEventsManager(pmp, acp);
        AppDataManager.initialise(pmp, events, true, metrics);
        AppDataManager data = AppDataManager.getInstance();
        field("m_app_data_manager", server, data);
        ServerSettingDAO settings = data.getServerSettingsDB();
        settings.initialiseServerSettings();
        data.getEncryptionKeysDB().initialiseServerSettings();
        UUID.init(settings);
        JWTManager jwtManager = new JWTManager(UUID.getNodeUUID().toString(), keyId -> ClusterServerProvider.get().getJWTKey(keyId));
        field("m_jwt_manager", server, jwtManager);

        PublicKeysDelegate keys = new PublicKeysDelegate(data.getEncryptionKeysDB(), settings);
        field("publicKeysDelegate", server, keys);
        CryptoManager.init(server, settings.getFipsEnforce(), settings.getExcludedCryptoAlgorithms());
        EncoderSettingsDaoStore settingsStore = new EncoderSettingsDaoStore(data.getEncoderSettingsDAO());
        field("m_encoder_settings_store", server, settingsStore);
        LicenceManager licences = new LicenceManager(settingsStore, rlm, acp, pmp);
        StreamServiceImpl streams = new StreamServiceImpl(pmp, 0, () -> metrics, EncoderCapabilitiesFactory::build);
        TfaServiceImpl tfa = new TfaServiceImpl(() -> (PolicyManagerImpl) get("m_policy_manager"), data::getUserSettingsDB, Instant::now);
        AppSpecificPasswordServiceImpl appPasswords = new AppSpecificPasswordServiceImpl(data.getAppSpecificPasswordDAO());
        DevicePasswordServiceImpl devicePasswords = new DevicePasswordServiceImpl(data.getDevicePasswordDAO());
        Controller controller = new Controller(
            () -> new DefaultLoginManager((PolicyManagerImpl) get("m_policy_manager"), tfa, appPasswords, devicePasswords),
            pmp, acp, keys, metrics, new ClusterNodeDAO(0, metrics), settings, streams);
        controller.setDevicePasswordService(devicePasswords);
        server.m_controller = controller;

        ClusterServer cluster = (ClusterServer) call("initialiseClusterServer", licences.getCounts().getHostName(), metrics,
            (java.util.function.Supplier<?>) () -> get("m_policy_manager"), settings);
        field("m_object_store_monitor", server, Executors.newSingleThreadScheduledExecutor());
        Object objectStore = call("bulidObjectStore", settings);
        store = (com.fennoza.utils.data.objectstore.ObjectStore) objectStore;
        controller.setObjectStore(store);
        cluster.setJWTKey(Configuration.getProperty("server_node_uuid"), jwtManager.getPublicKey());
        controller.setClusterServer(cluster);
        DatabasePrincipalManagementProvider.initCaches(0, () -> metrics);
        LicenceManager.initialise(settingsStore);
        EncoderEventsManager.initCaches(cluster);
        controller.setLicenceManager(licences);
        String jwt = jwtManager.createJWTFromClaims(new CamsPermissions(acp, pmp).createCamsPermissions(RBACPrincipal.SYSTEM), RBACPrincipal.SYSTEM.getName(), 52560000f);

        // The licensed branch, as far as the web server needs it.
        String prefix = Configuration.getProperty("configdb_url_prefix");
        PrincipalChangeNotifierImpl notifier = new PrincipalChangeNotifierImpl(pmp, acp,
            role -> controller.getControlLookup().getSessionNamesForPrincipal(role),
            msg -> controller.runOnThread(() -> controller.routeEvent(msg)), Executors.newSingleThreadExecutor());
        streams.setPrincipalChangeNotifier(notifier);
        field("principalChangeNotifier", server, notifier);
        PolicyManagerImpl policies = new PolicyManagerImpl(new DefaultPolicies(), new ConfigDbClient<>(prefix, Policy.class), jwt,
            new ActivePolicyDAO(0, 2, metrics), RBACPrincipal.SYSTEM);
        policies.register(notifier::onPolicyUpdate);
        field("m_policy_manager", server, policies);
        field("oauthService", server, new OauthServiceImpl(new DefaultLoginManager(policies, tfa, appPasswords, devicePasswords), pmp,
            UUID.getServerUUID().toString(), SignatureAlgorithm.ES512, ConfigurationOauthKeyStoreFactory.build(), 90,
            (int) TimeUnit.DAYS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1), System::currentTimeMillis));
        EncoderConfigurationRepoImpl configRepo = new EncoderConfigurationRepoImpl(server::buildConfigDbClient, jwt, RBACPrincipal.SYSTEM);
        configRepo.register(notifier);
        field("encoderConfigurationRepo", server, configRepo);
        controller.setAlarmArmingService(new AlarmArmingServiceImpl(policies, configRepo));
        EncoderAlarmsSyncHandler sync = new EncoderAlarmsSyncHandler();
        CamsAlarmsSyncHandler camsSync = new CamsAlarmsSyncHandler(controller);
        ScheduleActionsStoreManager schedules = new ScheduleActionsStoreManager(new ConfigDbClient<>(prefix, ScheduleActionAlarm.class), jwt, sync, camsSync, pmp);
        EncoderAlarmsStoreManager alarms = new EncoderAlarmsStoreManager(new ConfigDbClient<>(prefix, AlarmMetaRule.class), jwt, sync, camsSync, pmp);
        sync.init(alarms, schedules);
        field("scheduleActionsStoreManager", server, schedules);
        field("encoderAlarmsStoreManager", server, alarms);
        data.setDeepSleepController(new DeepSleepController(data, pmp, streams, events, policies, System::currentTimeMillis));
        controller.setPolicyManager(policies);
        UserConfigurationManager userConfig = new UserConfigurationManager(controller, prefix, jwt, Executors.newFixedThreadPool(5), new CamsPermissions(acp, pmp), pmp);
        field("m_user_configuration_manager", server, userConfig);
        field("m_mobile_device_configuration_manager", server, new MobileDeviceConfigurationManager(prefix));
        CamsRestClient camsClient = new CamsRestClient(new CamsPermissions(acp, pmp), jwtManager);
        CamsComms comms = new CamsComms(new ConcurrentCamsScheduledExecutor(), controller, events, camsClient, acp, pmp, jwtManager, settings);
        controller.setCamsInterface(comms);
        data.setCamsInterface(comms);
        data.setClusterServer(cluster);
        controller.setUserConfigurationManager(userConfig);
        controller.setJWTManager(jwtManager);
        events.setEncoderEventsDB(data.getEncoderEventsDB());
        controller.setEncoderEventsManager(events);
        data.setController(controller);
        DefaultLoginManager.init(settings.getSupportedAuthSchemes(), policies, tfa);
        StreamLookup.init(cluster, cluster.getUUID());
        controller.setControlLookup(ControlLookup.instance());
        controller.setStreamLookup(StreamLookup.instance());
        StreamStateManager.instance().setStreamStateCache(cluster.getStreamStateCache(), cluster.getSessionTokenCache(), cluster.getUUID());
        // The controller's collaborators, built but not listening (the protocol side is not started).
        int maxConn = Integer.parseInt(Configuration.getProperty("new_connections_per_sec"));
        Connector connector = new Connector(new LeakyBucketRateLimiter(maxConn << 1, maxConn, metrics.getMetric(Metrics.DROPPED_CONNECT_ATTEMPTS)::mark),
            Configuration.getConfiguredPort(PortPurpose.CONTROL, Protocol.TCP), Configuration.getConfiguredPort(PortPurpose.SECURE_CONTROL, Protocol.TCP),
            Configuration.getConfiguredPort(PortPurpose.VIDEO, Protocol.UDP), metrics, TimerTaskManagerFactory.instance());
        Receiver receiver = new Receiver(ControlLookup.instance());
        Sender sender = new Sender(ControlLookup.instance());
        Router router = new Router(ControlLookup.instance());
        connector.setControllerInterface(controller);
        sender.setSenderCache(cluster.getSenderCache());
        receiver.setReceiverCache(cluster.getReceiverCache());
        controller.setControlRoutingPolicy(ControllerRoutingPolicyFactory.build(controller, streams));
        controller.setRouterInterface(router);
        controller.setReceiverInterface(receiver);
        controller.setSenderInterface(sender);
        controller.setConnectorInterface(connector);
        licences.setClusterServer(cluster);
        EncoderFirmwareMaintenanceScheduler firmware = new EncoderFirmwareMaintenanceScheduler(TimerTaskManagerFactory.instance(), controller,
            data.getPendingFirmwareUpdatesDAO(), policies, Clock.systemDefaultZone());
        FirmwareRepoImpl repo = new FirmwareRepoImpl(cluster.getFirmwareDescriptionCache(), controller, cluster);
        FirmwareUpdateTrackerImpl tracker = new FirmwareUpdateTrackerImpl(cluster.getFirmwareUpdateCache(), data.getFirmwareUpdateDB(), firmware, controller);
        controller.setFirmwareRepo(repo);
        controller.setFirmwareUpdateTracker(tracker);
        // The recorder the licensed branch starts, every second here instead of every minute.
        com.fennoza.utils.logger.Configuration.setProperty("metrics_log_freq_sec", "1");
        metricsRecorder = new MetricsLocalRecorder(metricsManager);
        metricsRecorder.start();

        if (!(Boolean) call("initialiseWebServer", licences, camsClient, new DatabaseBackupManager(), repo, tracker, tfa, appPasswords,
                devicePasswords, objectStore, settings)) {
            throw new IllegalStateException("web server did not start");
        }
        controller.initialise();
        Upgrade.upgrade(policies, settings, new UpgradeDAO(0, metrics), data.getPasswordHistoryDB(), jwt, pmp, streams,
            new MailTemplatesServiceImpl(new ConfigDbClient<>(prefix, MultipartMailTemplate.class), jwt, RBACPrincipal.SYSTEM),
            userConfig, data.getUserSettingsDB(), acp);
        comms.connect();
    }

    @Override
    protected void after() {
        metricsRecorder.stop();
        try {
            ((com.fennoza.server.web.WebServer) get("m_web_server")).Stop();
        } catch (Exception ignored) {
        }
        Ignition.stopAll(true);
        createdInCwd.forEach(LicensedWebServer::delete);
        delete(dir);
    }

    private static void delete(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
        }
    }

    // ---- HTTP on the loopback connector ----

    public static final class Reply {
        public final int status;
        public final String body;
        public java.net.http.HttpHeaders headers;
        Reply(int status, String body) { this.status = status; this.body = body; }
        public JSONObject json() { return new JSONObject(body); }
        public org.json.JSONArray array() { return new org.json.JSONArray(body); }
        @Override public String toString() { return status + " " + body; }
    }

    public static Reply call(String method, String path, String token, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
            .header("Content-Type", "application/json").header("Accept", "application/json, */*;q=0.5");
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        Reply reply = new Reply(r.statusCode(), r.body());
        reply.headers = r.headers();
        return reply;
    }

    /** Calls as the admin and expects the given status. */
    public static Reply admin(String method, String path, Object body, int status) throws Exception {
        Reply r = call(method, path, adminToken(), body);
        assertEquals(method + " " + path + ": " + r.body, status, r.status);
        return r;
    }

    public static String login(String user, String password) throws Exception {
        Reply r = call("POST", "/rest/security/login", null, new JSONObject().put("username", user).put("password", password));
        assertEquals(r.body, 200, r.status);
        return r.json().getString("token");
    }

    public static synchronized String adminToken() throws Exception {
        if (adminToken == null) {
            adminToken = login(ADMIN, ADMIN_PASSWORD);
        }
        return adminToken;
    }

    // ---- reaching into NetworkServer the way initialise does ----

    private static void set(String key, String value) {
        Configuration.setProperty(key, value);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void field(String name, Object target, Object value) throws Exception {
        Field f = NetworkServer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object get(String name) {
        try {
            Field f = NetworkServer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : NetworkServer.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(server, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
