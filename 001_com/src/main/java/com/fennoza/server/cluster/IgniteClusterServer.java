package com.fennoza.server.cluster;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.xml.CommandWrapper;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.ConfigureDatabase;
import com.fennoza.server.cluster.ignite.ClusterException;
import com.fennoza.server.cluster.ignite.IgniteCacheStoreFactory;
import com.fennoza.server.cluster.ignite.IgniteClusterConfiguration;
import com.fennoza.server.cluster.ignite.IgniteFencedClient;
import com.fennoza.server.cluster.ignite.ResponseTimeMonitor;
import com.fennoza.server.cluster.ignite.TVISegmentationResolver;
import com.fennoza.server.cluster.ignite.VersionedTcpDiscoveryIpFinder;
import com.fennoza.server.cluster.ignite.service.ClusterStatusEventServiceImpl;
import com.fennoza.server.cluster.ignite.service.DeepSleepMonitorService;
import com.fennoza.server.cluster.ignite.service.PgFlockEventServiceImpl;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.EncoderEventsManager;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.rbac.CacheStore;
import com.fennoza.server.firmware.ClusterFirmwareStatus;
import com.fennoza.server.firmware.StoredFirmwareDescription;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.tms.cache.EncoderMediaInfoCache;
import com.fennoza.server.tms.cache.IgniteEncoderMediaInfoCache;
import com.fennoza.server.webservices.rest.model.ClusterNodeInfo;
import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;
import com.fennoza.server.webservices.rest.util.SelfSignedSSLClient;
import com.fennoza.utils.OptionalHelper;
import com.fennoza.utils.function.RunnableWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.commons.io.FileUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.DiscoveryEvent;
import org.apache.ignite.events.Event;
import org.apache.ignite.events.EventType;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.apache.ignite.lang.IgnitePredicate;
import org.apache.ignite.services.Service;
import org.apache.ignite.spi.communication.CommunicationSpi;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.transactions.Transaction;
import org.apache.ignite.transactions.TransactionConcurrency;
import org.apache.ignite.transactions.TransactionIsolation;
import org.glassfish.jersey.internal.util.Producer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;

/**
 * The Apache Ignite implementation of the {@link ClusterServer} interface.
 */
public class IgniteClusterServer extends ClusterServer {
    // -- Various Caches for the Nodes --

    public final static String SERVERLIST = "serverlist";
    public final static String PROTOCOL = "protocol";
    public final static String PORT = "port";
    public final static String TYPE = "type";
    public final static String COMPONENT_INFO = "component_info";
    public final static String ENCODER_SETTINGS = "encoder_settings";
    public final static String ENCODER_CONNECTION_PROFILES = "encoder_connection_profiles";
    public final static String SERVERS_BY_SESSION_TOKEN_ID = "servers_by_session_token_id";
    public final static String JWT_KEYS = "jwt_keys";

    public final static String STREAM_STATE_CACHE = "stream_state_cache";
    public final static String SENDER_CACHE = "sender_cache";
    public final static String RECEIVER_CACHE = "receiver_cache";
    public final static String ROUTER_CACHE = "router_cache";
    public final static String ENCODER_EVENTS_CACHE = "encoder_events_cache";
    public final static String LICENCE_COUNT_CACHE = "licence_count_cache";
    public final static String FIRMWARE_UPDATE_CACHE = "firmware_update_cache";
    public final static String FIRMWARE_DESCRIPTION_CACHE = "firmware_description_cache";
    public final static String FENCED_CACHE = "fenced_cache";
    public final static String TIME_CACHE = "time_cache";
    private static final String WEB_API_CERTIFICATES = "web_api_certificates";

    private static final long BALANCE_PERIOD = TimeUnit.MINUTES.toMillis(5);
    private static final long SEGMENTATION_CHECK_PERIOD = TimeUnit.MINUTES.toMillis(1);
    private static final long THIRTY_SECONDS_IN_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public static final int ONE_MINUTE_IN_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);

    public static final int DISCOVERY_PORT = 47500;
    public static final int COMMS_PORT = 47100;
    public static final String SEGMENTATION_RESOLUTION_HINT = "segmentation_resolution_hint";

    private static final Map<String, String> QUERIES;

    static {
        QUERIES = new HashMap<String, String>();
        QUERIES.put("STREAM_OWNER_QUERY", "m_owner_m_id = ?");
        QUERIES.put("STREAM_TYPE_QUERY", "m_type = ?");
        QUERIES.put("web_api_session_owner", "principal = ?");
    }

    public static final String TVI_MINIMUM_VERSION = "TVI_MINIMUM_VERSION";
    public static final String TVI_VERSION = "TVI_VERSION";
    public static final String TVI_NODE_NAME = "TVI_NODE_NAME";

    private static Timer timer = new Timer();

    private final PrincipalManagementProvider principalManagementProvider;
    private IgniteCache<UUID, ServerInfo> servers;
    private Cache<Integer, UUID> serversBySessionTokenId;
    private Cache<String, ConnectionID> streamStateCache;
    private IgniteCache<String, RSAPublicKey> jwtKeys;
    private Cache<String, Map<ControlID, ConnectionData>> senderCache;
    private Cache<String, ConnectionData> receiverCache;
    private Cache<String, Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>>> routerCache;
    private Cache<UUID, Long> timeCache;
    private IgniteCache<UUID, X509Certificate> webAPICertificates;

    private UUID uuid;
    private ClusterMessageSenderReceiver senderReceiver;
    private Cache<String, Map<String, List<String>>> encoderEventsCache;
    private Cache<UUID, Boolean> fenced;

    ClusterBalancingPolicy balancingPolicy;

    static IgniteClusterServer instance;
    private final ClusterMessageListener cluster_listener;

    private IgniteEncoderEventsRegistry encoderEventsRegistry;
    private IgniteSessionCache sessionCache;
    private EncoderMediaInfoCache encoderMediaInfoCache;
    private Ignite ignite;

    private ScheduledExecutorService taskExecutor;

    /**
     * Creates the IgniteClusterServer instance.
     *
     * @param message_handler - the cluster service that handles messages coming from other nodes.
     */
    private IgniteClusterServer(final ClusterMessageListener message_handler,
        final VersionedTcpDiscoveryIpFinder discoveryIpFinder, final CommunicationSpi communicationSPI,
        final ControlLookup controlLookup, final PrincipalManagementProvider principalManagementProvider,
        final EncryptionKeysDAO encryptionKeysDAO, final ServerInfo serverInfo, final ClusterNodeDAO clusterNodeDAO,
        final ServerSettingDAO serverSettingDAO, final MetricsManager metricsManager)
    {
        super(clusterNodeDAO, serverSettingDAO);

        this.uuid = serverInfo.uuid;
        this.principalManagementProvider = principalManagementProvider;
        this.cluster_listener = message_handler;

        TimerTask startupWatchdog = getStartupWatchdog();               // start watchdog thread

        IgniteConfiguration config = IgniteClusterConfiguration.serverConfig(serverInfo, discoveryIpFinder,
            communicationSPI, encryptionKeysDAO);                          // create configuration

        ignite = Ignition.start(config);                                // starts and joins the ignite cluster

        if (!compatibilityCheck(ignite)) {
            serverInfo.setIncompatibleVersion(true);                    // set server as incompatible
        }

        setupCaches(message_handler, config.getCacheConfiguration()[0]);

        updateServerInfo(serverInfo);                                           // updates server info. Must be performed before park().

        if (serverInfo.isIncompatibleVersion()) {               // incompatible with existing version. Park thread.
            startupWatchdog.cancel();                                       // cancel watchdog thread, parked below. Prevents shutdown after delay.
            LockSupport.park();
        }

        setupIgniteListeners(message_handler, serverInfo.uuid);

        setSegmentationResolver(new TVISegmentationResolver(System.currentTimeMillis(),
            TimeUnit.SECONDS.toMillis(120),  this, controlLookup,
            this::getAllServerInfoFromDB,
            VersionInfo.getVersion(),
            "8.0.0"));

        setResponseTimeMonitor(new ResponseTimeMonitor(SelfSignedSSLClient.getAllTrustingSSLClient(),
            this::getAllServerInfoFromDB, this, metricsManager, this.senderReceiver::sendPing));

        setupIgniteServices();

        Slf4jLoggerManager.getSystemLogger().warn("Cluster started");

        startupWatchdog.cancel();           // we didn't hang starting up, we can cancel the watchdog thread
    }

    private void setupCaches(ClusterMessageListener message_handler, CacheConfiguration cacheConfig) {
        fenced = ignite.getOrCreateCache(FENCED_CACHE);
        fenced.remove(uuid);

        timeCache = ignite.getOrCreateCache(TIME_CACHE);
        timeCache.put(uuid, System.currentTimeMillis());
        scheduleTasks();

        servers = ignite.getOrCreateCache(SERVERLIST);
        populateServersCache(servers, clusterNodeDAO);

        CacheConfiguration sessionTokenCfg = new CacheConfiguration(cacheConfig);
        sessionTokenCfg.setName(SERVERS_BY_SESSION_TOKEN_ID);
        sessionTokenCfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        serversBySessionTokenId = ignite.getOrCreateCache(sessionTokenCfg);

        jwtKeys = ignite.getOrCreateCache(JWT_KEYS);
        streamStateCache = ignite.getOrCreateCache(STREAM_STATE_CACHE);
        senderCache = ignite.getOrCreateCache(SENDER_CACHE);
        receiverCache = ignite.getOrCreateCache(RECEIVER_CACHE);
        routerCache = ignite.getOrCreateCache(ROUTER_CACHE);
        encoderEventsCache = ignite.getOrCreateCache(ENCODER_EVENTS_CACHE);
        webAPICertificates = ignite.getOrCreateCache(WEB_API_CERTIFICATES);

        senderReceiver = new ClusterMessageSenderReceiver(message_handler, uuid, ignite);
        sessionCache = new IgniteSessionCache(ignite,
            Integer.parseInt(Configuration.getProperty("control_pending_timeout")));
        encoderEventsRegistry = new IgniteEncoderEventsRegistry(ignite);
        encoderMediaInfoCache = new IgniteEncoderMediaInfoCache(ignite);
    }

    private void scheduleTasks() {
        taskExecutor = Executors.newSingleThreadScheduledExecutor();
        taskExecutor.scheduleAtFixedRate(this::addTime, 0, 1, TimeUnit.SECONDS);
        taskExecutor.scheduleAtFixedRate(new ClusterStatusEventServiceImpl(this)::runCheck, 30, 15, TimeUnit.SECONDS);

        if (ConfigureDatabase.isPostgres()) {
            taskExecutor.scheduleAtFixedRate(new PgFlockEventServiceImpl(this)::runCheck, 30, 15, TimeUnit.SECONDS);
        }
    }

    private void setupIgniteListeners(ClusterMessageListener message_handler, UUID uuid) {
        ignite.message().localListen(TVI_CLUSTER_EVENT.SEGMENTED, (IgniteBiPredicate<UUID, Object> & Serializable)(UUID nodeId, Object msg) -> {
            SegmentationRestartNotification notification = (SegmentationRestartNotification) msg;

            if (notification.getConnectedNodes().contains(uuid)) {
                notification.getSegmentationResolutionHint().ifPresent((String hint) -> {
                    storeSegmentationResolutionHint(hint);
                });

                Slf4jLoggerManager.getSystemLogger().warn("Recoverable Segmentation Detected - restarting to recover");
                timer.cancel();
                Bootstrap.shutdown(0);
                return false;
            }

            return true;
        });

        ignite.events().localListen((IgnitePredicate<Event> & Serializable) (Event evt) -> {
            DiscoveryEvent discoveryEvent = (DiscoveryEvent) evt;
            UUID node_uuid = (UUID) discoveryEvent.eventNode().consistentId();

            Slf4jLoggerManager.getSystemLogger().warn("Node disconnected: {}", node_uuid);
            message_handler.nodeDisconnected(node_uuid);
            return true;
        }, EventType.EVT_NODE_LEFT, EventType.EVT_NODE_FAILED);
    }

    private void setupIgniteServices() {
        String dbChoice = Configuration.getProperty("db_choice");
        if (dbChoice.equals("POSTGRESQL")) {
            ignite.services().deployClusterSingleton("DeepSleepMonitorService", new DeepSleepMonitorService());
        }
    }

    /**
     * Marks the server as fenced by creating the fence flag file.
     */
    private static void markAsFenced() {
        File fenceFile = new File("fence");
        try {
            FileUtils.touch(fenceFile);
        } catch (IOException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to create 'fenced' flag.", e);
        }
    }

    /**
     * Removes any markers that prevent the server from starting.
     */
    private static void clearFenceFlags() {
        Slf4jLoggerManager.getSystemLogger().info("Ignite Fencing: unfencing server.");

        File fenceFile = new File("fence");
        if (fenceFile.exists() && !fenceFile.delete()) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to delete fence flag");
        }
    }

    /**
     * Runs the server fenced if required, by performing the following logic:
     * <br>Unless the cluster expects this server to be unfenced, it starts fenced when auto fencing is enabled
     * and the cluster is up, when it was manually fenced, or when the cluster expects it to be fenced. In that
     * case the `fenced` flag is set and the IgniteFencedClient blocks until the server is unfenced.
     * <br>Afterwards the `fenced` flag is cleared and the server starts normally.
     *
     * @param discoveryIpFinder                     the ip finder
     * @param autoFenceDatabaseServerEnabled        whether auto fencing the database server is enabled
     * @param isMarkedUnderManualFenceInstruction   whether the server has been marked under a manual fence instruction prior to restart
     * @param encryptionKeysDAO                     the dao object encapsulating transactions involving encryption
     *                                              keys of the control port
     * @param serverInfo                            the server to fence
     */
    private static void runFencedIfRequired(
        final VersionedTcpDiscoveryIpFinder discoveryIpFinder, final boolean autoFenceDatabaseServerEnabled,
        final boolean isMarkedUnderManualFenceInstruction, final EncryptionKeysDAO encryptionKeysDAO, final ServerInfo serverInfo)
    {
        Slf4jLoggerManager.getSystemLogger().warn("Ignite Fencing Check:: Checking if we should run fenced. autofenced is {}, manualfence is {}", autoFenceDatabaseServerEnabled, isMarkedUnderManualFenceInstruction);

        TimerTask startupWatchdog = getStartupWatchdog();       // start watchdog thread

        try {
            IgniteFencedClient client = new IgniteFencedClient(encryptionKeysDAO, discoveryIpFinder, serverInfo);

            // Unless we are expected to unfence this system we will either:
            // 1) Mark, start fenced, connect and wait to unfence.
            // 2) Mark, start fenced, connect and fence ourselves.
            if (!client.shouldUnfence()
                && ((autoFenceDatabaseServerEnabled && client.isClusterUp()) || isMarkedUnderManualFenceInstruction || client.shouldFence())) {
                markAsFenced();                     // mark as fenced - means starting up fenced in a stopped state

                Slf4jLoggerManager.getSystemLogger().warn("Ignite Fencing Check:: Starting in fenced mode");
                startupWatchdog.cancel();           // no longer hanging, naturally waiting for unfence command.

                client.runTillUnfenced();           // will block until auto unfenced occurs or a fencing command occurs from another server.
            }

            // Reaching here means we have been unfenced and can start without manual intervention.
            Slf4jLoggerManager.getSystemLogger().warn("Ignite Fencing Check:: Starting in normal mode");
            clearFenceFlags();
            client.close();             // close now we've unfenced.

        } catch (Exception e) {
            if (isMarkedUnderManualFenceInstruction) {
                // If we are manually fenced we need to be able to connect as we are about to (correctly)
                // receive a fence command (again). Restart here and try again.
                Slf4jLoggerManager.getSystemLogger().error("Exception caught during fencing check, restarting...", e);
                Bootstrap.shutdown(-1);
                return;
            }

            // Not manually fenced in this state -> fine to continue running.
            Slf4jLoggerManager.getSystemLogger().warn("Exception connecting to cluster for fence check. Not marked as fenced so continuing.");
        } finally {
            startupWatchdog.cancel();
        }
    }



    /**
     * Checks compatibility of Apache Ignite cluster nodes using the version matching rules of the {@link VersionCompare}
     * class.
     *
     * @return - returns true if nodes compatible, else false.
     */
    private static boolean compatibilityCheck(Ignite ignite) {
        String thisVersion = VersionInfo.getVersion();

        IgnitePredicate<ClusterNode> incompatibleNodeFilter = (IgnitePredicate<ClusterNode> & Serializable) (
            ClusterNode node) -> {
            String nodeMinimumVersion = (String) node.attribute(TVI_MINIMUM_VERSION);

            if (VersionCompare.compareVersions(thisVersion, nodeMinimumVersion) == -1) {
                return true;
            } else {
                return false;
            }
        };

        Collection<ClusterNode> nodes = ignite.cluster().forPredicate(incompatibleNodeFilter).nodes();

        if (nodes.size() > 0) {
            StringBuilder sb = new StringBuilder("The cluster contains nodes which require a minimum version higher than this version.\n");

            sb.append(String.format("\tThis version:\t%s\n", VersionInfo.getVersion()));
            sb.append("\tIncompatible nodes:\n");

            for (ClusterNode node : nodes) {
                UUID nodeId = (UUID) node.consistentId();

                String version = (String) node.attribute(TVI_VERSION);
                String nodeName = (String) node.attribute(TVI_NODE_NAME);
                String minimumVersion = (String) node.attribute(TVI_MINIMUM_VERSION);

                sb.append(String.format("\t\t%s (%s): Version = %s, Minimum Version = %s\n", nodeName, nodeId.toString(), version, minimumVersion));
            }

            Slf4jLoggerManager.getSystemLogger().error(sb.toString());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determines if other servers in this cluster are reachable.
     * <p>
     * Uses the fenced cache to not consider nodes that are fenced as reachable.
     *
     * @return true if there are other servers reachable or false if not.
     */
    @Override
    public boolean otherServersReachable() {
        return otherServersReachable(ignite, clusterNodeDAO, uuid);
    }

    /**
     * Internal method to best determine if other servers in this cluster are reachable.
     *
     * Uses the fenced cache to not consider nodes that are fenced as reachable.
     *
     * @param ignite            the ignite instance
     * @param clusterNodeDAO    the dao for the cluster node information
     * @param ourNode           the id of our own node
     * @return true if there are other servers reachable or false if not.
     */
    private boolean otherServersReachable(final Ignite ignite, final ClusterNodeDAO clusterNodeDAO, final UUID ourNode) {
        Slf4jLoggerManager.getSystemLogger().info("Ignite Fencing Check:: checking if other servers are reachable");

        IgniteCache<UUID, Boolean> fenced = ignite.cache(FENCED_CACHE);         // all the servers we are tracking for fencing

        Set<ServerInfo> servers;
        try {
            servers = clusterNodeDAO.list();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to read cluster information from database.", e);
        }

        // filter to find if there's a server matching predicate (reachable but not fenced)
        boolean otherServersReachable = servers.stream()
            .filter(s -> {
                Boolean fenceFlag = fenced.get(s.uuid);
                return !s.uuid.equals(ourNode) && pingNode(ignite, s.uuid) && (fenceFlag == null || !fenceFlag);
            })
            .peek(server -> {
                Slf4jLoggerManager.getSystemLogger().info("Ignite Fencing Check:: node with internal ip {} is reachable", server.getInternalIp());
            })
            .findFirst()
            .isPresent();

        if (!otherServersReachable) {
            Slf4jLoggerManager.getSystemLogger().info("Ignite Fencing Check:: other nodes were NOT reachable");
        }

        return otherServersReachable;
    }

    /**
     * Populates whatever was in the database into the servers cache. This overrides anything currently in the cache
     * and is used to ensure we have entries for all the servers. As a side effect it's possible for
     * servers that are unused (old servers or old addresses) to hang around in the cache.
     *
     * @param serversCache          the cache for all the servers
     * @param clusterNodeDAO        the dao for the cluster node information
     */
    private static void populateServersCache(final IgniteCache<UUID, ServerInfo> serversCache,
            final ClusterNodeDAO clusterNodeDAO) {
        try {
            Slf4jLoggerManager.getSystemLogger().warn("Ignite Fencing Check:: retrieving any servers from the database");

            clusterNodeDAO.list().forEach(
                    s -> {
                        Slf4jLoggerManager.getSystemLogger().warn("Ignite Fencing Check:: retrieved server with internal ip {} from the database ", s.getInternalIp());
                        serversCache.put(s.uuid, s);
                    }
            );
        } catch (SQLException e) {
            throw new RuntimeException("Failed to read cluster information from database.", e);
        }
    }

    /**
     * Determines if the specified node is fenced.
     * @param uuid  the id of the node to check.
     * @return true if the node is marked as fenced.
     */
    @Override
    public boolean isFenced(final UUID uuid) {
        Boolean fenceFlag = fenced.get(uuid);
        return fenceFlag != null && fenceFlag;
    }

    /**
     * Initializes an Ignite cluster node and joins the cluster. This occurs synchronously
     * and blocks until the node has started, the server has been unfenced if it starts fenced,
     * or the startup watchdog times out.
     *
     * @param message_handler                       Ignite message listener
     * @param discoveryIpFinderSupplier             supplier to provide an ip finder to use as required
     * @param communicationSPI                      communication service provider
     * @param controlLookup                         the control lookup
     * @param host                                  the hostname of the server
     * @param principalManagementProvider           the principal management provider
     * @param encryptionKeysDAO                     DAO object to perform transactions involving encryption keys
     * @param hwInfo                                the object representing the hardware information of the server.
     * @param isUpdatingOrRestoring                 whether we are restoring a backup / updating the version of a server or creating a new server
     * @param autoFenceDatabaseServerEnabled        whether auto fencing the database server is enabled
     * @param isMarkedUnderManualFenceInstruction   whether the server has been marked under a manual fence instruction prior to restart
     * @param firstRun                              whether this is the first run of this server or not
     * @param forceUserCreationCheck                flag indicating whether another user should be created if external user management is disabled
     * @param metrics                               object containing metrics measuring important events
     * @param metricsManager                        object allowing to update metrics
     */
    public static synchronized IgniteClusterServer init(ClusterMessageListener message_handler,
                                                        final Supplier<VersionedTcpDiscoveryIpFinder> discoveryIpFinderSupplier,
                                                        final CommunicationSpi communicationSPI, final ControlLookup controlLookup, String host,
                                                        final PrincipalManagementProvider principalManagementProvider,
                                                        final EncryptionKeysDAO encryptionKeysDAO,
                                                        final AnonymousHardwareInfo hwInfo,
                                                        final boolean isUpdatingOrRestoring,
                                                        final boolean autoFenceDatabaseServerEnabled,
                                                        final boolean isMarkedUnderManualFenceInstruction,
                                                        final boolean firstRun, final boolean forceUserCreationCheck,
                                                        final Metrics metrics, MetricsManager metricsManager)
    {
        if (instance == null) {
            System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");
            System.setProperty("IGNITE_NO_SHUTDOWN_HOOK", "true");

            System.setProperty("IGNITE_LOCAL_HOST", Configuration.getProperty("internal_ip"));

            // determine if the app should run fenced. If it should, this blocks until it is unfenced.
            // if not fenced this is a no op.
            ClusterNodeDAO clusterNodeDAO = new ClusterNodeDAO(0, metrics);
            ServerInfo serverInfo = createOrUpdateServerInfo(clusterNodeDAO, com.fennoza.server.UUID.getNodeUUID(), host, isUpdatingOrRestoring, hwInfo, firstRun, forceUserCreationCheck);

            runFencedIfRequired(discoveryIpFinderSupplier.get(), autoFenceDatabaseServerEnabled, isMarkedUnderManualFenceInstruction, encryptionKeysDAO, serverInfo);

            // we have determined we are not in fenced mode, continue and initialize the cluster as normal.
            instance = new IgniteClusterServer(message_handler, discoveryIpFinderSupplier.get(), communicationSPI, controlLookup,
                principalManagementProvider, encryptionKeysDAO, serverInfo, clusterNodeDAO, new ServerSettingDAO(0, metrics), metricsManager);

            // register handler to perform a stop when triggered by shutdown service
            Bootstrap.getShutdownService().registerShutdownHook(() -> {
                instance.stop();
            });
        }

        return instance;
    }

    /**
     * Start a watchdog thread that shuts down the application after 2 minutes. This is called
     * at the beginning of the startup method and subsequently cancelled if startup completes
     * successfully.
     * @return the scheduled watchdog task.
     */
    private static TimerTask getStartupWatchdog() {
        TimerTask startupWatchdog = new TimerTask() {
            public final void run() {
                Slf4jLoggerManager.getSystemLogger().error("Ignite startup timed out");
                Bootstrap.shutdown(1);
            }
        };

        timer.schedule(startupWatchdog, TimeUnit.MINUTES.toMillis(2));
        return startupWatchdog;
    }

    @Override
    public void notifyClusterUpdate(final String notification_type, final ServerInfo serverInfo) {
        try {
            JSONObject notification = new JSONObject();
            notification.put(notification_type, true);
            notification.put("node_uuid", serverInfo.uuid.toString());
            sendClusterStatusUpdate(notification);

        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send cluster update message to cluster: " +
                notification_type, e);
        }
    }

    @Override
    public void notifyClusterUpdate(final String notification_type) {
        try {
            JSONObject notification = new JSONObject();
            notification.put(notification_type, true);
            sendClusterStatusUpdate(notification);

        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send cluster update message to cluster: " +
                notification_type, e);
        }
    }

    @Override
    public void notifyLicenceUpdate() {
        try {
            JSONObject message = new JSONObject();
            message.put("license_update", true);
            sendClusterStatusUpdate(message);
        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send license update message to cluster.", e);
        }
    }

    @Override
    public void notifyCAMSUpdate() {
        try {
            JSONObject message = new JSONObject();
            message.put("cams_update", true);
            sendClusterStatusUpdate(message);
        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send CAMS update message to cluster.", e);
        }
    }

    /**
     * Set the client (stream) balancing policy.
     *
     * @param balancingPolicy - the client (stream) balancing policy implemented by the application
     */
    @Override
    public void setBalancingPolicy(ClusterBalancingPolicy balancingPolicy) {
        this.balancingPolicy = balancingPolicy;

        // Delay by a random amount between 0 and BALANCE_PERIOD before rebalancing, then continue rebalancing
        // every BALANCE_PERIOD. Balancing randomly between BALANCE_PERIOD prevents all the clients from attempting
        // to reconnect to all the servers simultaneously after rebalancing.
        long startupDelay = ThreadLocalRandom.current().nextLong(0, BALANCE_PERIOD);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    IgniteClusterServer.this.balancingPolicy.balance(false);
                } catch (Exception e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while load balancing server.", e);
                }
            }
        }, startupDelay, BALANCE_PERIOD);
    }

    private void setSegmentationResolver(final TVISegmentationResolver m_segmentation_resolver) {
        timer.schedule(new SegmentationTimerTask(m_segmentation_resolver, senderReceiver, timer),
            getRandomisedSegmentationCheckPeriod());
    }

    private void setResponseTimeMonitor(final ResponseTimeMonitor m_response_time_monitor) {
        timer.schedule(m_response_time_monitor, THIRTY_SECONDS_IN_MILLIS, THIRTY_SECONDS_IN_MILLIS);
    }

    /**
     * Allocate the call back for whether it is a valid segment a randomised time, to improve the chances of only one server
     * triggering a cluster restart.
     *
     * @return - the next time our segmentation check should occur in milliseconds
     */
    static long getRandomisedSegmentationCheckPeriod() {
        return SEGMENTATION_CHECK_PERIOD + ThreadLocalRandom.current().nextLong(0, THIRTY_SECONDS_IN_MILLIS);
    }

    private void storeSegmentationResolutionHint(String segmentationResolutionHint) {
        try {
            Files.write(Paths.get(SEGMENTATION_RESOLUTION_HINT),
                    segmentationResolutionHint.getBytes());
        } catch (IOException e) {
            Slf4jLoggerManager.getSystemLogger().info("Failed to write segmentation_resolution_hint");
        }
    }

    /**
     * Creates the communication SPI bound to the internal ip on the comms port, with no port range.
     *
     * @return - the Communication Spi to use
     */
    public static TcpCommunicationSpi newTcpCommunicationSpi() {
        TcpCommunicationSpi commsSpi = new TcpCommunicationSpi();
        commsSpi.setLocalAddress(Configuration.getProperty("internal_ip"));
        commsSpi.setLocalPort(COMMS_PORT);
        commsSpi.setLocalPortRange(0);
        commsSpi.setConnectTimeout(TimeUnit.SECONDS.toMillis(5));
        return commsSpi;
    }

    /**
     * Get the Singleton instance of the Ignite Cluster
     *
     * @return - an instance of {@link ClusterServer} implemented by the the Apache Ignite Cluster
     */
    public static ClusterServer getInstance() {
        return instance;
    }

    public static IgniteClusterServer setInstance(IgniteClusterServer newInstance) {
        IgniteClusterServer oldInstance = instance;
        instance = newInstance;
        return oldInstance;
    }

/**
 * Read the control ports from the configuration and map them to new port data objects.
 * @param uuids the ids passed on to each endpoint
 * @return the endpoints for the remote ips and the internal ip
 */
    protected static List<TviEndpoint> getControlPorts(final Set<String> uuids) {
        List<TviEndpoint> tviEndpoints = new ArrayList<>();
        try {
            // List comprising of all ip addresses ASSUMPTION: there can be more than one address for backwards
            // compatibility
            List<String> remoteIps = Arrays.asList(
                    Configuration.getProperty("remote_ip").split(",")
            );

            // JSON array of ports and types defined in the configuration.
            JSONArray portsJSON = new
                    JSONArray(Configuration.getProperty("control_ports"));

            // Add the secure WebAPI port to the array.
            String MGR_PORT_KEY = "web_manager_https_port";
            String mgrPort = Configuration.getProperty(MGR_PORT_KEY);

            JSONObject mgrPortData = new JSONObject("{'type':'SECURE_WEBAPI', 'protocol':'HTTPS'}");
            mgrPortData.put(PORT, Configuration.getProperty(MGR_PORT_KEY));
            portsJSON.put(mgrPortData);

            // Add the ports for each of the remote ips (generally this is a list of 1 entry).
            for (String remoteIp : remoteIps) {

                addControlPorts(portsJSON, tviEndpoints, remoteIp, Boolean.TRUE, uuids);
            }

            // Also need to add the same ports as above for the remaining local ip.
            String localIp = Configuration.getProperty("internal_ip");

            if (!remoteIps.contains(localIp)) {
                addControlPorts(portsJSON, tviEndpoints, localIp, Boolean.FALSE, uuids);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (tviEndpoints.size() == 0) {
            Slf4jLoggerManager.getSystemLogger().warn("No control ports were detected, other nodes will be unable to route traffic here.");
        }

        return tviEndpoints;
    }

    private static void addControlPorts(JSONArray portsJSON, List<TviEndpoint> ports, String address,
                                        Boolean isRemote, Set<String> uuids) {
        for (int h = 0; h < portsJSON.length(); h++) {
            JSONObject portData = portsJSON.getJSONObject(h);

            Protocol protocol = Protocol.fromString(portData.optString(PROTOCOL));
            int port = portData.getInt(PORT);
            PortPurpose portPurpose = PortPurpose.fromString(portData.optString(TYPE));

            ports.add(new TviEndpoint(address, port, portPurpose, protocol, isRemote, uuids));
        }
    }

    /**
     * Get a list of the servers in the cluster, including the local node
     *
     * @return - a list of {@link ServerInfo}
     */
    @Override
    public Set<ServerInfo> getServers(String controlId) {
        Set<ServerInfo> serverList = new HashSet<>();
        servers.iterator().forEachRemaining(streamServer -> serverList.add(streamServer.getValue()));
        return serverList;
    }

    @Override
    public Set<ServerInfo> getServers() {
        Set<ServerInfo> serverList = new HashSet<>();
        servers.iterator().forEachRemaining(streamServer -> serverList.add(streamServer.getValue()));
        return serverList;
    }

    @Override
    public Optional<ServerInfo> getServer(UUID nodeId) {
        return Optional.ofNullable(servers.get(nodeId));
    }

    @Override
    public Optional<ServerInfo> getServer(String nodeId) {
        try {
            return getServer(UUID.fromString(nodeId));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Sends a {@link CommandWrapper} command to the server represented by the specified {@link UUID}
     *
     * @param nodeID        - the UUID of the remote server to send the response to
     * @param ctype         - the command type
     * @param cmd_wrapper   - command instance to send to the server represented by UUID
     * @return Whether send was successful or not.
     */
    @Override
    public boolean sendInCluster(final UUID nodeID, final int ctype, final CommandWrapper cmd_wrapper) {
        return this.senderReceiver.sendInCluster(nodeID, ctype, cmd_wrapper);
    }

    /**
     * Send a {@link JSONObject} cluster update notification message to other servers if possible
     *
     * @param notification_msg - the notification message to transmit via Apache Ignite eventing
     * @return Whether send was successful or not.
     */
    @Override
    public boolean sendClusterStatusUpdate(final JSONObject notification_msg) {
        return this.senderReceiver.sendClusterStatusUpdate(notification_msg);
    }

    @Override
    public Cache<String, Map<String, List<String>>> getEncoderEventsCache() {
        return ignite.cache(ENCODER_EVENTS_CACHE);
    }

    /**
     * Returns the UUID of the node the ClusterMessageListener resides on
     *
     * @return - the UUID of this node
     */
    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public long getClusterUptime() {
        IgniteCluster igniteCluster = ignite.cluster();
        return igniteCluster.metrics().getUpTime();
    }

    @Override
    public int getClusterNodeCount() {
        IgniteCluster igniteCluster = ignite.cluster();
        return igniteCluster.nodes().size();
    }

    @Override
    public Cache<Integer, UUID> getSessionTokenCache() {
        return ignite.cache(SERVERS_BY_SESSION_TOKEN_ID);
    }

    @Override
    public Cache<String, ConnectionID> getStreamStateCache() {
        return ignite.cache(STREAM_STATE_CACHE);
    }

    @Override
    public Cache<String, Map<ControlID, ConnectionData>> getSenderCache() {
        return ignite.cache(SENDER_CACHE);
    }

    @Override
    public Cache<String, ConnectionData> getReceiverCache() {
        return ignite.cache(RECEIVER_CACHE);
    }

    @Override
    public Cache<String, Tuple2<Tuple2<ControlID, ConnectionData>, Tuple2<ControlID, ConnectionData>>> getRouterCache() {
        return ignite.cache(ROUTER_CACHE);
    }

    @Override
    public ControlLookup.SessionCache getSessionCache() {
        return sessionCache;
    }

    @Override
    public EncoderEventsManager.EncoderEventsRegister getEncoderEventsRegister() {
        return encoderEventsRegistry;
    }

    @Override
    public Cache<UUID, ComponentInfo> getComponentInfoCache() {
        return ignite.getOrCreateCache(COMPONENT_INFO);
    }

    @Override
    public Cache<UUID, EncoderSettings> getEncoderSettingsCache() {
        return ignite.getOrCreateCache(ENCODER_SETTINGS);
    }

    @Override
    public Cache<String, Integer> getLicenceCountCache() {
        return ignite.getOrCreateCache(LICENCE_COUNT_CACHE);
    }

    @Override
    public Cache<UUID, ClusterFirmwareStatus> getFirmwareUpdateCache() {
        return ignite.getOrCreateCache(FIRMWARE_UPDATE_CACHE);
    }

    @Override
    public Cache<String, StoredFirmwareDescription> getFirmwareDescriptionCache() {
        return ignite.getOrCreateCache(FIRMWARE_DESCRIPTION_CACHE);
    }

    @Override
    public EncoderMediaInfoCache getEncoderMediaInfoCache() {
        return encoderMediaInfoCache;
    }


    @Override
    public RSAPublicKey getJWTKey(String sessionTokenId) {
        return jwtKeys.get(sessionTokenId);
    }

    @Override
    public Map<String, RSAPublicKey> getJWTKeys() {
        HashMap<String, RSAPublicKey> keys = new HashMap<>();

        jwtKeys.iterator().forEachRemaining(cvsEntry -> {
            keys.put(cvsEntry.getKey(), cvsEntry.getValue());
        });

        return keys;
    }

    @Override
    public void setJWTKey(String sessionTokenId, RSAPublicKey jwtKey) {
        jwtKeys.put(sessionTokenId, jwtKey);
    }

    /**
     * Ping a remote node to determine its cluster status
     *
     * @param nodeID - the UUID of the remote server to ping
     * @return - True if the ping was successful or False otherwise
     */
    @Override
    public boolean pingNode(UUID nodeID) {
        return pingNode(ignite, nodeID);
    }

    /**
     * Enter the system event into the event log and allow any action to be taken.
     *
     * @param event the system event that took place.
     */
    @Override
    public void handleSystemEvent(SystemEvent event) throws SystemEventProcessException {
        cluster_listener.handleSystemEvent(event);
    }

    /**
     * Pings a node to check if it is in the cluster. This is done by looking the node up by its
     * consistent id attribute.
     *
     * Note the cluster must be up and running for this to work.
     *
     * @param  ignite       the ignite instance to use.
     * @param  nodeID       the id of the node to find
     * @return true if the node was pinged and false otherwise.
     */
    private static boolean pingNode(final Ignite ignite, UUID nodeID) {
        ClusterNode node = ignite.cluster().forAttribute("org.apache.ignite.consistent.id", nodeID).node();
        return node != null;
    }

    @Override
    public <K, V> Cache<K, V> buildCache(String name) {
        return buildCache(name, null);
    }

    @Override
    public <K, V> Cache<K, V> buildCache(String name, Class<K> keyClass, Class<V> valueClass, Class<?>[] persistedClasses,
                   Map<String, String> fields, List<String> indexes) {
        return buildCache(name, null, keyClass, valueClass, persistedClasses, fields, indexes);
    }

    @Override
    public <K, V> Cache<K, V> buildCache(String name, Supplier<? extends CacheStore<K, V>> databaseStoreFactory) {
        return buildCache(name, databaseStoreFactory, null, null, new Class[]{}, Collections.emptyMap(),
                Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> buildCache(String name, Supplier<? extends CacheStore<K, V>> databaseStoreFactory,
                   Class<K> keyClass, Class<V> valueClass, Class<?>[] persistedClasses, Map<String, String> fields,
                   List<String> indexes)
    {
        CacheConfiguration<K, V> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setCacheMode(CacheMode.REPLICATED);
        cacheCfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        cacheCfg.setName(name);

        if (databaseStoreFactory != null) {
            cacheCfg.setCacheStoreFactory(new IgniteCacheStoreFactory<K, V>(databaseStoreFactory));
            cacheCfg.setWriteThrough(true);
            cacheCfg.setReadThrough(true);
        }

        if (fields.size() > 0) {
            QueryEntity queryEntity = new QueryEntity(keyClass.getTypeName(), valueClass.getTypeName());

            queryEntity.setFields(new LinkedHashMap<>(fields));

            Map<String, String> aliases = new HashMap();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().contains(".")) {
                    String alias = field.getKey().replace('.', '_');
                    aliases.put(field.getKey(), alias);
                }
            }

            if (aliases.size() > 0) {
                queryEntity.setAliases(aliases);
            }

            if (indexes.size() > 0) {
                queryEntity.setIndexes(indexes.stream().map(QueryIndex::new).collect(Collectors.toList()));
            }

            cacheCfg.setQueryEntities(Collections.singleton(queryEntity));
        }

        return ignite.getOrCreateCache(cacheCfg);
    }

    @Override
    public <T, K, V> Function<T, V> buildQuery(Cache<K, V> cache, Class<V> valueClass, String query) {
        return (arg) -> {

            SqlQuery sql = new SqlQuery(valueClass, QUERIES.get(query)).setArgs(arg);

            IgniteCache<K, V> igniteCache = (IgniteCache<K, V>) cache;

            try (QueryCursor<Cache.Entry<K, V>> cursor = igniteCache.query(sql)) {
                for (Iterator<Cache.Entry<K, V>> iterator = cursor.iterator(); iterator.hasNext(); ) {
                    Cache.Entry<K, V> next = iterator.next();
                    cursor.close();
                    return next == null ? null : next.getValue();
                }
            }

            return null;
        };
    }

    @Override
    public <T, K, V> Function<T, List<V>> buildQueryList(Cache<K, V> cache, Class<V> valueClass, String query) {
        return (arg) -> {

            SqlQuery sql = new SqlQuery(valueClass, QUERIES.get(query)).setArgs(arg);

            IgniteCache<K, V> igniteCache = (IgniteCache<K, V>) cache;

            try (QueryCursor<Cache.Entry<K, V>> cursor = igniteCache.query(sql)) {
                return cursor.getAll().parallelStream().map(Cache.Entry::getValue).collect(Collectors.toList());
            }
        };
    }

    @Override
    public <K, V> Supplier<List<V>> buildQueryListNoArgs(Cache<K, V> cache, Class<V> valueClass, String query) {
        return () -> {

            SqlQuery sql = new SqlQuery(valueClass, QUERIES.get(query));

            IgniteCache<K, V> igniteCache = (IgniteCache<K, V>) cache;

            try (QueryCursor<Cache.Entry<K, V>> cursor = igniteCache.query(sql)) {
                return cursor.getAll().parallelStream().map(Cache.Entry::getValue).collect(Collectors.toList());
            }
        };
    }

    @Override
    public <T1, T2, K, V> BiFunction<T1, T2, List<V>> buildBiQueryList(Cache<K, V> cache, Class<V> valueClass,
                                                                       String query) {
        return (arg1, arg2) -> {

            SqlQuery sql = new SqlQuery(valueClass, QUERIES.get(query)).setArgs(arg1, arg2);

            IgniteCache<K, V> igniteCache = (IgniteCache<K, V>) cache;

            try (QueryCursor<Cache.Entry<K, V>> cursor = igniteCache.query(sql)) {
                return cursor.getAll().parallelStream().map(Cache.Entry::getValue).collect(Collectors.toList());
            }
        };
    }

    @Override
    public <E extends Throwable> void doTransactionWithException(final RunnableWithException<E> runnable) throws ClusterException, E {
        try (Transaction tx = Ignition.ignite().transactions().txStart(TransactionConcurrency.PESSIMISTIC,
                TransactionIsolation.REPEATABLE_READ)) {
            runnable.run();
            tx.commit();

        } catch (IgniteException ex) {
            throw new ClusterException(ex);
        }
    }

    @Override
    public void doTransaction(final Runnable runnable) throws ClusterException {
        doTransactionWithException(runnable::run);
    }

    @Override
    public <T> T doTransaction(final Producer<T> callable) {
        try (Transaction tx = Ignition.ignite().transactions().txStart(TransactionConcurrency.PESSIMISTIC,
                TransactionIsolation.REPEATABLE_READ)) {
            T value = callable.call();
            tx.commit();
            return value;

        } catch (IgniteException ex) {
            throw new ClusterException(ex);
        }
    }

    @Override
    public void updateServerInfo(final ServerInfo serverInfo) {
        clusterNodeDAO.update(serverInfo);
        servers.put(serverInfo.uuid, serverInfo);
    }

    public void stop() {
        // Do not cancel jobs in success or cancel to close ignite. This can crash things.
        Ignition.stop(ignite.name(), false);
        instance = null;
    }

    @Override
    public ServerInfo getServerInfo() {
        return servers.get(uuid);
    }

    /**
     * Sends a notification to stop immediately and not reconnect.
     */
    @Override
    public boolean sendDropStream(final StreamID streamID, final String reason, final Collection<String> controlIDs,
                                  final ControlID source, final String hostname)
    {
        return senderReceiver.sendDropStream(streamID, reason, controlIDs, source, hostname);
    }

    /**
     * Removes a Node from the cluster by it's UUID and fire off an event to notify the other nodes.
     *
     * @param uuid the UUID of the Node to remove.
     */
    @Override
    public void removeNode(UUID uuid) {
        clusterNodeDAO.delete(uuid);
        servers.remove(uuid);
        notifyClusterUpdate("server_leave_update");
    }

    /**
     * Filters the UUIDs of all nodes in the network leaving just the connected nodes.
     *
     * @return The UUIDs of currently connected nodes.
     */
    final Collection<UUID> getConnectedNodes() {
        return getServers().stream().filter((ServerInfo node) ->
            pingNode(node.uuid)
        ).map((ServerInfo serverInfo) -> serverInfo.uuid).collect(Collectors.toSet());
    }

    /**
     * Reloads a cache from the persistence store.
     *
     * @param cache the cache reload.
     * @param <K>   the key for the cache
     * @param <V>   the value for the cache
     */
    @Override
    public <K, V> void reloadCache(final Cache<K, V> cache) {
        IgniteCache<K, V> igniteCache = (IgniteCache<K, V>) cache;

        igniteCache.clear();
        igniteCache.loadCache(null);
    }

    /**
     * Gets a Service from the cluster by name.
     *
     * @param name the name of the service to get.
     */
    public Optional<Service> getService(String name) {
        return Optional.ofNullable(ignite.services().service(name));
    }

    @Override
    public List<ClusterNodeInfo> getClusterNodeInfo() throws SQLException {
        return getClusterNodeInfo(clusterNodeDAO);
    }

    @Override
    public Optional<ClusterNodeInfo> getClusterNodeInfo(final UUID uuid) throws SQLException {
        return OptionalHelper.mapWithException(clusterNodeDAO.get(uuid), this::buildNodeInfo);
    }

    @Override
    public boolean isNodeTheOldest() {
        IgniteCluster igniteCluster = ignite.cluster();

        ClusterNode clusterNode = igniteCluster.forOldest().node();

        return clusterNode.consistentId().equals(uuid);
    }

    @Override
    public Optional<X509Certificate> getWebAPICertificate(ServerInfo serverInfo) {
        return Optional.ofNullable(webAPICertificates.get(serverInfo.uuid));
    }

    @Override
    public void setWebAPICertificate(X509Certificate webAPICertificate) {
        webAPICertificates.put(uuid, webAPICertificate);
    }

    @Override
    public void releaseResources() {
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
        }
    }

    @Override
    public void fence(final UUID clusterId) {
        JSONObject message = new JSONObject();
        message.put("fence", "");
        message.put("to", clusterId.toString());

        sendClusterStatusUpdate(message);

        fenced.put(clusterId, true);

    }

    @Override
    public void unfence(final UUID clusterId) {
        fenced.put(clusterId, false);
    }

    @Override
    public int forceBalance(final boolean override) {
        return balancingPolicy.balance(override);
    }

    private void addTime() {
        timeCache.put(uuid, System.currentTimeMillis());
    }

    @Override
    public Optional<Long> getTime(final UUID clusterId) {
        return Optional.ofNullable(timeCache.get(clusterId));
    }

    @Override
    public Optional<List<ConnectionProfile>> getEncoderConnectionProfiles(final UUID controlID) {
        return Optional.ofNullable(ignite.<UUID, List<ConnectionProfile>>getOrCreateCache(ENCODER_CONNECTION_PROFILES).get(controlID));
    }

    @Override
    public void setEncoderConnectionProfiles(final UUID controlID, final List<ConnectionProfile> profiles) {
        ignite.getOrCreateCache(ENCODER_CONNECTION_PROFILES).put(controlID, profiles);
    }

    @Override
    public void removeEncoderConnectionProfiles(final UUID controlID) {
        ignite.getOrCreateCache(ENCODER_CONNECTION_PROFILES).remove(controlID);
    }

    @Override
    public <T> void sendToTopic(MessageTopic topic, T message) {

        ignite.message().send(topic.name(), message);
    }

    @Override
    public <T> void listenToTopic(MessageTopic topic, Consumer<T> eventHandler) {

        Slf4jLoggerManager.getSystemLogger().debug("Adding listener for topic {}", topic);
        ignite.message().localListen(topic.name(), (IgniteBiPredicate & Serializable) (nodeId, msg) -> {
            try {
                eventHandler.accept((T) msg);
                return true;
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().error("Failed to accept message from topic {}", topic, e);
                return true;
            }
        });
    }

    @Override
    public Lock getClusterLock(final String server) {
        return ignite.reentrantLock(server, true, true, true);
    }

    /**
     * Class used to extend segmentation check functionality for time-resolved segmentation events.
     */
    static class SegmentationTimerTask extends TimerTask {

        private final TVISegmentationResolver m_segmentation_resolver;
        private final ClusterMessageSenderReceiver m_sender_receiver;
        private final Timer m_timer;

        /**
         * Constructor.
         *
         * @param m_segmentation_resolver segmentationResolver used to determine valid segments
         * @param m_sender_receiver       senderReceiver used in cluster messaging
         * @param m_timer                 timer used to schedule segmentation
         */
        SegmentationTimerTask(TVISegmentationResolver m_segmentation_resolver, ClusterMessageSenderReceiver m_sender_receiver, Timer m_timer) {
            this.m_segmentation_resolver = m_segmentation_resolver;
            this.m_sender_receiver = m_sender_receiver;
            this.m_timer = m_timer;
        }

        public void run() {
            try {
                boolean isValidSegment = m_segmentation_resolver.isValidSegment();

                if (!isValidSegment) {
                    Collection<UUID> connectedNodes = instance.getConnectedNodes();

                    // Handle the case where the cluster has somehow turned itself back on since we detected the
                    // segmentation event.
                    if (connectedNodes.size() < instance.getServers().size()) {
                        m_sender_receiver.broadcastInCluster(TVI_CLUSTER_EVENT.SEGMENTED, new SegmentationRestartNotification(connectedNodes, m_segmentation_resolver.getSegmentationResolutionHint().orElse(null)));
                    } else {
                        Slf4jLoggerManager.getSystemLogger().warn("Recoverable segmentation was detected, but has been resolved. NOT restarting.");
                    }
                }

            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while running segmentation check.", e);
            }

            try {
                m_timer.schedule(new SegmentationTimerTask(m_segmentation_resolver, m_sender_receiver, m_timer), getRandomisedSegmentationCheckPeriod());
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while trying to reschedule segmentation check. - {}", e.getMessage());
            }
        }
    }

    /**
     * Cluster events for communication between TVI servers.
     */
    public enum TVI_CLUSTER_EVENT {
        SEGMENTED // restarts the connected nodes due to recoverable segmentation
    }
}
