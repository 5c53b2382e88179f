/*
 * Runs the server's central control loop on a selector thread. It admits, resumes, replaces and
 * closes control sessions, and routes their messages, responses and events through a routing
 * policy. It drives each stream connection through opening, repair, failure and drop, using the
 * stream state manager with the connector, receiver, sender and router. Many entry points only
 * wrap their arguments in an event passed to addEvent, and a matching process method does the work
 * later. Setters must supply collaborators before initialise, which starts the keep-alive timer,
 * the state logger and the selector thread. Pending session closes share m_timer_tasks, keyed by
 * session name.
 */
package com.fennoza.server.controller;

import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.utils.security.JWTCache;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.EventCommand;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.control.EventListener;
import com.fennoza.protocol.control.MessageListener;
import com.fennoza.protocol.control.ResponseListener;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetAlarmRules;
import com.fennoza.protocol.xml.commands.Goodbye;
import com.fennoza.protocol.xml.commands.Notification;
import com.fennoza.protocol.xml.commands.Operations;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.commands.Unpublish;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.data.CameraControlData;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.ServerSettings;
import com.fennoza.protocol.xml.data.TimeStamp;
import com.fennoza.protocol.xml.data.VideoConnectionData;
import com.fennoza.protocol.xml.events.Event;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.ControlSessionInfo;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.buffer.LaggersKickedListener;
import com.fennoza.server.cams.CamsComms;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cluster.ClusterDropStream;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.cluster.TviEndpoint;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.Feature;
import com.fennoza.server.configuration.FeaturesService;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.encoder.alarms.RuleConsistencyChecker;
import com.fennoza.server.configuration.impl.FeatureServiceImpl;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.user.UserConfiguration;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.connector.ConnectorInterface;
import com.fennoza.server.controller.events.CloseControlEvent;
import com.fennoza.server.controller.events.CloseControlFinalEvent;
import com.fennoza.server.controller.events.ClusterStatusUpdateEvent;
import com.fennoza.server.controller.events.ConnectTimeoutEvent;
import com.fennoza.server.controller.events.DropUnusedStreamsEvent;
import com.fennoza.server.controller.events.EventFromClusterEvent;
import com.fennoza.server.controller.events.InactiveControlSessionCheckEvent;
import com.fennoza.server.controller.events.KeepAliveCheckEvent;
import com.fennoza.server.controller.events.LaggersKickedEvent;
import com.fennoza.server.controller.events.MessageFromClusterEvent;
import com.fennoza.server.controller.events.NewControlSessionEvent;
import com.fennoza.server.controller.events.ReportStreamErrorEvent;
import com.fennoza.server.controller.events.ReportStreamInactiveEvent;
import com.fennoza.server.controller.events.ResponseFromClusterEvent;
import com.fennoza.server.controller.events.ScheduledControlSessionEvent;
import com.fennoza.server.controller.events.UnwatchedStreamCheckEvent;
import com.fennoza.server.controller.exceptions.StreamInUseException;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.controller.exceptions.WakeUpEncoderException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.data.model.dao.encodervents.ObjectStoreSystemEventMapping;
import com.fennoza.server.data.objectstore.discardingstoreimpl.DiscardingObjectStore;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.Firmware;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareUpdateExecutor;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.firmware.persist.FirmwareStateEvent;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.EVPControlSession;
import com.fennoza.server.protocol.evp.MuxControlSession;
import com.fennoza.server.protocol.evp.RUDPTimeoutCheckEvent;
import com.fennoza.server.protocol.evp.ResponseDelayRequestTracker;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.receiver.ReceiverInterface;
import com.fennoza.server.router.RouterInterface;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.sender.SenderInterface;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.PendingCloseEvent;
import com.fennoza.server.session.PendingReadsEvent;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.tms.EncoderMediaInfoManager;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.server.webservices.rest.WebAPISessionManager;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreException;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.events.ExecRunnableEvent;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.firmware.FirmwareStatus;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.cache.Cache.Entry;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import lombok.SneakyThrows;

/**
 * Main class that controls the operation of the server.
 *
 */
public class Controller extends SelectorThread implements EventListener, MessageListener,
        ResponseListener, LaggersKickedListener, ControllerInterface, StreamErrorListener, SessionController {

    /**
     * Replacement text written into a system event parameter longer than 255 characters when that
     * value cannot be put in the object store; see stripLargeParams.
     */
    public static final String VALUE_DISCARDED_MESSAGE = "VALUE TOO BIG - DATA DISCARDED";

    /**
     * Delays hello replies that carry a fail reason, keyed by the remote host string. It is
     * created in initialise, so the delayed sendHelloResponse overloads need initialise to have
     * run first.
     */
    private ResponseDelayRequestTracker m_hello_response_tracker;

    @Resource
    private WebServiceContext ws_context;

    /**
     * Required by initialise. Used to look up licence assignments for sessions with role value 2
     * and to rewrite licence files when cluster licence updates arrive.
     */
    private LicenceManager m_licence_manager;
    /**
     * Handed to each new local and remote session as it is configured, so sessions only see the
     * value stored when they arrive.
     */
    private LicenceChecker m_legacyLicenceChecker;
    /**
     * Built by setJWTManager. When a session that held a web session closes, its entry is removed
     * by session name.
     */
    private JWTCache m_jwt_cache;

    /**
     * All routeMessage, routeResponse, routeEvent and handle calls delegate here with no null
     * check, so it must be set through setControlRoutingPolicy before traffic flows.
     */
    private ControllerRoutingPolicy m_routing_policy;

    /**
     * Jackson object mapper for json serialization
     */
    private ObjectMapper m_om;

    /**
     * Built in the constructor from the access control and principal management providers.
     * setJWTManager uses it to produce the SYSTEM principal's permission claims.
     */
    private CamsPermissions m_cams_permissions;

    /**
     * Stored for new sessions; newControlSession and newRemoteControlSession pass the current
     * value to each session.
     */
    public void setLegacyLicenceChecker(LicenceChecker legacyLicenceChecker) {
        m_legacyLicenceChecker = legacyLicenceChecker;
    }

    /**
     * Checked for null by initialise, which refuses to start without it.
     */
    public void setLicenceManager(LicenceManager licence_manager) {
        m_licence_manager = licence_manager;
    }

    /**
     * Wraps the manager in a new JWTCache and at once obtains the SYSTEM principal's token, whose
     * claims come from m_cams_permissions. The token is kept in m_system_jwt for calls to the
     * configuration managers during push registration. A second call replaces the cache, so tokens
     * cached earlier are no longer reachable through it.
     */
    public void setJWTManager(JWTManager jwt_manager) {
        m_jwt_cache = new JWTCache(jwt_manager);
        m_system_jwt = m_jwt_cache.get(RBACPrincipal.SYSTEM.getName(),
                () -> m_cams_permissions.createCamsPermissions(RBACPrincipal.SYSTEM),
                52_560_000L);
    }

    /**
     * Replaces the DiscardingObjectStore installed by the constructor. stripLargeParams stores
     * oversized event parameters here when the images-in-alerts feature is enabled.
     */
    public void setObjectStore(ObjectStore objectStore) {
        m_objectStore = objectStore;
    }

    /**
     * Set by setClusterServer. Used for node pings, cluster status and drop-stream broadcasts,
     * shared component-info, encoder-settings and profile caches, and port lookup. Several of
     * these paths use it without a null check, so it must be set before sessions or cluster
     * updates arrive.
     */
    private ClusterServer m_cluster_server;

    /**
     * Resolves principals by name or UUID. Used when applying session filters, when sending
     * unpublish notices and when starting firmware updates.
     */
    private PrincipalManagementProvider m_pmp;

    /**
     * Permission checks. sendUnpublishToClients uses it so that only clients whose principal has
     * VIEW_STREAM on the publisher hear that a stream has gone.
     */
    private AccessControlProvider m_acp;

    private EncoderMediaInfoManager encoderMediaInfoManager;
    /**
     * A supplier, so a login manager is fetched only when getOrCreateRemoteControlSession actually
     * builds a RemoteControlSession.
     */
    private Supplier<LoginManager> m_login_manager;

    /**
     * Holds per-encoder firmware progress. resumeFirmwareUpdate reads it without a null check, so
     * it must be set before an encoder reconnects or publishes a stream whose name ends in update.
     */
    private FirmwareUpdateTracker firmwareUpdateTracker;
    /**
     * Source of firmware packages. updateFirmware checks through it that a package exists and then
     * opens it.
     */
    private FirmwareRepo firmwareRepo;
    /**
     * canEncoderBeMoved reads the preferred-servers policy from it, and each RemoteControlSession
     * receives it.
     */
    private PolicyManager policyManager;
    /**
     * Resolves stream index and UUID when publishing, and the display name used as publisher in
     * unpublish notices.
     */
    private StreamService streamService;
    /**
     * Server settings store. buildWebUIInfo reads the web UI address and port from it, and the
     * constructor builds featuresService over it.
     */
    private ServerSettingDAO m_serverSettingDAO;
    /**
     * Built in the constructor over the server settings. It decides whether large system event
     * parameters are routed into the object store.
     */
    private FeaturesService featuresService;

    /**
     * Byte counters fed by m_data_counter from every control session. The metric samplers read and
     * reset them with getAndSet(0), so each sample is the byte count since the previous sample.
     */
    AtomicLong m_data_read = new AtomicLong(0);
    AtomicLong m_data_written = new AtomicLong(0);

    /**
     * Set true only at the end of initialise. It is volatile so that a thread calling
     * handleSystemEvent, which refuses to run while it is false, sees the write.
     */
    private volatile boolean initialised = false;

    /**
     * Time between writing the final packet and actually closing the TCP
     * connection to the encoder.
     */
    long TCP_FINAL_CLOSE_DELAY = 10000;

    /**
     * Installed on each new session in processNewControlSession. The session reports byte counts
     * through it, and they are added to m_data_read and m_data_written.
     */
    private DataCounter m_data_counter = new DataCounter() {
        @Override
        public void dataReceived(long bytes) {
            m_data_read.addAndGet(bytes);
        }
        @Override
        public void dataSent(long bytes) {
            m_data_written.addAndGet(bytes);
        }
    };

    /**
     * Receives the two bandwidth samplers in the constructor and is passed to every new control
     * session.
     */
    private Metrics m_metrics;

    /**
     * Lists all cluster nodes when broadcastServerRemove builds the remaining endpoint list.
     */
    private ClusterNodeDAO m_cluster_node_dao;

    /**
     * Invoked on consistencyCheckExecutor by notifyGetAlarmRules.
     */
    private RuleConsistencyChecker ruleConsistencyChecker;

    private DevicePasswordService devicePasswordService;

    private AlarmArmingService alarmArmingService;

    /**
     * Created in setClusterServer with a UTC clock. It issues, validates and extends web sessions
     * in getJsonWebToken, and doCloseControl invalidates them.
     */
    private WebAPISessionManager m_web_api_session_manager;

    /**
     * Starts as a DiscardingObjectStore from the constructor until setObjectStore supplies another
     * store.
     */
    private ObjectStore m_objectStore;

    /**
    * The controller has an associated RouterInterface
    */
    private RouterInterface m_router;

    /**
    * The controller has an associated ReceiverInterface
    */
    private ReceiverInterface m_receiver;

    /**
    * The controller has an associated SenderInterface
    */
    private SenderInterface m_sender;

    /**
    * The controller has an associated CamsInterface
    */
    private CamsComms m_cams;

    /**
     * The controller has an associated UserConfigurationManager
     */
    private UserConfigurationManager m_user_configuration_manager;

    /**
     * The controller has an associated Mobile DeviceConfigurationManager
     */
    private MobileDeviceConfigurationManager m_mobile_device_configuration_manager;

    /**
     * The controller has an associated ConnectorInterface
     */
    protected ConnectorInterface m_connector;

    /**
     * Allows the controller to find local and remote ControlSessions
     */
    protected ControlLookup m_control_lookup;

    /**
     * Allows the controller to find local and remote EV Streams
     */
    protected StreamLookup m_stream_lookup;

    /**
     * StreamState maintains the state of streams
     */
    protected StreamStateManager m_stream_states;

    /**
     * Pending Timer Task Events
     */
    protected HashMap<String, EventTimerTask> m_timer_tasks;

    /**
     * Unwatched Stream Timer Task
     */
    private EventTimerTask m_unwatched_task = null;

    /**
     * Check for KeepAlive Timer Task
     */
    private EventTimerTask m_keep_alive_check = null;
    /**
     * Milliseconds without a read before a keep-alive may be sent. It is taken from
     * keep_alive_check_interval in initialise, or 120000 when that property is absent.
     */
    private int m_keep_alive_interval = 0;
    /**
     * Periodic logServerState job started in initialise and cancelled in releaseResources.
     */
    private ScheduledFuture<?> m_state_reporter = null;
    /**
     * Last state text that was logged. logServerState compares against it so that an unchanged
     * server state is not logged again every two minutes.
     */
    private String m_prev_state = null;

    /** store reliable messages */
    private Map<String, LinkedList<Operations>> m_ops_message = new HashMap<>();

    /** Handle all enacoder sourced events */
    private EncoderEventsManager m_encoder_events_manager;

    /**
     * Token for the SYSTEM principal, fetched once in setJWTManager. It is passed to the
     * mobile-device and user configuration managers during push registration.
     */
    private String m_system_jwt;

    /**
     * Passed to each RemoteControlSession that getOrCreateRemoteControlSession builds.
     */
    private PublicKeysDelegate m_publicKeysDelegate;

    /**
     * Default firmware permission check, used by the three-argument updateFirmware and when
     * resuming an interrupted update. It is null until setCanApplyUpdateFunction is called.
     */
    private Function<RBACPrincipal, Boolean> canApplyUpdateFunction;

    /**
     * Set Control Routing Policy
     * @param policy ControlRoutingPolicy
     */
    @Override
    public void setControlRoutingPolicy(ControllerRoutingPolicy policy) {
        m_routing_policy = policy;
    }

    /**
     * Creates a Controller object
     *
     */
    public Controller(Supplier<LoginManager> loginManager, PrincipalManagementProvider pmp, AccessControlProvider acp, PublicKeysDelegate publicKeysDelegate, Metrics metrics,
            ClusterNodeDAO cluster_node_dao, ServerSettingDAO serverSettingDAO, StreamService streamService) {
        // Names the selector thread. Collaborators that are not constructor arguments start null
        // and must be supplied through setters before initialise.
        super("Controller");

        m_login_manager = loginManager;
        m_pmp = pmp;
        m_acp = acp;

        /*
         * The controller starts with no associated Router This must be set later
         */
        m_router = null;

        /*
         * The controller starts with no associated Receiver This must be set later
         */
        m_receiver = null;

        /*
         * The controller starts with no associated Sender This must be set later
         */
        m_sender = null;

        /*
         * The controller starts with no associated Connector This must be set later
         */
        m_connector = null;

        /*
         * The controller starts with no associated ControlLookup This must be set later
         */
        m_control_lookup = null;

        /*
         * The controller starts with no associated StreamLookup This must be set later
         */
        m_stream_lookup = null;

        /*
         * StreamStateManager will be set in initialise
         */
        m_stream_states = null;

        /*
         * Timer Tasks are instantiated in initialise
         */
        m_timer_tasks = null;
        m_unwatched_task = null;
        m_keep_alive_check = null;

        /*
         * The controller starts with no asossicated UserConfigurationManager
         */
        m_user_configuration_manager = null;

        /*
         * The controller starts with no asossicated MobileDeviceConfigurationManager
         */
        m_mobile_device_configuration_manager = null;

        // Create a Jackson Object Mapper (thread safe, use the same instance throughout)
        m_om = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());

        // Needs m_acp and m_pmp, so it is built after both are assigned.
        m_cams_permissions = new CamsPermissions(m_acp, m_pmp);

        m_publicKeysDelegate = publicKeysDelegate;

        m_metrics = metrics;
        // Each sampler returns the bytes counted since its last call and resets that counter to
        // zero. Receive and send totals are sampled independently.
        m_metrics.getMetric(Metrics.CC_RECEIVE_BW).setSampler(() -> m_data_read.getAndSet(0));
        m_metrics.getMetric(Metrics.CC_SEND_BW).setSampler(() -> m_data_written.getAndSet(0));

        m_cluster_node_dao = cluster_node_dao;

        m_serverSettingDAO = serverSettingDAO;
        // The feature service reads the same settings store as m_serverSettingDAO.
        featuresService = new FeatureServiceImpl(serverSettingDAO);

        this.streamService = streamService;

        // We need a default store. If one is not provided we will discard all data.
        m_objectStore = new DiscardingObjectStore();

    }

    /**
     * Initialise this controller for operation.
     *
     * @return true if successful.
     */
    @SneakyThrows
    public boolean initialise() throws IOException {
        // Returns false with nothing started unless all seven listed collaborators are set. The
        // stream lookup and the cluster server are not checked here, though later code uses both.
        if ((m_connector == null) || (m_sender == null) || (m_receiver == null) || (m_router == null)
                || (m_encoder_events_manager == null) || (m_control_lookup == null) || (m_licence_manager == null))
            return false;

        // Stream state is a process-wide singleton. dropStream and dropLocalStream also reach it
        // through StreamStateManager.instance(), so both names refer to the same object.
        m_stream_states = StreamStateManager.instance();
        // The events manager needs both the lookup and a back reference to this controller before
        // any system event can be recorded or sent.
        m_encoder_events_manager.setControlLookup(m_control_lookup);
        m_encoder_events_manager.setController(this);

        // Holds at most one pending timer per key, mostly close timers keyed by session name.
        // Session admission and closing code assumes this map exists.
        m_timer_tasks = new HashMap<>();

        // Check for half open sessions
        String ka_interval = Configuration.getProperty("keep_alive_check_interval");
        // A missing property falls back to 120000 ms; a non-numeric value makes parseInt throw out
        // of initialise.
        m_keep_alive_interval = (ka_interval != null) ? Integer.parseInt(ka_interval) : 120000;
        // The check fires after 1000 ms and then every 1000 ms. Each run purges cluster entries
        // for this node that have no local session, and decides per session whether to ping it or
        // close it.
        m_keep_alive_check = TimerTaskManagerFactory.instance().scheduleEvent(this,
                new KeepAliveCheckEvent(this), 1000, 1000);

        // logServerState first runs after one minute and then every two minutes on its own
        // single-thread scheduler rather than through the controller's event queue.
        m_state_reporter = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(this::logServerState, 1,
                2, TimeUnit.MINUTES);

        // One worker with a bounded queue of RULE_CONSISTENCY_CHECK_MAX_QUEUE tasks. Once one
        // check is running and 500 are queued, the next submission is rejected, which
        // notifyGetAlarmRules catches and logs.
        consistencyCheckExecutor = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(RULE_CONSISTENCY_CHECK_MAX_QUEUE));

        // The selector is created before start because the thread needs it to run.
        initSelector();

        // This has to start after receiving a Selector
        start();

        m_hello_response_tracker = new ResponseDelayRequestTracker(TimerTaskManagerFactory.instance(), this);

        // From here on handleSystemEvent accepts events.
        initialised = true;

        return true;
    }

    /**
     * Stored for later firmware calls. While it is unset, the checker handed to the firmware
     * update executor is null.
     */
    public void setCanApplyUpdateFunction(Function<RBACPrincipal, Boolean> canApplyUpdateFunction) {
        this.canApplyUpdateFunction = canApplyUpdateFunction;
    }

    @Override
    public void setFirmwareRepo(FirmwareRepo firmwareRepo) {
        this.firmwareRepo = firmwareRepo;
    }

    @Override
    public void setFirmwareUpdateTracker(FirmwareUpdateTracker firmwareUpdateTracker) {
        this.firmwareUpdateTracker = firmwareUpdateTracker;
    }

    /**
     * Does nothing when no tracker has been set.
     */
    @Override
    public void firmwareUpdateError(RBACPrincipal principal, String error) {
        if (firmwareUpdateTracker != null)
            firmwareUpdateTracker.markAsError(principal, error);
    }

    /**
     * Capacity of the queue of waiting rule consistency checks; see initialise.
     */
    private static final int RULE_CONSISTENCY_CHECK_MAX_QUEUE = 500;

    /**
     * Created in initialise. releaseResources calls shutdownNow on it, which interrupts a running
     * check and discards queued ones.
     */
    private ExecutorService consistencyCheckExecutor;

    /**
     * Sets the rule consistency checker.
     *
     * @param ruleConsistencyChecker The rule consistency checker to use.
     */
    @Override
    public void setRuleConsistencyChecker(RuleConsistencyChecker ruleConsistencyChecker) {
        this.ruleConsistencyChecker = ruleConsistencyChecker;
    }

    /**
     * * Set the Stream Lookup
     *
     * @param sl
     *            StreamLookup
     */
    public void setStreamLookup(StreamLookup sl) {
        m_stream_lookup = sl;
    }

    /**
     * Set the Control Lookup
     *
     * @param cl
     *            ControlLookup
     */
    @Override
    public void setControlLookup(ControlLookup cl) {
        m_control_lookup = cl;
    }

    /**
     * set cluster server instance
     * @param cs the cluster server instance
     */
    @Override
    public void setClusterServer(ClusterServer cs) {
        m_cluster_server = cs;
        m_web_api_session_manager = new WebAPISessionManager(Clock.systemUTC(), m_cluster_server);
    }

    /**
     * Only sessions hosted on this node are found; for a name that is unknown or remote, the
     * message is silently dropped.
     */
    public void sendSystemEvent(String sessionName, Message m) throws SystemEventProcessException
    {
        Optional<ControlSession> controlSession = m_control_lookup.getLocalControlSession(sessionName);

        if (controlSession.isPresent()) {
            controlSession.get().processSystemEvent(m);
        }

    }

    @Override
    public void setPolicyManager(PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @Override
    public PolicyManager getPolicyManager() {
        return policyManager;
    }

    /**
     * Builds the web UI descriptor. Address and port come from the web_ui_address and web_ui_port
     * settings when the address is non-blank. Otherwise, or when that port is 0 or absent, the
     * port is this node's SECURE_WEBAPI control port, or 9443 if none is declared. Example:
     * address set with no web_ui_port gives port 0, which falls through to the bind port.
     */
    @Override
    public JSONObject buildWebUIInfo() {
        JSONObject webUiInfo = new JSONObject();
        int webUiPort = 0;
        try {
            // Check to see if we need to be more specific with the address reported in the server info
            Optional<String> webUiAddress = m_serverSettingDAO.get("web_ui_address");
            String addr;
            // The assignment inside the condition captures the address for the put; a blank string
            // counts as absent. A non-numeric web_ui_port makes Integer.valueOf throw, and the
            // catch then logs a warning and leaves the port out.
            if(webUiAddress.isPresent() && StringUtils.isNotBlank(addr = webUiAddress.get())) {
                webUiInfo.put("address", addr);
                // use the port reported by the db rather than bind port
                webUiPort = m_serverSettingDAO.get("web_ui_port").map(Integer::valueOf).orElse(0);
            }
            // otherwise use the default port from the bind controls
            webUiInfo.put("port", webUiPort != 0 ? webUiPort : getServerPort(PortPurpose.SECURE_WEBAPI));

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception reading from server settings.", e);
        }

        // Added outside the try, so the protocol is present even when reading settings fails.
        webUiInfo.put("protocol", "https");
        return webUiInfo;
    }

    @Override
    public DevicePasswordService getDevicePasswordService() {
        return devicePasswordService;
    }

    @Override
    public void setDevicePasswordService(DevicePasswordService devicePasswordService) {
        this.devicePasswordService = devicePasswordService;
    }

    @Override
    public void setAlarmArmingService(AlarmArmingService alarmArmingService) {
        this.alarmArmingService = alarmArmingService;
    }

    @Override
    public AlarmArmingService getAlarmArmingService() {
        return alarmArmingService;
    }

    /**
     * Returns the port of the first endpoint of the given purpose in this node's server info, or
     * 9443 when none matches. m_cluster_server must already be set.
     */
    private int getServerPort(PortPurpose type)
    {
        return m_cluster_server.getServerInfo().getControlPorts().stream()
                .filter(port -> port.isType(type))
                .findFirst()
                .map(TviEndpoint::getPort)
                .orElse(9443);
    }

    /**
     * Creates a Controller with the given thread name
     */
    public Controller(String thread_name)
    {
        // Only names the thread. None of the collaborators, the object mapper, the metrics
        // samplers or the default object store set by the main constructor exist, so callers must
        // set whatever they use.
        super(thread_name);
    }

    /**
    * Release all resources allocated to this object.
    */
    @Override
    public void releaseResources() {
        // Stop the selector
        stop();

        // Each task is cancelled and its reference cleared, so a second call finds nothing left to
        // cancel.
        if (m_keep_alive_check != null) {
            m_keep_alive_check.cancel();
            m_keep_alive_check = null;
        }

        if (m_state_reporter != null) {
            // cancel(false) lets a logServerState run that is already in progress finish.
            m_state_reporter.cancel(false);
            m_state_reporter = null;
        }

        if (consistencyCheckExecutor != null) {
            // shutdownNow interrupts a running consistency check and discards any queued ones.
            consistencyCheckExecutor.shutdownNow();
        }

        // Pending close and node-disconnect retry timers are cancelled so they cannot fire after
        // shutdown.
        if (m_timer_tasks != null) {
            for (EventTimerTask etl : m_timer_tasks.values()) {
                etl.cancel();
            }
            m_timer_tasks.clear();
        }

        if (m_unwatched_task != null) {
            m_unwatched_task.cancel();
            m_unwatched_task = null;
        }

        // cleanup selector
        super.releaseResources();
    }

    /**
     * The overloads without a fail reason go straight to doSendHelloResponse, so success replies
     * are sent at once. The overloads that take failReason always go through the delay tracker.
     */
    private void sendHelloResponse(ControlSession cs) {
        sendHelloResponse(cs, Collections.emptyList());
    }

    public void sendHelloResponse(ControlSession cs, Runnable r) {
        sendHelloResponse(cs, Collections.singleton(r));
    }

    public void sendHelloResponse(ControlSession cs, Collection<Runnable> r) {
        doSendHelloResponse(cs, null, r);
    }

    public void sendHelloResponse(ControlSession cs, String failReason, Runnable r) {
        sendHelloResponse(cs, failReason, Collections.singleton(r));
    }

    /**
     * Failure replies are delayed through the tracker, keyed by remote host string or UNKNOWN when
     * the control id has no socket address. The follow-up runnables, such as a scheduled close,
     * run only once the delayed reply has been sent.
     */
    public void sendHelloResponse(ControlSession cs, String failReason, Collection<Runnable> r) {

        // Delay the response through the hello response tracker, keyed by remote host.
        InetSocketAddress address = (InetSocketAddress) cs.getControlID().getRemoteAddress();

        // The cast assumes the remote address is an InetSocketAddress. getHostString returns the
        // host as given, with no reverse name lookup.
        m_hello_response_tracker.delay(() -> doSendHelloResponse(cs, failReason, r), address != null ? address.getHostString() : "UNKNOWN");

    }

    /**
     * Sends the reply first and then runs each follow-up in order, so steps such as cs::init or a
     * delayed close never come before the hello response.
     */
    private void doSendHelloResponse(ControlSession cs, String failReason, Collection<Runnable> r) {

        cs.sendHelloResponse(failReason);

        if (r != null) {
            r.forEach(Runnable::run);
        }

    }

    public void setConnectorInterface(ConnectorInterface ci) {
        m_connector = ci;
    }

    public void setRouterInterface(RouterInterface router) {
        m_router = router;
    }

    public void setReceiverInterface(ReceiverInterface receiver) {
        m_receiver = receiver;
    }

    public void setSenderInterface(SenderInterface sender) {
        m_sender = sender;
    }

    /**
     * Optional: when it is null, sendMessageToCams answers unknown_error, and sendEventToCams,
     * registerForPush and sendRequestToCams send nothing.
     */
    public void setCamsInterface(CamsComms cams) {
        m_cams = cams;
    }

    public void setUserConfigurationManager(UserConfigurationManager userConfigurationManager) {
        m_user_configuration_manager = userConfigurationManager;
    }

    public void setMobileDeviceConfigurationManager(MobileDeviceConfigurationManager mobileDeviceConfigurationManager) {
        m_mobile_device_configuration_manager = mobileDeviceConfigurationManager;
    }

    /**
     * Set the EncoderEventsManager
     * @param eem
     */
    public void setEncoderEventsManager(EncoderEventsManager eem) {
        m_encoder_events_manager = eem;
    }

    /**
     * New ControlSession notification
     *
     * @param s
     *            Session
     */
    @Override
    public void newControlSession(Session s) throws ServerFullException {
        // Does not register the session. It validates it, configures licence, filters and back
        // references, and queues a NewControlSessionEvent; admission and the hello reply happen in
        // processNewControlSession.
        if (s == null) {
            m_sys_log.warn("Cannot add new ControlSession, session is null");
            return;
        }
        if ((s instanceof ControlSession) == false) {
            m_sys_log.warn("Cannot add new ControlSession, session is not an instanceof ControlSession: " + s);
            return;
        }

        m_sys_log.debug("Controller, new Control Session arrived: " + s.getID().getName());

        ControlSession cs = (ControlSession) s;

        /*
         * Set the licence on this session (encoders only)
         */
        if (cs.getRole() == 2) {
            // Only sessions with role value 2 get a licence assignment, looked up by session name;
            // other roles are given none here.
            cs.setLicence(m_licence_manager.getAssignmentByName(cs.getID().getName()));
        }
        // Filters receive both access providers, both lookups and the stream service. The
        // reconnect path applies them again on the new session object.
        cs.applyFilters(m_pmp, m_acp, m_control_lookup, m_stream_lookup, streamService);
        cs.setLicenceManager(m_licence_manager);
        cs.setLegacyLicenceChecker(m_legacyLicenceChecker);

        // Both back references are set before the event is queued, so the session can reach this
        // controller during processing.
        cs.setController(this);
        cs.setSessionController(this);

        addEvent(new NewControlSessionEvent((ControlSession) s));
    }


    /**
     * Process a ControlSession Notification
     *
     * @param e
     *            NewControlSessionEvent
     */
    public void processNewControlSession(NewControlSessionEvent e) throws SystemEventProcessException {
        // Unwraps the session queued by newControlSession.
        processNewControlSession((ControlSession) e.getSource());
    }

    /**
     * Process a ControlSession Notification
     *
     * A control session that already exists locally is reconnected, one whose name is in use by an
     * inactive local session replaces it, and one whose name is in use elsewhere is refused.
     *
     * @param cs
     *            a ControlSession
     */
    protected void processNewControlSession(ControlSession cs) throws SystemEventProcessException {

        /* cs will just be discarded if nothing is done here */
        cs.setDataCounter(m_data_counter);
        // The shared byte counter and metrics are attached before any branch, so even a refused
        // session counts its traffic.
        cs.setMetrics(m_metrics);

        // The same id number already registered on this node means the client is resuming, and
        // handleSessionReconnect moves the old session's state over.
        if (m_control_lookup.doesExistLocally(cs.getControlID().getIDNumber())) {
            handleSessionReconnect(cs);
        } else {
            Optional<com.fennoza.server.cluster.Session> existingSession;
            // Otherwise, a session with the same name blocks the newcomer only if the cluster
            // knows it and its node answers a ping. If the ping fails, the stale entry is ignored
            // and the new session is admitted.
            if ((existingSession = m_control_lookup.getSession(cs.getControlID().getName()))
                    .isPresent()
                    && m_cluster_server.pingNode(existingSession.get().server)) {
                Optional<ControlSession> controlSession = m_control_lookup
                        .getLocalControlSession(cs.getControlID().getName());

                // A local holder of the name that is no longer active, for example one
                // prepareForClosing has marked INACTIVE while it waits for the reconnect timeout,
                // is closed and replaced.
                if (controlSession.isPresent() && !controlSession.get().isActive()) {
                    handleSessionReplace(cs);
                } else {
                    m_sys_log.warn("A ControlSession has connected who's name is in use. "
                            + "Now closing ControlSession: " + cs.getControlID().getName());
                    // Send the name in use response, then close the session after 5000ms.
                    sendHelloResponse(cs, "name_in_use", () -> runOnThread(cs::closeSession, 5000));
                }
            } else {
                // A closed internal session is not registered. Returning here also skips
                // clearPendingSession below.
                if ((cs instanceof InternalControlSession) && ((InternalControlSession) cs).isClosed()) {
                    return;
                }

                // Allow this connection
                m_control_lookup.registerControlSession(cs);

                handleNewSession(cs);
            }
        }

        // Runs after reconnect, replace, refusal and admission alike, so the pending entry for
        // this name is released in each of these outcomes.
        m_control_lookup.clearPendingSession(cs.getControlID().getName());
    }

    /**
     * Registers the session's channels with this selector, sets its state, cancels any timer
     * stored under its name and sends the hello reply. Internal, remote and already authenticated
     * sessions start OK, others UNAUTHENTICATED. If channel registration fails, only a warning is
     * logged and no hello reply is sent.
     */
    private void handleNewSession(ControlSession cs) {
        try {
            m_sys_log.debug("New ControlSession '" + cs.getControlID().getName() + "' connecting...");

            // Setup the channels
            cs.registerChannels(this);

            // Ensure timer events go the Controller event queue
            cs.setTimerTaskListener(this);

            // Move to connected state, or authenticating if authentication is still required.
            if ((cs instanceof InternalControlSession) || (cs instanceof RemoteControlSession) || cs.getAuthCompleted()) {
                cs.setState(Session.OK_STATE);
            } else {
                cs.setState(Session.UNAUTHENTICATED_STATE);
            }

            String remote_address = "NULL";
            if (cs.getControlData() != null) {
                remote_address = cs.getControlData().remote_address;
            }
            m_sys_log.info("New ControlSession '" + cs.getControlID() + "' connected from: " + remote_address);

            // Cancel any outstanding Timer Task for this session
            if (m_timer_tasks.containsKey(cs.getControlID().getName())) {
                // A timer still stored under this name, such as a close scheduled by
                // prepareForClosing for an earlier session, is cancelled so it cannot fire once
                // the new session holds the name.
                EventTimerTask etl = m_timer_tasks.remove(cs.getControlID().getName());
                etl.cancel();
            }

            // A session without a hello counts as handshake version other than 2. For version 2,
            // cs::init runs right after the reply.
            boolean tvi50 = cs.getHello().map(h -> h.getHandshakeVersion() == 2).orElse(false);

            if (tvi50) {
                sendHelloResponse(cs, cs::init);
            } else {
                sendHelloResponse(cs);
            }
        } catch (RegisterChannelException rce) {
            m_sys_log.warn("Failed to register new ControlSession: '" + cs.getControlID().getName() + "'");
        }
    }

    /**
     * Takes over an earlier session pcs with the same id number. pcs is removed from the lookup,
     * and its principal, licence state, deferred publish, licence and auth flag are copied onto
     * cs, which is registered in its place. For encoders, follow-up steps are queued to run after
     * the hello reply, and each stream connection of pcs is failed, notified, repaired or dropped
     * by state. Any exception prepares pcs for closing and refuses cs with unknown_error.
     */
    private void handleSessionReconnect(ControlSession cs) {
        ControlSession pcs = m_control_lookup.removeLocalControlSession(cs.getControlID().getIDNumber())
                .orElse(null);

        if (pcs != null) {
            m_sys_log.debug("ControlSession session: " + pcs.getControlID() + " Reconnecting..");
            try {
                // Steps collected here run only after the hello reply is written.
                List<Runnable> thenRun = new LinkedList<>();

                // Setup the channels
                cs.registerChannels(this);

                // Ensure timer events go the Controller event queue
                cs.setTimerTaskListener(this);

                // Move the principal over for the reconnect
                cs.repairSession(pcs);
                // Copied state makes the state set below follow pcs: OK when pcs had a principal,
                // UNAUTHENTICATED otherwise. The filters are then reapplied with the copied
                // principal in place.
                cs.setPrincipal(pcs.getPrincipal());
                cs.setLicenceChecked(pcs.isLicenceChecked());
                cs.setDefferedPublish(pcs.getDefferedPublish());
                cs.setLicence(pcs.getLicence());
                cs.applyFilters(m_pmp, m_acp, m_control_lookup, m_stream_lookup, streamService);
                cs.setAuthCompleted(pcs.getAuthCompleted());
                // Registers cs under the id that pcs held; pcs was removed from the lookup above.
                m_control_lookup.registerControlSession(cs);
                // pcs is already validated, so set cs to appropriate state
                cs.setState(pcs.getPrincipal() == null ? Session.UNAUTHENTICATED_STATE : Session.OK_STATE);

                // Cancel any outstanding Timer Task for this session
                if (m_timer_tasks.containsKey(pcs.getControlID().getName())) {
                    // Cancels a close pending for pcs, for example one armed by prepareForClosing,
                    // so the resumed session is not torn down when it would have fired.
                    EventTimerTask etl = m_timer_tasks.remove(pcs.getControlID().getName());
                    etl.cancel();
                }

                // Component info cached on pcs is carried over, so it is requested again only when
                // neither session has it.
                if (pcs.getRole() == Control.ENCODER_ROLE) {
                    // Don't send another Component Info on reconnection of if another plugin has set CCI.
                    pcs.getCachedComponentInfo().ifPresent(cs::setCachedComponentInfo);
                    if (!cs.getCachedComponentInfo().isPresent()) {
                        // Send Component Info
                        thenRun.add(cs::sendComponentInfo);
                    }

                    // Setup Bookmark handler
                    thenRun.add(cs::setupBookmarkHandler);

                    // Request a notification when settings change
                    thenRun.add(cs::sendGetSettings);

                    // Queued after the reply, so a firmware update interrupted by the disconnect
                    // can resume on the new session.
                    thenRun.add(() -> checkForIncompleteFirmwareUpgrade(cs));


                    // A connected event goes out only if pcs had reached DISCONNECTED, and it is
                    // sent now, before the hello reply at the end of this block.
                    if (pcs.getState() == Session.DISCONNECTED_STATE) {
                        cs.sendConnectedEvent();
                    }

                    // Connections are looked up under the old control id of pcs, which has the
                    // same id number as cs.
                    Set<ConnectionID> ss = m_stream_states.getAllStreams(pcs.getControlID());
                    for (ConnectionID streamID : ss) {
                        StreamState ms = m_stream_states.getStreamState(streamID);

                        // OPENING or REPAIRING connections are failed through streamFailed, which
                        // retries. OPEN ones get a stream error notice to sender, receiver and
                        // router. ERROR ones are marked on cs and repaired. Any other state is
                        // dropped with no_clients. Viewers are told encoder_reconnected in the
                        // first three cases.
                        if ((ms.state == StreamState.OPENING) || (ms.state == StreamState.REPAIRING)) {
                            streamFailed(ms.session_token, null);
                            updateClientStatus(ms.cid.getStream(), "encoder_reconnected");
                        } else if (ms.state == StreamState.OPEN) {
                            notifyStreamError(ms.cid.getStream().getName(), pcs);
                            updateClientStatus(ms.cid.getStream(), "encoder_reconnected");
                        } else if (ms.state == StreamState.ERROR) {
                            cs.streamError(ms.cid.getStream());
                            repairStream(ms.cid.getStream(), cs);
                            updateClientStatus(ms.cid.getStream(), "encoder_reconnected");
                        } else {
                            m_sys_log.warn("Encoder: " + ms.cid.getClient() + " has reconnected but stream: " + ms.cid.getStream()
                                    + " is in unexpected state: " + StreamState.stateToString(ms.state));
                            dropStream(ms.cid, "no_clients");
                        }
                    }
                }

                // cs is a new control session
                pcs.removeChannels(this);

                // Copy over security fips capable value on reconnect.
                cs.getHello().ifPresent(h -> pcs.getHello().ifPresent(lh -> h.setFipsCapable(lh.getFipsCapable())));

                m_sys_log.info("ControlSession session: " + cs.getControlID() + " has successfully Reconnected.");
                // Sent without the delay tracker. The queued encoder steps run right after it, and
                // then the reconnected event is sent.
                sendHelloResponse(cs, thenRun);

                cs.sendReConnectedEvent();

            } catch (IllegalArgumentException | RegisterChannelException | SystemEventProcessException e) {
                // pcs, already out of the lookup, is prepared for closing so its close timer later
                // runs doCloseControl. cs gets unknown_error and is closed 5000 ms after that
                // reply.
                m_sys_log.warn("Caught exception during session reconnect.", e);
                prepareForClosing(pcs);
                sendHelloResponse(cs, "unknown_error", () -> runOnThread(cs::closeSession, 5000));
            }
        } else {
            // Reached when the lookup yields no session for the id. The newcomer is refused and
            // closed 5000 ms after the reply.
            m_sys_log.warn("Session reconnect, no previous session was available. dropping session");
            sendHelloResponse(cs, "unknown_error", () -> runOnThread(cs::closeSession, 5000));
        }

    }

    /**
     * Closes the existing local session with the same name before the newcomer is registered. Its
     * stored timer is cancelled, doCloseControl runs with no reason or move hint, and then its
     * transport is closed. If no local session is found, the newcomer is simply registered and
     * admitted.
     */
    private void handleSessionReplace(ControlSession cs) throws SystemEventProcessException
    {
        m_sys_log.info("ControlSession: '" + cs.getControlID().getName()+"' Replacing existing session with the same name.");

        Optional<ControlSession> oldControlSession = m_control_lookup
                .getLocalControlSession(cs.getControlID().getName());

        ControlSession os = oldControlSession.orElse(null);

        if (os != null) {
            // Cancel any outstanding Timer Task for this session
            if (m_timer_tasks.containsKey(os.getControlID().getName())) {
                EventTimerTask etl = m_timer_tasks.remove(os.getControlID().getName());
                etl.cancel();
            }
            // doCloseControl can throw SystemEventProcessException, which then propagates out of
            // processNewControlSession before the new session is registered.
            doCloseControl(os, null, null);
            os.closeSession();
        }

        m_control_lookup.registerControlSession(cs);
        handleNewSession(cs);
    }

    @Override
    public void newRemoteControlSession(RemoteControlSession s) {
        // Admits a session served by another node. It is registered as remote, given licence
        // objects and back references, and passed to handleNewSession, which puts remote sessions
        // straight into OK. Unlike newControlSession, this runs synchronously, queues no event and
        // applies no filters.
        if (s == null) {
            m_sys_log.warn("Cannot add new ControlSession, session is null");
            return;
        }

        m_sys_log.debug("Controller, new Control Session arrived: " + s.getID().getName());

        //Register the session with the Controller Object
        m_control_lookup.registerRemoteControlSession(s);
        s.setLicenceManager(m_licence_manager);
        s.setLegacyLicenceChecker(m_legacyLicenceChecker);

        s.setController(this);
        s.setSessionController(this);

        handleNewSession(s);
    }

    /**
     * Check for half open ControlSessions and stop sessions that are dead.
     *
     */
    public void processKeepAliveCheck(KeepAliveCheckEvent e) {
        // First closes, cluster-wide, every entry that claims this node but has no local session.
        // Then each local session other than remote and internal ones that is in OK state goes to
        // sendKeepAlive. A null event is ignored.
        if (e == null)
            return;

        // Check for dead session database entries on this node.
        m_control_lookup.getSessionsByNode(m_cluster_server.getUUID()).stream()
            .filter(s -> m_control_lookup.doesExistLocally(s.controlId) ? false : true)
                .forEach(s -> closeControlSessionInCluster(s.controlId));

        // Send a keep alive to all active controls if required.
        m_control_lookup.getLocalControlSessions().stream()
            .filter(s -> (s instanceof RemoteControlSession || s instanceof InternalControlSession || s.getState() != Session.OK_STATE) ? false : true)
            .forEach(this::sendKeepAlive);
    }

    /**
     * Decides whether to ping or close. An active session with no keep-alive request is left
     * alone. Otherwise, when nothing has been read for more than m_keep_alive_interval and either
     * nothing was sent for 5000 ms or a keep-alive was requested, one is sent. Failing that, read
     * silence of at least control_dead_timeout closes the session. Example, interval 120000: 130 s
     * silent with last send 6 s ago sends a keep-alive.
     */
    private void sendKeepAlive(ControlSession session) {
        if (session == null)
            return;

        if (session instanceof RemoteControlSession || session instanceof InternalControlSession)
            return;

        if (session.isActive() && !session.isKeepAliveRequested())
            return;

        // Read on every call. A missing or non-numeric property makes parseInt throw.
        int control_dead_timeout = Integer.parseInt(Configuration.getProperty("control_dead_timeout"));
        long control_last_active = System.currentTimeMillis() - session.getLastReadTime();
        long control_last_send = System.currentTimeMillis() - session.getLastSendTime();

        if ((control_last_active > m_keep_alive_interval)
                && (control_last_send >= 5000 || session.isKeepAliveRequested())) {
            m_sys_log.debug("Sending KeepAlive to ControlSession: {}", session.getControlID().getName());
            // The request flag is cleared before sending, so the next check treats the request as
            // answered.
            session.setKeepAliveRequested(false);
            try {
                session.sendKeepAlive();
            } catch (SendException se) {
                m_sys_log.warn("ControlSession '{}' caught exception sending KeepAlive, now closing",
                        session.getControlID().getName());
                prepareForClosing(session);
            }
        } else if (control_last_active >= control_dead_timeout) {
            m_sys_log.warn("ControlSession '{}' has been inactive for too long, now closing",
                    session.getControlID().getName());
            prepareForClosing(session);
        }
    }

    /**
     * Only queues the report; processReportStreamError does the work.
     */
    @Override
    public void reportStreamError(StreamID sid, ControlID cid) {
        addEvent(new ReportStreamErrorEvent(sid, cid));
    }

    /**
     * Stream Error reported by the controller
     * @param e ReportStreamErrorEvent
     */
    public void processReportStreamError(ReportStreamErrorEvent e) {
        // Moves a connection into ERROR and starts a repair, but only when the client session is
        // local, the connection is known and its state is OPENING, OPEN, REPAIRING or FAILED. A
        // stream unknown to the lookup is only logged. A connection already in ERROR is left as it
        // is. Viewers hear stream_disconnected only when the failing connection is the incoming
        // one.
        if (e.getStreamID() == null || e.getClientID() == null) {
            Slf4jLoggerManager.getSystemLogger().warn("Invalid ReportStreamErrorEvent received. Ignoring it.");
            return;
        }

        if (!m_stream_lookup.doesStreamExist(e.getStreamID())) {
            m_sys_log.warn("Received streamError with unrecognized stream: " + e.getStreamID());
        }
        if (!m_control_lookup.doesExistLocally(e.getClientID())) {
            m_sys_log.warn("Received streamError with unrecognized client: " + e.getClientID());
            return;
        }
        if (!m_stream_states.doesStreamExist(e.getStreamID(), e.getClientID())) {
            m_sys_log.warn("Received streamError with unrecognized stream: " + e.getStreamID() + " and client: "
                    + e.getClientID());
            return;
        }

        StreamState ms = m_stream_states.getStreamState(e.getStreamID(), e.getClientID());
        if (ms.state == StreamState.ERROR) {
            if (ms.connect_timeout != null) {
                ms.connect_timeout.getEvent();
            }
            m_sys_log.warn("Received streamError for stream: " + e.getStreamID() + " client: " + e.getClientID()
                    + " already in error state");
            return;
        }
        if ((ms.state != StreamState.OPENING) && (ms.state != StreamState.OPEN) && (ms.state != StreamState.REPAIRING)
                && (ms.state != StreamState.FAILED)) {
            m_sys_log.warn("Received streamError for stream: " + e.getStreamID() + " client: " + e.getClientID()
                    + " which is an unexpected state: " + StreamState.stateToString(ms.state));
            return;
        }

        m_control_lookup.getLocalControlSession(e.getClientID()).ifPresent(client_side -> {
            // Record the way the incoming stream terminated
            client_side.streamError(e.getStreamID());

            // The error is recorded before repairStream runs, because repairStream only proceeds
            // from FAILED or ERROR.
            m_stream_states.streamError(e.getStreamID(), e.getClientID());

            if (ms.cid.isIncoming()) {
                updateClientStatus(e.getStreamID(), "stream_disconnected");
            }

            repairStream(e.getStreamID(), client_side);
        });
    }

    @Override
    public void reportStreamInactive(StreamID sid, ControlID cid) {
        addEvent(new ReportStreamInactiveEvent(sid, cid));
    }

    /**
     * Stream Inactive reported by the receiver
     *
     * @param e
     *            ReportStreamInactiveEvent
     */
    public void processReportStreamInactive(ReportStreamInactiveEvent e) {
        // Handles only an OPEN connection whose client session is local and in OK or INACTIVE. The
        // session is flagged so the next keep-alive pass pings it despite recent activity. For an
        // OK session with no check pending, an InactiveControlSessionCheckEvent stamped with the
        // current time is scheduled video_active_timeout ms later. ms.inactive_timeout keeps a
        // second check from being scheduled meanwhile.
        if (e == null)
            return;

        StreamID sid = e.getStreamID();
        ControlID cid = e.getControlID();

        StreamState ms = m_stream_states.getStreamState(sid, cid);

        // Concurrency problem: Can receive inactive messages before or after stream closes
        if ((ms == null) || (ms.state != StreamState.OPEN)) {
            m_sys_log.warn("Reported Stream Inactive on stream in unexpected state: " + ms);
            return;
        }

        m_control_lookup.getLocalControlSession(cid)
            .ifPresent(client_side
                -> {
                    if (client_side.getState() != Session.OK_STATE && client_side.getState() != Session.INACTIVE_STATE) {
                        m_sys_log.warn("Reported Stream Inactive on session in unexpected state: " + client_side
                                + " stream: " + ms);
                        return;
                    }

                    client_side.setKeepAliveRequested(true);

                    if (client_side.getState() != Session.INACTIVE_STATE && ms.inactive_timeout == null) {
                        int video_active_timeout = Integer
                                .parseInt(Configuration.getProperty("video_active_timeout"));
                        ms.inactive_timeout = TimerTaskManagerFactory.instance().scheduleEvent(this,
                                new InactiveControlSessionCheckEvent(cid, sid, System.currentTimeMillis()),
                                video_active_timeout);
                    }
                }
            );
    }

    /**
     * Determines the state of streams that are failing, Either close the stream
     * because of an error on the client, or take the stream out of error state if
     * the client is found to be alive.
     *
     * @param e
     *            InactiveControlSessionCheckEvent
     */
    public void processInactiveControlSessionCheck(InactiveControlSessionCheckEvent e) {
        // Decides the fate of a stream reported inactive, using the scheduling time as start_time.
        // If the session is OK and the stream is still inactive, no read since start_time prepares
        // the whole session for closing, while a read since then only flags the stream with
        // notifyStreamError. The pending-check marker is then cleared so a later report can
        // schedule a new check.
        if (e == null)
            return;

        ControlID cid = e.getControlID();
        StreamID sid = e.getStreamID();
        long start_time = e.getStartTime();

        if (!m_stream_states.doesStreamExist(sid, cid)) {
            return;
        }

        m_control_lookup.getLocalControlSession(cid).filter(s -> (s.getState() == Session.OK_STATE) ? true : false).ifPresent(
                client_side -> {
                    long control_last_active = client_side.getLastReadTime();

                    // isStreamActive only reports activity for video connections, so data streams
                    // always count as inactive here.
                    boolean is_active = isStreamActive(sid,cid);

                    if ((control_last_active < start_time) && !is_active) {
                        m_sys_log.warn("ControlSession:" + cid + " is being closed because a video stream:" + sid
                                + " was found to be inactive");
                        prepareForClosing(client_side);
                    } else if ((control_last_active >= start_time) && !is_active) {
                        m_sys_log.warn("Notifying stream: " + sid + " of an error, the stream is inactive");
                        notifyStreamError(sid.getName(), client_side);
                    }
                });

        StreamState ms = m_stream_states.getStreamState(sid, cid);
        ms.inactive_timeout = null;
    }

    /**
     * Repair the incoming side of the stream specified by sid
     *
     * @param sid
     *            stream ID
     */
    private boolean repairStream(StreamID sid, ControlSession cs) {

        // Rebuilds one broken connection for the session. It needs the session in OK, a state
        // record in FAILED or ERROR, and a known session type. When the client is a viewer rather
        // than the owner, the owner side must be OPEN to supply data. Mux sessions get a
        // cluster-allocated EV_MUX token; others get one from the connector, which may return
        // null. The state moves to REPAIRING and a repair_stream_timeout timer is armed.
        if (cs.getState() != Session.OK_STATE) {
            m_sys_log.warn("Cannot repair stream: " + sid.toString() + " ControlSession is in the '"
                    + Session.stateToString(cs.getState()) + "' state");
            return false;
        }

        ControlID cid = cs.getControlID();

        // The ControlID may no longer be valid due to a reconnection of the the controlSession.
        StreamState ms = m_stream_states.getStreamState(sid, cid);
        if (ms == null) {
            m_sys_log.warn("Cannot repair stream: " + sid.getName() + " to client: " + cid.getName()
                    + " there is no record of it");
            return false;
        }

        if ((ms.state != StreamState.FAILED) && (ms.state != StreamState.ERROR)) {
            m_sys_log.warn("There is already a connection in the '" + StreamState.stateToString(ms.state)
                    + "' state for stream: " + sid.getName() + " to client: " + cid.getName());
            return false;
        }

        ControlID owner = sid.getOwner();

        if (!owner.equals(cid)) {
            // Can the owner of this repair supply the data required?
            StreamState owner_ms = m_stream_states.getStreamState(sid, owner);
            if (owner_ms.state != StreamState.OPEN) {
                m_sys_log.warn("The owner stream state is '" + StreamState.stateToString(owner_ms.state)
                        + "' for stream: " + sid.getName() + ". Refusing repair stream for client: " + cid.getName());
                return false;
            }
        }

        if (ms.session_type == Session.Type.NO_TYPE) {
            m_sys_log.warn("Unable to repair stream: " + sid + " on client: " + cid.getName() + " of unknown type"
                    + ms.session_type);
            return false;
        }

        // A protocol stored on the record wins; otherwise the session's preferred data or video
        // protocol is used, by session type.
        Protocol protocol = ms.session_protocol;
        if (protocol == null) {
            protocol = (ms.session_type == Session.Type.DATA_CHANNEL) ? cs.getPreferredDataProtocol()
                    : cs.getPreferredVideoProtocol();
        }

        SessionToken token;
        if (cs instanceof MuxControlSession) {
            // Only connection we need is the mux connection.
            int session_id = m_stream_states.allocateTokenInCluster();
            ConnectionID cidTmp = new ConnectionID(session_id, sid, cid);
            token = new SessionToken(cidTmp, ms.session_type, Protocol.EV_MUX);
            m_stream_states.repairingStream(token, sid, cid);

            cs.repairStream(token);

            // Setup timeout
            int repair_stream_timeout = Integer.parseInt(Configuration.getProperty("repair_stream_timeout"));
            // If it fires first, processConnectTimeout fails the stream through streamFailed,
            // which retries or drops once max_repair_stream_attempts is reached.
            ms.connect_timeout = TimerTaskManagerFactory.instance().scheduleEvent(this,
                    new ConnectTimeoutEvent(token.getIDNumber(), repair_stream_timeout), repair_stream_timeout);

            m_sys_log.info("Started repair process for mux stream: " + sid.toString() + " on client: "
                    + cid.getName());
        } else {
            // Let the connector allocation process deal with throttling of connection attempts
            token = m_connector.allowConnection(sid, ms.session_type, protocol, cid);
            if (token == null) {
                m_sys_log.warn("Cannot repair stream: " + sid.toString() + " SessionToken is null");
                return false;
            }

            m_stream_states.repairingStream(token, sid, cid);

            cs.repairStream(token);

            // Setup timeout
            int repair_stream_timeout = Integer.parseInt(Configuration.getProperty("repair_stream_timeout"));
            ms.connect_timeout = TimerTaskManagerFactory.instance().scheduleEvent(this,
                    new ConnectTimeoutEvent(token.getIDNumber(), repair_stream_timeout), repair_stream_timeout);

            m_sys_log.info("Started repair process for stream: " + sid.toString() + " on client: " + cid.getName());
        }

        return true;
    }

    /**
     * Process Message
     *
     * @param msg a Message
     * @return null if message was processed, reason as string if not processed.
     */
    @Override
    public String routeMessage(Message msg) {
        // Local entry points pass control id 0 as origin, while handleMessage passes the id of the
        // session the message came from.
        return m_routing_policy.routeMessage(msg, 0);
    }

    /**
     * Process Response
     *
     * @param resp Response
     * @return null if response was processed, reason as string if not processed.
     */
    @Override
    public String routeResponse(Response resp) {
        // Returns the policy's reason text when the response could not be routed, or null when it
        // was.
        return m_routing_policy.routeResponse(resp, 0);
    }

    /**
     * Process Event
     *
     * @param e EventWrapper
     * @return null if response was processed, reason as string if not processed.
     */
    @Override
    public String routeEvent(EventWrapper e) {
        return m_routing_policy.routeEvent(e, 0);
    }

    /**
     * queue Message received by cluster from the cluster threads
     * @param msg Message
     * @param control_id the id of the control session that this message came from
     */
    @Override
    public void receiveMessageFromCluster(Message msg, int control_id) {
        addEvent(new MessageFromClusterEvent(this, msg, control_id));
    }

    public void processMessageFromCluster(MessageFromClusterEvent e) {
        // handleMessage routes the message and, when routing fails, answers with an error
        // response.
        handleMessage(e.message, e.control_id);
    }

    /**
     * receive Response from the cluster
     * @param resp incoming response
     * @param control_id the session this message came from
     */
    @Override
    public void receiveResponseFromCluster(Response resp, int control_id) {
        addEvent(new ResponseFromClusterEvent(this, resp, control_id));
    }

    public void processResponseFromCluster(ResponseFromClusterEvent e) {
        handleResponse(e.response, e.control_id);
    }

    /**
     *receive an Event from the cluster
     * @param e EventWrapper
     * @param control_id the session this message came from
     */
    @Override
    public void receiveEventFromCluster(EventWrapper e, int control_id) {
        addEvent(new EventFromClusterEvent(this, e, control_id));
    }

    public void processEventFromCluster(EventFromClusterEvent e) {
        handleEvent(e.event, e.control_id);
    }

    /**
     * receive general status updates from the cluster
     * @param update_msg JSON
     */
    @Override
    public void receiveClusterStatusUpdate(String update_msg) {

        // Runs before queueing. While this node has no valid server licence, a message mentioning
        // license_update rewrites licence files at once with the first flag true;
        // processClusterStatusUpdate later writes them again with false.
        if (!NetworkServer.isSeverLicenceValid()) {
            try {
                // A plain substring test on the raw text, so any message containing license_update
                // qualifies.
                if (update_msg.contains("license_update")) {
                    m_licence_manager.getCounts().writeLicenceFiles(true, false);
                }
            } catch (Exception ex) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to check new license update.");
            }
        }

        addEvent(new ClusterStatusUpdateEvent(this, update_msg));
    }

    public void processClusterStatusUpdate(ClusterStatusUpdateEvent csue) {
        // Acts on the first matching key, checked in this order: session close, server join,
        // server leave, licence, cams reload, log rotation, syslog, audit log rotation, restore
        // mode, new cluster settings, fence. Join, leave and restore-mode messages this node sent
        // itself are ignored. sender_uuid is required, since getString throws JSONException
        // without it, and a JSON error aborts the message with an info log.
        if (m_cluster_server == null || m_cluster_server.getUUID() == null)
            return;
        try {
            JSONObject json = new JSONObject(csue.jsonUpdate);
            UUID sender_uuid = UUID.fromString(json.getString("sender_uuid"));
            if (json.has("session_update") && json.getString("session_update").equals("close")) {
                int session_id = json.getInt("session_id");
                String reason = json.optString("reason", "unknown");
                // Is this control session local or remote to us?
                if (m_control_lookup.doesExistLocally(session_id)) {
                    // If we are the node that is serving this session, close it.
                    ControlID cid;
                    if ((cid = m_control_lookup.getControlID(session_id)) != null) {
                        closeControlSession(cid, reason, null, 0);
                    }
                } else {
                    // If we aren't serving this session, just close the object representing it.
                    m_control_lookup.getRemoteSessionById(session_id)
                            .filter(s -> s.getParentNode().equals(sender_uuid))
                            .ifPresent(s -> closeControlSession(s.getControlID()));

                }
            } else if (json.has("server_join_update")) {
                if(sender_uuid.equals(m_cluster_server.getUUID())) {
                    return;
                }
                // Existing controls are told about the new node's control endpoints, followed by a
                // full reset list.
                String node_uuid = json.getString("node_uuid");
                // redistribute load to current controls using new server
                Optional<ServerInfo> server;
                if ((server = m_cluster_server.getServer(node_uuid)).isPresent()) {
                    broadcastServerJoin(server.get());
                } else {
                    m_sys_log.warn("Failed to load node server info '" + node_uuid + "'.");
                }
            } else if (json.has("server_leave_update")) {
                if(sender_uuid.equals(m_cluster_server.getUUID())) {
                    return;
                }
                // A leave update rebuilds the endpoint list from the node table rather than naming
                // the node that left.
                broadcastServerRemove();
            } else if (json.has("license_update")) {
                try {
                    m_licence_manager.getCounts().writeLicenceFiles(false, false);
                } catch (Exception ex) {
                    m_sys_log.info("Error writing new licence files to disk.", ex);
                }
            } else if (json.has("cams_update")) {
                m_cams.queueRequest("GET", "/rule/reload", null, null,
                        RBACPrincipal.SYSTEM.getName(), null);
            } else if (json.has("log_rotation_update")) {
                try {
                    Slf4jLoggerManager.setLogRotationConfig(AppDataManager.getInstance().getServerSettingsDB().getLogRotationConfig());
                } catch (Exception ex) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to update log rotation settings.", ex);
                }

            } else if (json.has("syslog_update")) {
                try {
                    Slf4jLoggerManager.setSyslogConfig(AppDataManager.getInstance().getServerSettingsDB().getSyslogConfig());
                } catch (Exception ex) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to update sylog settings.", ex);
                }
            } else if (json.has("audit_log_rotation_update")) {
                try {
                    Slf4jLoggerManager.setAuditLogRotationConfig(AppDataManager.getInstance().getServerSettingsDB().getAuditLogRotationConfig());
                } catch (Exception exception) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to update audit log rotation settings.", exception);
                }
            } else if (json.has("restore_mode")) {
                // A matching restore_mode key ends processing with no action, so later keys are
                // never examined for this message.
                if(sender_uuid.equals(m_cluster_server.getUUID())) {
                    return;
                }
            } else if (json.has("new_cluster_settings")) {
                    Map<String, String> requestBody = new HashMap<>();

                    // Only EVENTS_DB_DAYS_RECORD is forwarded, and getInt throws JSONException if
                    // it is present but not numeric. Without it, an empty body is still sent.
                    if (json.has("EVENTS_DB_DAYS_RECORD")) {
                        requestBody.put("EVENTS_DB_DAYS_RECORD", Integer.toString(json.getInt("EVENTS_DB_DAYS_RECORD")));
                    }
                    Entity<Object> entity = Entity.entity(requestBody, MediaType.APPLICATION_JSON_TYPE);
                    m_cams.queueRequest("PUT", "/settings", null, entity, RBACPrincipal.SYSTEM.getName(), null);
            } else if (json.has("fence") && m_cluster_server.getUUID().toString().equals(json.optString("to"))) {

                try {
                    // Applies only when the to field equals this node's UUID. A file named fence
                    // is created in the working directory before the server shuts down with status
                    // 0. If the file cannot be created, the node keeps running.
                    FileUtils.touch(new File("fence"));
                    Bootstrap.shutdown(0);
                } catch (IOException ex) {
                    m_sys_log.warn("Exception caught while trying to set fence flag.", ex);
                }
            }

        } catch (JSONException e) {
            m_sys_log.info("Exception caught while processing cluster message.", e);
        }
    }

    /**
     * Called by the cluster server when the connection to another node is lost.
     *
     * @param node_id UUID of disconnected node
     */
    @Override
    public void nodeDisconnected(UUID node_id) {
        addEvent(new NodeDisconnectedEvent(node_id));
    }

    public void processNodeDisconnected(NodeDisconnectedEvent e) {
        // If cleanup throws, the same event is rescheduled after 5000 ms and stored under
        // disconnect_ plus the node id, so releaseResources can cancel it. Retries continue until
        // cleanup succeeds.
        UUID node_id = (UUID) e.getSource();
        try {
            m_sys_log.info("Node " + node_id + " has disconnected, closing sessions");
            cleanupNodeSessionsAfterDisconnect(node_id);
        } catch (Exception ex) {
            m_sys_log.error("Unable to process node disconnect event", ex);
            EventTimerTask etl = TimerTaskManagerFactory.instance().scheduleEvent(this, e, 5000);
            m_timer_tasks.put("disconnect_" + node_id, etl);
        }
    }

    /**
     * Close all the sessions which belonged to a node when it has been determined to have been disconnected from the cluster.
     * @param node_id the uuid of the disconnected node
     */
    public void cleanupNodeSessionsAfterDisconnect(UUID node_id) {
        //Remove all controlSessions for this node.
        m_control_lookup.getRemoteSessionsByNode(node_id).forEach(rcs -> closeControlSession(rcs.getControlID()));

        List<com.fennoza.server.cluster.Session> remote_sessions = m_control_lookup.removeSessionsForNode(node_id);
        for (com.fennoza.server.cluster.Session s : remote_sessions) {
            Optional<RBACPrincipal> principal = m_pmp.getPrincipal(s.principalName);
            principal.ifPresent(p -> {
                // remove all the ev stream references
                m_stream_lookup.getAllStreams(s.controlId).forEach(
                        sid -> sendUnpublishToClients(s.controlId, p, sid));
            });

            //remove any event subscription interest
            m_encoder_events_manager.purgeClient(s.controlId);
        }
    }

    /*
     * Broadcast that a node has been added to the cluster.  (Or brought back online.)
     *
     * @param added the server that was added to the cluster.
     */
    public void broadcastServerJoin(ServerInfo added) {
        // Sends every session of roles 2 and 4 an ADD event listing only the joined node's control
        // endpoints as a JSON array, and then the RESET event with the full list from
        // broadcastServerUpdate.
        try {

            SystemEvent se = new SystemEvent();
            se.setType(SystemEvent.SystemEventType.SE_CLUSTER_UPDATE);

            List<TviEndpoint> control_endpoints = added.getControlPorts().stream()
                    .filter(TviEndpoint::isControl)
                    .collect(Collectors.toList());

            ObjectMapper m = new ObjectMapper();
            Map<String, String> params = new HashMap<>();
            params.put(SystemEvent.PARAMS_NODE_CHANGE, SystemEvent.NODE_CHANGE.ADD.name().toLowerCase());
            params.put(SystemEvent.PARAMS_SERVERS, m.writeValueAsString(control_endpoints));

            se.setParams(params);

            broadcastSystemEvent(se, Arrays.asList(2, 4));

            broadcastServerUpdate();
        } catch (JsonProcessingException e) {
            m_sys_log.warn("Error broadcasting a server node join event.", e);
        }
    }

    /*
     * Broadcast a new list of control servers to all clients and encoders. This allows for the actual
     * topology to be sent from this server to all connected controls.
     */
    public void broadcastServerUpdate() {
        // The params carry the lowercased change kind and a JSON object whose servers field holds
        // the full port list, unlike the ADD and REMOVE events, which carry a bare JSON array.
        try {
            SystemEvent se = new SystemEvent();
            se.setType(SystemEvent.SystemEventType.SE_CLUSTER_UPDATE);

            ObjectMapper m = new ObjectMapper();
            Map<String, String> params = new HashMap<>();
            params.put(SystemEvent.PARAMS_NODE_CHANGE, SystemEvent.NODE_CHANGE.RESET.name().toLowerCase());

            HashMap<String, Set<TviEndpoint>> servers = new HashMap<>();
            servers.put("servers", m_cluster_server.buildControlPortList());
            params.put(SystemEvent.PARAMS_SERVERS, m.writeValueAsString(servers));

            se.setParams(params);

            broadcastSystemEvent(se, Arrays.asList(2, 4));
        } catch (JsonProcessingException ex) {
            m_sys_log.warn("Error broadcasting a server info reset event.", ex);
        }
    }

    /**
     * Broadcast that a node has been removed from the cluster.
     *
     */
    public void broadcastServerRemove() {

        // Builds a REMOVE event from the control endpoints of every node in the node table, then
        // sends the RESET list too. A database or JSON error suppresses both broadcasts.
        SystemEvent se = new SystemEvent();
        se.setType(SystemEvent.SystemEventType.SE_CLUSTER_UPDATE);

        try {
            Set<ServerInfo> servers = m_cluster_node_dao.list();
            LinkedList<TviEndpoint> control_endpoints = new LinkedList<>();
            for (ServerInfo server : servers) {
                server.getControlPorts().stream()
                        .filter(TviEndpoint::isControl)
                        .forEach(control_endpoints::add);
            }

            Map<String, String> params = new HashMap<>();
            params.put(SystemEvent.PARAMS_NODE_CHANGE, SystemEvent.NODE_CHANGE.REMOVE.name().toLowerCase());

            params.put(SystemEvent.PARAMS_SERVERS, new ObjectMapper().writeValueAsString(control_endpoints));

            se.setParams(params);

            broadcastSystemEvent(se, Arrays.asList(2, 4));

            broadcastServerUpdate();
        } catch (JsonProcessingException | SQLException ex) {
            m_sys_log.info("Error broadcasting an offline node has been removed.", ex);
        }

    }

    /**
     * Handle incoming Message
     *
     * @param msg a Message
     */
    @Override
    public void handleMessage(Message msg, int control_id) {
        // Route the message to an encoder first
        String msg_error;
        // A non-null result is the routing error text. The message is parsed into its command so
        // that a Response carrying that error can be built and routed back with origin 0. If
        // parsing fails, the error is only logged and the sender gets nothing.
        if ((msg_error = m_routing_policy.routeMessage(msg, control_id)) != null) {
            // Send back an error message
            Response resp;
            try {
                msg.createCommand();

                resp = new Response(msg, msg_error);
                m_routing_policy.routeResponse(resp, 0);
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn(
                        "Failed to send error for message. To: " + msg.getTo() + "  From: " + msg.getFrom() + " Command: " + msg.getCommandName() + " Error: " + msg_error);
                Slf4jLoggerManager.getSystemLogger().warn("Parse exception creating message with error response.", e);
            }
        }
    }

    /**
     * Handle incoming Response
     *
     * @param resp Response
     */
    @Override
    public void handleResponse(Response resp, int control_id) {
        //routeResponse handles the cluster messages locally in the library
        m_routing_policy.routeResponse(resp, control_id);
    }

    /**
     * Handle incoming Event
     *
     * @param e EventWrapper
     */
    @Override
    public void handleEvent(EventWrapper e, int control_id) {
        //routeResponse handles the cluster messages locally in the library
        m_routing_policy.routeEvent(e, control_id);
    }

    /**
     * Called by the Router Object
     *
     * @param sid
     *            stream ID
     * @param s
     *            Protocol
     * @param cid
     *            Client ID
     * @return true if successful
     */
    @Override
    public boolean requestDataStream(StreamID sid, Protocol s, ControlID cid) throws StreamInUseException {
        // Connects a client to a data stream. First, it throws StreamInUseException if a local OK
        // client already has an outgoing connection on this stream or on another stream of the
        // same owner with the same shared_res. Next, it opens the encoder side, or drops it if it
        // is a FAILED leftover. Last, it opens the client side and pushes the collected status
        // strings to the client.
        if ((sid == null) || (s == null) || (cid == null)) {
            Slf4jLoggerManager.getSystemLogger()
                    .warn("Call to Controller::requestDataStream with null arguments. Rejecting it.");
            return (false);
        }

        LinkedList<String> status = new LinkedList<>();

        // Control and Facility exclusion zones
        // Encoders always have exclusive control
        List<StreamID> all_sids = m_stream_lookup.getAllStreams(sid.getOwner());

        // Example: streams A and B of one encoder both with equal shared_res values; a request for
        // A also checks B's viewers. A stream whose shared_res is null is never counted as shared.
        List<StreamID> shared_sids = all_sids.stream()
                .filter(s1 -> (!s1.equals(sid) && Objects.nonNull(s1.getParam("shared_res")) && Objects.equals(sid.getParam("shared_res"), s1.getParam("shared_res"))) ? true : false)
                .collect(Collectors.toList());

        Stream<StreamID> sidStream = Stream.concat(Stream.of(sid), shared_sids.stream());
        for (StreamID sid_to_check : (Iterable<StreamID>) sidStream::iterator) {
            Set<ConnectionID> streams = m_stream_states.getAllStreams(sid_to_check);

            for (ConnectionID other_cid : streams) {
                if (other_cid.isOutgoing()) {
                    // If there is a connected client with this video, then deny the client
                    if(m_control_lookup.getLocalControlSession(other_cid.getClient()).map(v -> v.getState() == Session.OK_STATE).orElse(Boolean.FALSE)) {
                        m_sys_log.warn("This data stream is already in use by: {}", other_cid.getClient());
                        throw new StreamInUseException(other_cid.getClient());
                    }
                }
            }
        }

        Optional<ControlSession> opt_s = m_control_lookup.getLocalControlSession(sid.getOwner());
        if (!opt_s.isPresent()) {
            m_sys_log.warn("Controller has FAILED TO find encoder control session for stream: {}", sid);
            return false;
        }
        ControlSession cs = opt_s.get();

        // If the encoder hasn't re-connected yet, then give a different message to the client
        switch (cs.getState()) {
            // This is the status the client is first told: encoder_disconnected,
            // encoder_connecting while the encoder is hung up, and otherwise stream_connected or
            // stream_connecting from the owner-side state.
            case Session.DISCONNECTED_STATE:
                status.add("encoder_disconnected");
                break;
            case Session.HUNG_UP_STATE:
                status.add("encoder_connecting");
                break;
            default:
                switch (m_stream_states.getState(sid, sid.getOwner())) {
                    case StreamState.OPEN:
                        status.add("stream_connected");
                        break;
                    default:
                        status.add("stream_connecting");
                        break;
                }
                break;
        }
        // Check if end-to-end stream needs to be opened on the encoder side
        if (!isStreamOpen(sid, sid.getOwner())) {
            // In mux mode, the protocol is always EV_MUX.
            Protocol p = s;
            if (cs instanceof MuxControlSession) {
                p = Protocol.EV_MUX;
            }
            if (!openStream(sid, Session.Type.DATA_CHANNEL, p, sid.getOwner())) {
                m_sys_log.warn("Controller has FAILED TO open encoder side of stream: {}", sid);
                return false;
            }
            m_sys_log.debug("Controller is opening encoder side of stream: {}", sid);
        } else { // isStreamOpen == true
            int state = m_stream_states.getState(sid, sid.getOwner());

            if (state != StreamState.OPEN) {
                m_sys_log.warn("Incoming data stream: {} is in '{}' state.", sid.getName(),
                        StreamState.stateToString(state));
            }

            if (state == StreamState.FAILED) {
                // This is a zombie incoming stream. Need to drop it.
                m_sys_log.warn("Dropping failed data stream {}", sid.getName());
                // Passing false skips the unwatched-stream sweep for this drop.
                dropStream(sid, sid.getOwner(), "unknown_error", false);
            }
        }

        // Open the client side stream
        if (openStream(sid, Session.Type.DATA_CHANNEL, s, cid)) {
            // Update client status
            if (status.size() > 0) {
                // Status goes only to a local client session, and only after its side was opened.
                m_control_lookup.getLocalControlSession(cid).ifPresent(client -> {
                    for (String msg : status) {
                        client.updateStreamStatus(sid, msg);
                    }
                });
            }
            return true;
        } else {
            m_sys_log.warn("Controller has FAILED TO open client side of stream: {} client: {}", sid, cid);
            return false;
        }
    }

    /**
     * Called by the Router Object
     *
     * @param sid
     *            stream ID
     * @param s
     *            Protocol
     * @param cid
     *            Client ID
     * @return true if successful
     */
    @Override
    public boolean requestVideoStream(StreamID sid, Protocol s, ControlID cid) throws WakeUpEncoderException {
        // Same flow as requestDataStream without the exclusivity check. An owner asking for its
        // own stream is refused. The encoder side opens as VIDEO_RECVR with the encoder's
        // preferred video protocol, and the client side as VIDEO_SENDER with the requested one. A
        // hung-up encoder falls into the stream-state check here rather than being reported as
        // encoder_connecting.
        if ((sid == null) || (s == null) || (cid == null)) {
            Slf4jLoggerManager.getSystemLogger().warn("Call to Controller::requestVideoStream with null arguments. Rejecting it.");
            return (false);
        }

        LinkedList<String> status = new LinkedList<>();

        // Control and Facility exclusion zones
        // Encoders always have exclusive control
        if (sid.getOwner().equals(cid)) {
            m_sys_log.warn("Controller cannot requestVideoStream because this is an incoming video stream: {} client: {}", sid, cid);
            return false;
        }

        Optional<ControlSession> opt_s = m_control_lookup.getLocalControlSession(sid.getOwner());
        if (!opt_s.isPresent()) {
            m_sys_log.warn("Controller has FAILED TO find encoder control session for video stream: {}", sid);
            return false;
        }
        ControlSession cs = opt_s.get();

        // If the encoder hasn't re-connected yet, then give a different message to the client
        switch (cs.getState()) {
            case Session.DISCONNECTED_STATE:

                status.add("encoder_disconnected");
                break;
            default:
                switch (m_stream_states.getState(sid, sid.getOwner())) {
                    case StreamState.OPEN:
                        status.add("stream_connected");
                        break;
                    default:
                        status.add("stream_connecting");
                        break;
                }
                break;
        }

        // Check if end-to-end stream needs to be opened on the encoder side
        if (!isStreamOpen(sid, sid.getOwner())) {
            if (!openStream(sid, Session.Type.VIDEO_RECVR, sid.getOwner())) {
                m_sys_log.warn("Controller has FAILED TO open encoder side of stream: {}", sid);
                return false;
            }
            m_sys_log.debug("Controller is opening encoder side of stream: {}", sid);
        } else { // isStreamOpen == true
            int state = m_stream_states.getState(sid, sid.getOwner());

            if (state != StreamState.OPEN) {
                m_sys_log.warn("Incoming stream: {} is in '{}' state.", sid.getName(),
                        StreamState.stateToString(state));
            }

            if (state == StreamState.FAILED) {
                // This is a zombie incoming stream. Need to drop it.
                m_sys_log.warn("Dropping failed video stream {}", sid.getName());
                dropStream(sid, sid.getOwner(), "unknown_error", false);
            }
        }

        // Open the client side stream
        if (openStream(sid, Session.Type.VIDEO_SENDER, s, cid)) {
            m_sys_log.debug("Controller is opening the client side of stream: {} client: {}", sid, cid);

            // Update client status
            if (status.size() > 0) {
                m_control_lookup.getLocalControlSession(cid).ifPresent(client -> {
                    for (String msg : status) {
                        client.updateStreamStatus(sid, msg);
                    }
                });
            }
            return true;
        } else {
            m_sys_log.warn("Controller has FAILED TO open client side of stream: {} client: {}", sid, cid);
            return false;
        }
    }

    /**
     * Open a stream from the encoder to the Controller
     *
     * Only used for encoder side of the stream
     *
     * If the stream is closed then open a connection
     *
     * @param sid
     *            EV StreamID
     * @param type
     *            session type
     * @param cid
     *            ControlID
     * @return true if successful
     */
    private boolean openStream(StreamID sid, Session.Type type, ControlID cid) {
        // Picks the local session's preferred data or video protocol, by type, and delegates.
        // Returns false when the session is not local.
        if ((sid == null) || (cid == null)) {
            Slf4jLoggerManager.getSystemLogger().warn("Controller::openStream called with null arguments. Rejecting it.");
            return (false);
        }

        // Call open stream with the session's preferred protocol
        Optional<Protocol> op = m_control_lookup.getLocalControlSession(cid).map(cs -> type == Session.Type.DATA_CHANNEL ? cs.getPreferredDataProtocol() : cs.getPreferredVideoProtocol());
        return op.map(p -> openStream(sid, type, p, cid)).orElse(false);
    }

    /**
     * Open a stream from the encoder to the Controller
     *
     * Only used for encoder side of the stream
     *
     * If the stream is closed then open a connection
     *
     * @param sid
     *            EV StreamID
     * @param type
     *            session type
     * @param p
     *            Protocol
     * @param cid
     *            ControlID
     * @return true if successful
     */
    private boolean openStream(StreamID sid, Session.Type type, Protocol p, ControlID cid) {
        // If the connection for this stream and client is in any state other than CLOSED or
        // FAILED, nothing happens and true is returned, so repeated calls while opening are
        // harmless. From CLOSED or FAILED, sessions in states other than OK, HUNG_UP and
        // DISCONNECTED are refused; hung-up and disconnected ones are still asked to open. A token
        // is then obtained, the state moves to OPENING, an open_stream_timeout timer is armed and
        // the session opens.
        if ((sid == null) || (p == null) || (cid == null)) {
            Slf4jLoggerManager.getSystemLogger().warn("Controller::openStream called with null arguments. Rejecting it.");
            return (false);
        }

        Optional<ControlSession> opt_s = m_control_lookup.getLocalControlSession(cid);
        if (!opt_s.isPresent()) {
            m_sys_log.warn("Attempt to open a stream for client that does not exist: {}", cid);
            return (false);
        }
        ControlSession s = opt_s.get();

        int state = m_stream_states.getState(sid, cid);
        if ((state == StreamState.CLOSED) || (state == StreamState.FAILED)) {

            // Prevent the server from attempting to do stuff with disconnected encoders
            if (s.getState() == Session.HUNG_UP_STATE) {
                m_sys_log.debug("Server attempting to open stream: {} which is hung up..", sid.getName());
            } else if (s.getState() == Session.DISCONNECTED_STATE) {
                m_sys_log.debug("Server attempting to open stream: {} which is disconnected..", sid.getName());
            } else if (s.getState() != Session.OK_STATE) {
                m_sys_log.warn("Failed opening stream: {} for client: {}. Client is in unexpected state: {}",
                        sid.getName(), cid.getName(), Session.stateToString(s.getState()));
                return false;
            }

            SessionToken token;

            // Multiplexed based stream?
            if (s instanceof MuxControlSession) {
                int session_id = m_stream_states.allocateTokenInCluster();
                ConnectionID cidTmp = new ConnectionID(session_id, sid, cid);
                token = new SessionToken(cidTmp, type, Protocol.EV_MUX);

                // Create the open stream timeout for the mux stream
                StreamState ms = m_stream_states.openingStream(token, sid, cid);
                if (ms != null) {
                    // Setup timeout
                    int open_stream_timeout = Integer.parseInt(Configuration.getProperty("open_stream_timeout"));
                    ms.connect_timeout = TimerTaskManagerFactory.instance().scheduleEvent(this,
                            new ConnectTimeoutEvent(token.getIDNumber(), open_stream_timeout), open_stream_timeout);

                    // Open stream on the mux session
                    s.openStream(token);
                } else {
                    m_sys_log.warn(
                            "Failed to register the SessionToken for Mux based stream: {} at client: {}. Open Failed.",
                            sid, cid);
                    return false;
                }
            } else {
                // Let the connector allocation process deal with throttling of connection attempts
                token = m_connector.allowConnection(sid, type, p, cid);
                // A null token means the connector declined, and false is returned with no log
                // here.
                if (token != null) {
                    // Create the open stream timeout
                    StreamState ms = m_stream_states.openingStream(token, sid, cid);
                    if (ms != null) {
                        // Setup timeout
                        int open_stream_timeout = Integer.parseInt(Configuration.getProperty("open_stream_timeout"));
                        ms.connect_timeout = TimerTaskManagerFactory.instance().scheduleEvent(this,
                                new ConnectTimeoutEvent(token.getIDNumber(), open_stream_timeout), open_stream_timeout);

                        // Open stream on the ControlSession
                        s.openStream(token);
                    } else {
                        m_sys_log.warn("Failed to register the SessionToken for stream: {} at client: {}. Open Failed.",
                                sid, cid);
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Called when a connect timeout has occured
     *
     * @param e
     *            ConnectTimeoutEvent
     */
    public void processConnectTimeout(ConnectTimeoutEvent e) {
        // Finds the connection by token id. A record that still holds a token is failed through
        // streamFailed with no error code, which retries or drops it. streamFailed ignores
        // connections no longer OPENING or REPAIRING, so a timer firing after a successful open
        // has no effect.
        StreamState ms;
        if ((ms = m_stream_states.getStreamState(e.getSessionID().intValue())) == null) {
            m_sys_log.warn(
                    "A pending connection has timed out but there is no record of it, session id = " + e.getSessionID());
            return;
        }

        if (ms.session_token != null) {
            m_sys_log.warn("A Pending connection in the '" + StreamState.stateToString(ms.state)
                    + "' state has timed out, token: " + ms.session_token + ", now failing the stream.");
            streamFailed(ms.session_token, null);
        } else {
            m_sys_log.warn("A Pending connection has timed out but we do not have a session token for it: " + ms.toString());
        }
    }

    /**
     * Called when a stream has been opened
     *
     * @param token a SessionToken
     */
    @Override
    public void streamOpened(@NotNull SessionToken token) {
        // Handle a newly opened stream
        int state = m_stream_states.getState(token);
        // Only OPENING or REPAIRING connections can complete; any other state is logged and
        // ignored.
        if ((state != StreamState.OPENING) && (state != StreamState.REPAIRING)) {
            m_sys_log.warn("Cannot complete opening stream for SessionToken: " + token.toString()
                    + ", connection is in an unexpected state '" + StreamState.stateToString(state) + "'");
            return;
        }

        m_sys_log.info("Stream Opened: " + token.toString() + " state: " + StreamState.stateToString(state));

        // Update the StreamState information
        StreamState ms = m_stream_states.streamOpened(token);

        // m_connector can be null
        if (m_connector != null && token.getProtocol() != Protocol.EV_MUX) {
            // Non-mux tokens are handed back to the connector as completed. Mux tokens, and any
            // token when no connector is set, are simply released.
            m_connector.connectionCompleted(token);
        } else {
            token.release();
        }

        StreamID sid = ms.cid.getStream();

        // Viewers hear about the encoder side coming up: stream_connected after a first open, and
        // stream_reconnected after a repair so they resubscribe. Client-side opens send no status.
        if (ms.isIncoming()) {
            switch (state) {
                case StreamState.OPENING:
                    // A stream has connected and viewers should be notified.
                    updateClientStatus(sid, "stream_connected");
                    break;
                case StreamState.REPAIRING:
                    // A stream has reconnected and viewers should attempt to re-subscribe.
                    updateClientStatus(sid, "stream_reconnected");
                    break;
            }
        }

        // Attempts are error_count plus one, so a connection that failed twice before succeeding
        // reports 3 attempts.
        m_sys_log.debug("Finished " + StreamState.stateToString(state) + " stream, took "
                + (ms.error_count + 1) + " attempts and " + (System.currentTimeMillis() - ms.start_time)
                + " millis to create connection.");
    }

    /**
     * Called when a stream has failed to be opened
     *
     * @param token a SessionToken
     */
    @Override
    public void streamFailed(SessionToken token, String error_code) {
        if(token == null) {
            m_sys_log.debug("Controller::streamFailed called with a null session token. Ignoring it.");
            return;
        }

        // Counts a failure and either retries or gives up. The limit is max_open_stream_attempts
        // for OPENING and max_repair_stream_attempts for REPAIRING. With a limit of 3, a record
        // whose error_count is 2 retries, while one at 3 is dropped with open_failed or
        // repair_failed. Before a retry, known error codes on the incoming side are mapped to cam_
        // statuses for viewers.
        int state = m_stream_states.getState(token);
        if ((state != StreamState.OPENING) && (state != StreamState.REPAIRING)) {
            m_sys_log.debug("Cannot fail opening stream for SessionToken: " + token.toString()
                    + ", connection is in an unexpected state '" + StreamState.stateToString(state) + "'");
            return;
        }

        // Update the StreamState information
        StreamState ms = m_stream_states.streamFailed(token);
        if (ms != null) {
            // Has the max open stream limit been reached?
            int error_limit = 0;
            if (state == StreamState.OPENING) {
                error_limit = Integer.parseInt(Configuration.getProperty("max_open_stream_attempts"));
            } else {
                error_limit = Integer.parseInt(Configuration.getProperty("max_repair_stream_attempts"));
            }

            if (ms.error_count >= error_limit) {
                String operation = (state == StreamState.OPENING) ? "open" : "repair";
                String reason = (state == StreamState.OPENING) ? "open_failed" : "repair_failed";

                m_sys_log.warn("Failed to " + operation + " stream " + ms.error_count
                        + " times, dropping stream permanently");

                dropStream(ms.cid.getStream(), ms.cid.getClient(), reason);
            } else {
                if ((error_code != null) && ms.isIncoming()) {
                    if (error_code.equals("bad_parameters")) {
                        updateClientStatus(ms.cid.getStream(), "cam_bad_params");
                    } else if (error_code.equals("camera_connect_failed")) {
                        updateClientStatus(ms.cid.getStream(), "cam_connect_failed");
                    } else if (error_code.equals("encoder_connect_failed")
                            || error_code.equals("open_failed")
                            || error_code.equals("could_not_connect_to_local_system")) {
                        updateClientStatus(ms.cid.getStream(), "cam_open_failed");
                    }
                }

                // Try again?
                if (state == StreamState.OPENING) {
                    // The reopen uses the protocol recorded on the failed record; openStream acts
                    // only from CLOSED or FAILED.
                    if (!openStream(ms.cid.getStream(), token.getType(), ms.session_protocol, ms.cid.getClient())) {
                        m_sys_log.warn("Reopening stream: " + ms.cid.getName()
                                + " could not be done: stream state = " + ms.getState());
                    }
                } else {
                    m_control_lookup.getLocalControlSession(ms.cid.getClient()).ifPresent(s -> {
                        if (!repairStream(ms.cid.getStream(), s)) {
                            m_sys_log.warn("Reopening stream: " + ms.cid.getName()
                                    + " could not be done: stream state = " + ms.getState());
                        }
                    });
                }
            }
        } else {
            m_sys_log.warn("A stream has failed to open for an unknown SessionToken: " + token);
        }

        // book keeping only
        if (m_connector != null) {
            // The connector is told of the cancellation on every path past the state check,
            // including when the token was unknown to the state manager.
            m_connector.cancelConnection(token);
        }
    }

    /**
     * Close a stream between the encoder and the client
     *
     * @param sid StreamID
     * @param cid ControlID
     * @return true if successful
     */
    public boolean dropStream(StreamID sid, ControlID cid, String reason) {
        // Resolves the connection record and drops it with the unwatched sweep enabled.
        if ((sid == null) || (cid == null))
            return (false);

        // Uses the singleton directly, which is the same object as m_stream_states after
        // initialise.
        StreamState ms = StreamStateManager.instance().getStreamState(sid, cid);
        if (ms == null)
            return (false);

        return dropStream(ms.cid, reason);
    }

    /**
     * Close a stream between the encoder and the client
     *
     * @param cid ConnectionID
     * @return true if successful
     */
    public boolean dropStream(ConnectionID cid, String reason) {
        if (cid == null) {
            return false;
        }

        return dropStream(cid, reason, true);
    }

    /**
     * Close a stream between the encoder and the client
     *
     * @param cid ConnectionID
     * @return true if successful
     */
    public boolean dropStream(ConnectionID cid, String reason, boolean initiate_drop_unwatched_task) {
        if (cid == null) {
            return false;
        }

        return dropStream(cid.getStream(), cid.getClient(), reason, initiate_drop_unwatched_task);
    }

    /**
     * Drop a stream from the system
     *
     * @param sid StreamID
     * @param cid ControlID
     * @param initiate_drop_unwatched_task boolean
     * @return true if successful
     */
    public boolean dropStream(StreamID sid, ControlID cid, String reason, boolean initiate_drop_unwatched_task) {

        // Tears one connection down in the client session, the receiver, sender and router, the
        // connector's tracking and finally the state manager. It requires the stream name to be
        // known and the client to exist on this node. Returns true once those two checks pass,
        // whether or not anything was open; a connection that is not open or is unknown is only
        // logged.
        if ((sid == null) || (cid == null))
            return (false);

        // If this was open, then inform the owner to stop the stream
        if (!m_stream_lookup.doesStreamExist(sid.getName())) {
            m_sys_log.warn("Cannot drop stream for unknown StreamID: {}", sid);
            return false;
        }
        if (!m_control_lookup.doesExistLocally(cid)) {
            m_sys_log.warn("Cannot drop stream for unknown ControlID: {}", cid);
            return false;
        }

        StreamState ms = m_stream_states.getStreamState(sid, cid);
        if (ms != null) {
            if (StreamState.isOpen(ms.state)) {
                // Close the session on the client
                m_control_lookup.getLocalControlSession(cid).ifPresent(cs -> cs.dropStream(sid, reason));

                // drop the ev stream in all management threads
                m_receiver.dropConnection(sid, cid);
                m_sender.dropConnection(sid, cid);
                m_router.dropConnection(sid, cid);

                // drop the connection in the keep alive thread
                if (ms.session_token != null) {
                    m_connector.cancelConnection(ms.session_token);
                }

                // Now notify the stream manager to close this connection
                m_stream_states.streamDropped(sid, cid);

                // Wait before searching for unwatched streams, may be lots of events to process
                if (initiate_drop_unwatched_task) {
	                // m_unwatched_task prevents stacking sweeps; processUnwatchedStreamCheck
	                // clears it when the sweep runs.
	                if (m_unwatched_task == null)
	                    m_unwatched_task = TimerTaskManagerFactory.instance().scheduleEvent(this, new UnwatchedStreamCheckEvent(this), 0);
                }
            } else {
                m_sys_log.warn("Cannot drop stream: {} - {} state: {}", sid, cid, StreamState.stateToString(ms.state));
            }
        } else {
            m_sys_log.warn("Cannot drop stream, unknown connection: {} - {}", sid, cid);
        }

        return true;
    }

    /**
     * Process Check for Unwatched Streams
     *
     */
    public void processUnwatchedStreamCheck(UnwatchedStreamCheckEvent e) {
        // Schedules delayed drops for idle streams, drops orphans at once, and then clears
        // m_unwatched_task so the next drop can schedule a new sweep.
        checkForUnusedStreams();
        checkForOrphanedStreams();
        m_unwatched_task = null;
    }

    /**
     * Remove orphaned streams from the StreamStateManager.
     */
    private void checkForOrphanedStreams() {
        // Each orphan is dropped with false, so these drops do not schedule another sweep.
        Set<ConnectionID> orphanedStreams = m_stream_states.getOrphanedStreams();

        for (ConnectionID cid : orphanedStreams) {
            m_sys_log.debug("Found orphaned stream: " + cid + " now dropping.");
            dropStream(cid, "orphaned", false);
        }
    }

    /**
     * Close idle video and data channel connections
     */
    private void checkForUnusedStreams() {
        // Timeouts are read on every run. Idle connections are split by stream type, anything
        // other than video counting as data, and each group gets one DropUnusedStreamsEvent after
        // its own timeout. The drop is decided when that timer fires, in processDropUnusedStreams.
        int v_timeout = Integer.parseInt(Configuration.getProperty("unused_video_drop_stream_timeout"));
        int d_timeout = Integer.parseInt(Configuration.getProperty("unused_data_drop_stream_timeout"));

        Set<ConnectionID> idleStreams = m_stream_states.getStreamsWithoutClients();
        if (idleStreams.isEmpty() == false) {
            HashSet<ConnectionID> video_streams = new HashSet<>();
            HashSet<ConnectionID> data_streams = new HashSet<>();

            for (ConnectionID si : idleStreams) {
                if (si.getStream().getType().equals("video"))
                    video_streams.add(si);
                else
                    data_streams.add(si);
            }

            if (video_streams.size() > 0) {
                if (m_sys_log.isInfoEnabled()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("\t");
                    for (Iterator<ConnectionID> it = video_streams.iterator(); it.hasNext();) {
                        ConnectionID cid = it.next();
                        sb.append(cid.getStream().getName());
                        if (it.hasNext())
                            sb.append(", ");
                    }

                    // Integer division truncates, so a timeout of 1500 ms is logged as 1 sec.
                    m_sys_log.info("Found video streams without clients will be closed in " + (v_timeout / 1000)
                            + " secs: " + sb.toString());
                }

                // Schedule an event to physically close these streams
                TimerTaskManagerFactory.instance().scheduleEvent(this, new DropUnusedStreamsEvent(video_streams),
                        v_timeout);
            }
            if (data_streams.size() > 0) {
                if (m_sys_log.isInfoEnabled()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("\t");
                    for (Iterator<ConnectionID> it = data_streams.iterator(); it.hasNext();) {
                        ConnectionID cid = it.next();
                        sb.append(cid.getStream().getName());
                        if (it.hasNext())
                            sb.append(", ");
                    }

                    m_sys_log.info("Found data streams without clients will be closed in " + (d_timeout / 1000)
                            + " secs:\n" + sb.toString());
                }

                // Schedule an event to physically close these streams
                TimerTaskManagerFactory.instance().scheduleEvent(this, new DropUnusedStreamsEvent(data_streams),
                        d_timeout);
            }
        }
    }

    /**
     * Check again if the previously idle streams are still idle.
     *
     * Only close the stream if another client has not joined the stream.
     *
     * @param e
     *            DropUnusedStreamsEvent.
     */
    public void processDropUnusedStreams(DropUnusedStreamsEvent e) {
        if (e == null)
            return;

        // The idle set is computed again now, so a stream that gained a client during the wait is
        // in the event but not in this set, and survives.
        Set<ConnectionID> idleStreams = m_stream_states.getStreamsWithoutClients();

        for (ConnectionID idle_cid : (Set<ConnectionID>) e.getUnusedStreams()) {

            if (idleStreams.contains(idle_cid)) {
                m_sys_log.info("Closing unused stream: " + idle_cid);

                // drop the encoder -> server stream
                dropStream(idle_cid, "no_clients", false);
            }
        }
    }

    /**
     * Close a stream between an encoder and the system specified by client
     *
     * @param stream String
     * @param incoming String
     * @param outgoing Collection of String type
     * @param dropper ControlID
     * @param reason string
     * @return true if the stream was dropped, false in case of an error
     */
    @Override
    public boolean dropStream(String stream, String incoming, Collection<String> outgoing, ControlID dropper, String reason) {
        // Cluster-wide drop by stream name. If the stream is not registered on this node, the
        // request is forwarded through the cluster server and true is returned without waiting.
        // Otherwise dropLocalStream does the work with the dropper's id number.
        m_sys_log.info("Dropping stream: {}, incoming = {}, outgoing = {}, dropper = {}", stream, incoming, outgoing, dropper);

        StreamID sid;
        if ((sid = m_stream_lookup.getStreamIDInCluster(stream)) == null) {
            return false;
        }

        if (!m_stream_lookup.doesStreamExist(sid)) {
            // This stream is on another node, forward the drop stream request to that node.
            m_cluster_server.sendDropStream(sid, incoming, outgoing, dropper, reason);
            return true;
        }

        return dropLocalStream(sid, incoming, outgoing, dropper.getIDNumber(), reason);
    }

    /**
     * Chooses connections by stream type. Video drops the named viewers, or every connection of
     * the stream when none are named. Data drops the named incoming and outgoing connections, and
     * all connections only when both are null. Names map to control ids, using the remote
     * session's id for clients elsewhere. A name without a state record returns false, and drops
     * already made stay. Example: an empty incoming string with an empty outgoing list drops
     * nothing.
     */
    private boolean dropLocalStream(StreamID sid, String incoming, Collection<String> outgoing, int dropper, String reason) {

        if (sid.getType().equals("video")) {
            if (outgoing != null && outgoing.size() > 0) {
                for (String client : outgoing) {
                    ControlID cid = m_control_lookup.getControlID(client);
                    if (cid != null && !m_control_lookup.doesExistLocally(cid)) {
                        cid = m_control_lookup.getRemoteSessionById(cid.getIDNumber())
                                .map(ControlSession::getControlID).orElse(null);
                    }
                    StreamState cs = StreamStateManager.instance().getStreamState(sid, cid);
                    if (cid == null || cs == null) {
                        // unexpected failure state
                        m_sys_log.warn("Cannot drop unknown client: " + client + " of stream: " + sid.getName());
                        return false;
                    }

                    // getDropReason reports orphaned when the viewer being dropped is the one that
                    // asked for the drop.
                    dropStream(cs.cid, getDropReason(cid.getIDNumber(), dropper, reason), false);
                }
            } else {
                // Without named viewers, drop all of the viewers.
                Set<ConnectionID> ids = m_stream_states.getAllStreams(sid);
                for (ConnectionID cid : ids) {
                    dropStream(cid, getDropReason(cid.getClient().getIDNumber(), dropper, reason), false);
                }
            }
        } else {
            // An empty incoming string is not null, so it neither selects a connection nor
            // triggers the drop-all case below.
            if (incoming != null && incoming.length() > 0) {
                ControlID cid = m_control_lookup.getControlID(incoming);
                if (cid != null && !m_control_lookup.doesExistLocally(cid)) {
                    cid = m_control_lookup.getRemoteSessionById(cid.getIDNumber())
                            .map(ControlSession::getControlID).orElse(null);
                }
                StreamState cs = StreamStateManager.instance().getStreamState(sid, cid);
                if (cid == null || cs == null) {
                    // unexpected failure state
                    return false;
                }
                dropStream(cs.cid, getDropReason(cid.getIDNumber(), dropper, reason), false);
            }
            if (outgoing != null && outgoing.size() > 0) {
                for (String client : outgoing) {
                    ControlID cid = m_control_lookup.getControlID(client);
                    if (cid != null && !m_control_lookup.doesExistLocally(cid)) {
                        cid = m_control_lookup.getRemoteSessionById(cid.getIDNumber())
                                .map(ControlSession::getControlID).orElse(null);
                    }

                    StreamState cs = StreamStateManager.instance().getStreamState(sid, cid);
                    if (cid == null || cs == null)
                        // unexpected failure state
                        return false;

                    dropStream(cs.cid, getDropReason(cid.getIDNumber(), dropper, reason), false);
                }
            }

            // A null incoming AND a null outgoing drops all connections of the stream.
            if (incoming == null && outgoing == null) {
                Set<ConnectionID> ids = m_stream_states.getAllStreams(sid);
                for (ConnectionID cid : ids) {
                    dropStream(cid, getDropReason(cid.getClient().getIDNumber(), dropper, reason), false);
                }
            }
        }
        // Wait before searching for unwatched streams, may be lots of events to process
        if (m_unwatched_task == null)
            m_unwatched_task = TimerTaskManagerFactory.instance().scheduleEvent(this, new UnwatchedStreamCheckEvent(this), 0);

        return true;
    }

    /**
     * When the dropper number equals the client number the stream is reported as orphaned.
     *
     * @param client the client number of the stream being dropped
     * @param dropper the dropper number if they are the same then we will return orphaned as a drop reason
     * @param reason the current reason for the drop
     * @return the string to use for the drop reason
     */
    private String getDropReason(int client, int dropper, String reason) {
        // Example: client 17 dropping itself yields orphaned; dropper 5 dropping client 17 keeps
        // the given reason.
        if (client == dropper) {
            return "orphaned";
        }
        return reason;
    }

    /**
     * Get control info for the encoder, client or null
     *
     * @param control
     *            String control name
     * @return ControlInfo List
     */
    @Override
    public List<ControlData> getControlInfo(String control) {
        // An empty or null role name matches every local session; otherwise Control.stringToRole
        // must equal the session's role. Returns an empty list when the lookup supplies no names.
        List<String> controlSessions;

        LinkedList<ControlData> controlInfo = new LinkedList<>();

        if ((controlSessions = m_control_lookup.getLocalSessionNames()) == null) {
            return controlInfo;
        }

        for (String name : controlSessions) {
            m_control_lookup.getLocalControlSession(name).filter(v -> {
                if (StringUtils.isEmpty(control) || Control.stringToRole(control) == v.getRole()) {
                    return true;
                } else {
                    return false;
                }
            }).ifPresent(v -> controlInfo.add(v.getControlData()));
        }

        return controlInfo;
    }

    /**
     * Get control info for the encoder, client or null
     *
     * @return ControlInfo List
     */
    public List<ControlSessionInfo> getControlSessionInfo() {
        // Sessions that vanish between listing names and looking them up are skipped. The version
        // is left unset when a session has no control id.
        List<String> controlSessions;
        LinkedList<ControlSessionInfo> controlInfo = new LinkedList<>();

        if ((controlSessions = m_control_lookup.getLocalSessionNames()) == null) {
            return controlInfo;
        }

        for (String name : controlSessions) {
            m_control_lookup.getLocalControlSession(name).ifPresent(v -> {
                ControlSessionInfo csi = new ControlSessionInfo();
                csi.setName(name);
                csi.setRole(Control.roleToString(v.getRole()));
                csi.setState(Session.stateToString(v.getState()));
                ControlID id = v.getControlID();
                if (id != null) {
                    csi.setVersion(id.getVersion());
                }
                controlInfo.add(csi);
            });
        }

        return controlInfo;
    }

    /**
     * Each local encoder-role session receives an adjustment naming itself and its own control id.
     */
    public void distributeBandwidthAdjusts() {
        List<String> keys;

        keys = m_control_lookup.getLocalSessionNames();
        for (String k : keys) {
            m_control_lookup.getLocalControlSession(k).ifPresent(v -> {
                if (v.getRole() == Control.ENCODER_ROLE) {
                    v.sendBandwidthAdjust(k, v.getControlID());
                }
            });
        }
    }

    /**
     * Process a Publish Message
     *
     * Register a VideoStream in the Stream Lookup
     *
     * @param p
     *            Publish message
     * @param cs
     *            ControlSession
     */
    @Override
    public StreamID publishStream(Publish p, ControlSession cs) {
        // Registers a new stream or confirms an existing one. A stream index of -200 means unset
        // and becomes 0. A new name is registered as video or data with the index and UUID the
        // stream service holds for the principal at that index, or 0 and null when there is none.
        // An existing name is accepted only from its owner and returned unchanged. Unknown types,
        // failed registration and StreamException give null.
        try {

            String streamName = p.getStreamName();
            String streamType = p.getStreamType();
            String purpose = p.getPurpose();
            int streamIndex = p.getStreamIndex();

            // If stream index was not set, get index 0
            if (streamIndex == -200) {
                streamIndex = 0;
            }

            if ((streamName == null) || (cs == null)) {
                return (null);
            }

            if (!m_stream_lookup.doesStreamExist(streamName)) {

                // Example: a principal with a stream at index 1 gives that stream's index and
                // UUID; no stream at that index gives index 0 and a null UUID.
                Optional<EVStream> streamForIndex = streamService.get(cs.getPrincipal().getUuid(), streamIndex);

                if (streamType.equals("video")) {
                    m_sys_log.info("Registering new video stream: \"" + streamName + "\"");
                    StreamID sid = m_stream_lookup.registerVideoStream(streamName,
                                                                       streamForIndex.map(EVStream::getIndex).orElse(0),
                                                                       streamForIndex.map(EVStream::getStreamId).orElse(null),
                                                                       cs.getControlID());
                    if (sid == null) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to register video stream: {}", streamName);
                        return null;
                    }
                    sid.putParam("max_latency", p.getMaxLatency());
                    sid.putParam("bandwidth_modifier", p.getBandwidthModifier());
                    sid.putParam("max_bw", p.getMaxBandwidth());
                    sid.putParam("min_bw", p.getMinBandwidth());
                    if (p.getLocation() != null) {
                        sid.putParam("location", p.getLocation());
                    }
                    if (p.getSharedResource() != null) {
                        sid.putParam("shared_res", p.getSharedResource());
                    }

                    cs.getControlID();

                    // The lookup is updated after all params are attached, with the owner's secure
                    // flag.
                    m_stream_lookup.updateStream(sid, cs.getControlID().getSecure());
                    Slf4jLoggerManager.getSystemLogger().info(String.format("Publish video stream |%s|\t|%s|\t|%s|\t|%s|", sid.getName(),
                                                                            sid.getPurpose(), sid.getType(), sid.getParams() != null ? sid.getParams() : "null"));

                    return (sid);
                } else if (streamType.equals("data")) { // "data"
                    m_sys_log.info("Registering new data stream: \"" + streamName + "\"");

                    StreamID sid = m_stream_lookup.registerDataStream(streamName,
                                                                        purpose,
                                                                        cs.getControlID(),
                                                                        streamForIndex.map(EVStream::getIndex).orElse(0),
                                                                        streamForIndex.map(EVStream::getStreamId).orElse(null));

                    if (purpose != null && purpose.equals("CameraControl") && p.getCameraControlData() != null) {
                        sid.putParam("camera_control_data", p.getCameraControlData());
                    }
                    if (p.getSharedResource() != null) {
                        sid.putParam("shared_res", p.getSharedResource());
                    }

                    cs.getControlID();

                    // A data stream whose name ends in update triggers a check for an interrupted
                    // firmware upgrade on the publishing encoder.
                    if (streamName.endsWith("update")) {
                        checkForIncompleteFirmwareUpgrade(cs);
                    }

                    Slf4jLoggerManager.getSystemLogger().info("Register data stream |{}|\t|{}|\t|{}|", sid.getName(), sid.getPurpose(), sid.getType());

                    m_stream_lookup.updateStream(sid, cs.getControlID().getSecure());
                    return (sid);
                } else {
                    m_sys_log.warn(
                            "Cannot advertise stream: '" + streamName + "' of unknown type: '" + streamType + "'");
                    return null;
                }

            } else {

                // Validate the duplicate stream ID
                StreamID sid = m_stream_lookup.getStreamID(streamName);

                // If this stream exists already it needs to belong to the same encoder as the caller
                if (!sid.getOwner().equals(cs.getControlID())) {
                    m_sys_log
                            .warn("Cannot advertise video stream: " + streamName + " belonging to "
                                    + cs.getControlID().toString()
                                    + ".  A stream with the same name already exists belonging to "
                                    + sid.getOwner().toString());
                    return null;
                } else {
                    return sid;
                }
            }
        } catch (StreamException se) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while publishing stream: ", se);
            return null;
        }
    }

    /**
     * Applies only to encoder-role sessions with a principal name. When resumeFirmwareUpdate
     * restarts a transfer, an SE_FIRMWARE_UPDATE_RECONNECTED event stamped now is handled under
     * the session's principal, which records and forwards it. A failure handling that event is
     * only logged.
     */
    private void checkForIncompleteFirmwareUpgrade(ControlSession controlSession) {
        if (controlSession != null
                && controlSession.getRole() == Control.ENCODER_ROLE
                && controlSession.getPrincipalName() != null
                && resumeFirmwareUpdate(controlSession, canApplyUpdateFunction)) {
            try {
                Slf4jLoggerManager.getSystemLogger().info("Firmware update resumed for encoder: {}", controlSession.getPrincipalName());
                SystemEvent systemEvent = new SystemEvent();
                systemEvent.setType(SystemEvent.SystemEventType.SE_FIRMWARE_UPDATE_RECONNECTED);
                systemEvent.setTime(System.currentTimeMillis());
                handleSystemEvent(systemEvent, controlSession.getPrincipal());
            } catch (SystemEventProcessException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to generate firmware update resumed event for encoder: {}", controlSession.getPrincipalName());
            }
        }
    }

    /**
     * Deferred through runOnThread with no delay. Nothing happens if the session is not local when
     * the task runs.
     */
    @Override
    public void restartFirmwareUpdate(String controlName) {
        runOnThread(() -> {
            Optional<ControlSession> op = getControlLookup().getLocalControlSession(controlName);
            op.ifPresent(controlSession -> {
                m_sys_log.warn("Restarting Firmware update for {}", controlName);
                controlSession.restartFirmwareUpdate();
            });
        });

    }

    /**
     * Process an Unpublish Message
     *
     * Delete a VideoStream in the StreamLookup
     *
     * @param streamName
     *            String stream name
     * @param cs
     *            ControlSession
     */
    @Override
    public boolean unpublishStream(String streamName, String streamType, ControlSession cs) {
        // Only the owner can unpublish. Every connection is dropped first through the cluster-wide
        // dropStream with null incoming and outgoing and reason orphaned, which selects all
        // connections for both stream types. Only then is the name removed from the lookup.
        if (m_stream_lookup.doesStreamExist(streamName)) {
            // If this stream belongs to the same encoder as the caller then delete it
            StreamID sid = m_stream_lookup.getStreamID(streamName);
            if (sid.getOwner().equals(cs.getControlID())) {

                // Close the stream connection before removing it.
                dropStream(streamName, null, null, cs.getControlID(), "orphaned");

                m_sys_log.info("Unpublishing stream: '" + streamName + "'");
                m_stream_lookup.removeStream(streamName);
                return true;
            } else {
                m_sys_log.warn("ControlSession: " + cs.getControlID().getName()
                        + " has attempted to unpublish a stream that it does not own: " + streamName);
                return false;
            }
        } else {
            m_sys_log.warn("Failed to unpublish unknown stream: '" + streamName + "'");
            return false;
        }
    }

    /**
     * Resume a firmware update for encoder
     * @param cs ControlSession
     */
    private boolean resumeFirmwareUpdate(ControlSession cs, Function<RBACPrincipal, Boolean> isFirmwareAllowedChecker) {

        // Resumes only when the tracker holds a state for this encoder that is not FINISHED,
        // FAILED or CANCELLED. The upload restarts from the last block requested, at the stored
        // rate, with progress DISCONNECTED. If it cannot start, the tracker entry is removed when
        // the session has a principal, and false is returned.
        FirmwareStateEvent state;

        if (((state = firmwareUpdateTracker.findStateForEncoder(cs.getPrincipalName())) != null)
                && !StringUtils.equals(state.getCurrentState(), FirmwareUpdateExecutor.UpdateProgress.FINISHED.name())
                && !StringUtils.equals(state.getCurrentState(), FirmwareUpdateExecutor.UpdateProgress.FAILED.name())
                && !StringUtils.equals(state.getCurrentState(), FirmwareUpdateExecutor.UpdateProgress.CANCELLED.name())
            ) {
            Slf4jLoggerManager.getSystemLogger().warn("FirmwareManager. Attempting to resume firmware update for encoder: {}", cs.getPrincipalName());
            if (updateFirmware(cs.getPrincipalName(), state.getFirmwareName(), state.getMaxUploadRate(), state.getLastBlockRequested(), "resume firmware upload", isFirmwareAllowedChecker, FirmwareUpdateExecutor.UpdateProgress.DISCONNECTED) != FirmwareStatus.OK) {
                Slf4jLoggerManager.getSystemLogger().warn("Could not resume firmware for encoder. " + cs.getPrincipalName());
                if (cs.getPrincipal() != null) {
                    firmwareUpdateTracker.remove(cs.getPrincipal());
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * UpdatePublish classes Allow an encoder to update a stream's configuration parameters after Publish
     *
     * @param up UpdatePublish
     * @param cs ControlSession
     * @return true if updated OK,
     */
    @Override
    public boolean updatePublishedStream(UpdatePublish up, ControlSession cs) {
        // Only the owner may update. Numeric fields equal to -200 mean not supplied and are left
        // as they are, as is a null location. Camera control data is merged into the recorded
        // object with assign, and only if one was stored at publish. Example: max_bw 800 with
        // everything else -200 or null changes only max_bw. The receiver then reapplies streaming
        // params.
        if ((up == null) || (cs == null))
            return (false);

        if (m_stream_lookup.doesStreamExist(up.getStreamName())) {
            // If this stream belongs to the same encoder as the caller then update it
            StreamID sid = m_stream_lookup.getStreamID(up.getStreamName());
            if (sid.getOwner().equals(cs.getControlID())) {
                // Update all the values supplied in up
                if (up.getBandwidthModifier() != -200) {
                    sid.putParam("bandwidth_modifier", up.getBandwidthModifier());
                }
                if (up.getMaxLatency() != -200) {
                    sid.putParam("max_latency", up.getMaxLatency());
                }
                if (up.getMaxBandwidth() != -200) {
                    sid.putParam("max_bw", up.getMaxBandwidth());
                }
                if (up.getMinBandwidth() != -200) {
                    sid.putParam("min_bw", up.getMinBandwidth());
                }
                if (up.getLocation() != null) {
                    sid.putParam("location", up.getLocation());
                }
                if (up.getCameraControlData() != null) {
                    CameraControlData ccd = (CameraControlData) sid.getParam("camera_control_data");
                    if (ccd != null) {
                        ccd.assign(up.getCameraControlData());
                    }
                }

                Slf4jLoggerManager.getSystemLogger().debug("Update published stream stream |{}|\t|{}|\t|{}|\t|{}|", sid.getName(), sid.getPurpose(), sid.getType(),
                                                           sid.getParams() != null ? sid.getParams() : "null");
                m_stream_lookup.updateStream(sid, sid.getOwner().getSecure());

                // Update any receiver connections in case video bw has been adjusted
                m_receiver.updateStreamingParams(sid);

                return true;
            } else {
                m_sys_log.warn("Can't update streaming parameters for stream: '" + up.getStreamName()
                        + "' which does not belong to session: '" + cs.getControlID().getName() + "'");
            }
        } else {
            m_sys_log.warn("Can't update streaming parameters for unknown stream: '" + up.getStreamName() + "'");
        }

        return false;
    }

    /**
     * Adds OP_WRITE to the channel's current interest set, keeping what was already there, so the
     * selector reports the channel writable and writeToChannel can drain queued output.
     */
    public void setWriteOps(SelectableChannel chan) {
        // Set writable IO
        int interest_ops = getInterestOps(chan);
        setInterestOps(chan, interest_ops | SelectionKey.OP_WRITE);
    }

    protected void acceptChannel(SelectionKey ssk) {
        // ControlSessions do not accept new connections via the selector
    }

    protected void connectChannel(SelectionKey csk) {
        // ControlSessions do not connect new channels via the selector
    }

    // Read data from channel (already established)
    protected void readFromChannel(SelectionKey sk) {
        // The key's attachment must be the ControlSession that registered the channel. A
        // ReadException while hung up only detaches the channels. Any other exception, including a
        // ReadException in another state, prepares the session for closing rather than closing it
        // at once.
        assert (sk != null);
        assert (sk.attachment() != null);

        ControlSession cs = (ControlSession) sk.attachment();

        try {
            try {
                cs.doRead(sk.channel());

            } catch (ReadException re) {
                // If we are hung up for reconnect, no problem
                if (cs.getState() == Session.HUNG_UP_STATE) {
                    cs.removeChannels(this);
                } else {
                    throw re;
                }
            }
        } catch (Exception e) {
            m_sys_log.warn("ControlSession " + cs.getControlID() + " has generated Exception.", e);
            prepareForClosing(cs);
        }
    }

    /**
     * Unknown id numbers are ignored; known ones go through the scheduled close with no delay.
     */
    @Override
    public void closeControlSession(int session_id, String reason, String move_hint) {
        ControlID cid;
        if ((cid = m_control_lookup.getControlID(session_id)) != null) {
            closeControlSession(cid, reason, move_hint, 0);
        }
    }

    /**
     * Sessions that are not local cannot move. With a principal, the policy value
     * switch_to_preferred_while_streaming decides: when it is false or missing, with false as the
     * default, the encoder may move only while it has no incoming connection. Without a principal
     * it may always move.
     */
    @Override
    public boolean canEncoderBeMoved(int session_id) {
        return m_control_lookup.getLocalControlSession(session_id).map(cs -> {
            // An encoder that is streaming may only be moved when the policy allows it
            if (cs.getPrincipal() != null
                    && !policyManager.getEffectivePolicyElement(PolicyType.PREFERRED_SERVERS_POLICY,
                            cs.getPrincipal(), "switch_to_preferred_while_streaming", Boolean.class, Boolean.FALSE)
                            .booleanValue()) {
                return !isEncoderInUse(session_id);
            }
            return true;
        }).orElse(false);
    }

    /**
     * In use means the session has at least one incoming connection recorded.
     */
    private boolean isEncoderInUse(int session_id) {
        ControlID cid;
        if ((cid = m_control_lookup.getControlID(session_id)) != null) {
            for (ConnectionID connection : m_stream_states.getAllStreams(cid)) {
                if (connection.isIncoming()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares only when the local session has cached component info whose firmware version
     * matches digits, then one or two digits, then one or two digits, such as 4.10.3. Every other
     * case returns false. Both strings are converted with firmwareVersionToNumber; the version
     * argument itself is not pattern-checked.
     */
    @Override
    public boolean isFirmwareVersionGreaterThanOrEqual(int session_id, String version) {
        ControlID cid;
        Optional<ControlSession> opt_s;
        Optional<ComponentInfo> componentInfo;
        String firmwareVersion;
        if ((cid = m_control_lookup.getControlID(session_id)) != null
                && (opt_s = m_control_lookup.getLocalControlSession(cid)).isPresent()
                && (componentInfo = opt_s.get().getCachedComponentInfo()).isPresent()
                && !StringUtils.isEmpty(firmwareVersion = componentInfo.get().getFirmwareVersion())
                && firmwareVersion.matches("\\d+\\.\\d{1,2}\\.\\d{1,2}")) {
            return EncoderCapabilitiesFactory.firmwareVersionToNumber(firmwareVersion)
                    >= EncoderCapabilitiesFactory.firmwareVersionToNumber(version);
        }
        return false;
    }

    @Override
    public void closeAnyControlSession(ControlID cid) {
        closeAnyControlSession(cid, "unknown");
    }

    /**
     * Local sessions are closed directly; any other id gets a cluster close request, sent only if
     * the cluster knows the session.
     */
    @Override
    public void closeAnyControlSession(ControlID cid, String reason) {
        if (m_control_lookup.doesExistLocally(cid)) {
            closeControlSession(cid, reason, null, 0);
        } else {
            closeControlSessionInCluster(cid, reason);
        }
    }

    @Override
    public void closeControlSession(ControlID cid, long delay) {
        closeControlSession(cid, "unknown", "", delay);
    }

    @Override
    public void closeControlSessionInCluster(int session_id) {
        closeControlSessionInCluster(session_id, "unknown");
    }

    /**
     * Sends nothing when the cluster lookup has no session for the id; processClusterStatusUpdate
     * on the receiving nodes acts on the request.
     */
    @Override
    public void closeControlSessionInCluster(int session_id, String reason) {
        m_control_lookup.getSession(session_id).ifPresent(s -> sendClusterCloseSession(session_id, reason));
    }

    @Override
    public void closeControlSessionInCluster(ControlID cid) {
        closeControlSessionInCluster(cid.getIDNumber());
    }

    @Override
    public void closeControlSessionInCluster(ControlID cid, String reason) {
        closeControlSessionInCluster(cid.getIDNumber(), reason);
    }

    private void sendClusterCloseSession(int session_id) {
        sendClusterCloseSession(session_id, "unknown");
    }

    /**
     * The message fields are the ones processClusterStatusUpdate reads for a close:
     * session_update, session_id and reason. Nothing is sent without a cluster server, and a JSON
     * error silently drops the update.
     */
    private void sendClusterCloseSession(int session_id, String reason) {
        if (m_cluster_server == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("session_update", "close");
            json.put("session_id", session_id);
            json.put("reason", reason);
            m_cluster_server.sendClusterStatusUpdate(json);
        } catch (JSONException e) {
            // ignored, the update is not sent
        }
    }

    /**
     * Marks the local session DISCONNECTED at once and schedules a CloseControlEvent after delay,
     * stored under the session name. A timer already stored under that name is replaced in the
     * map. Non-local ids are ignored.
     */
    @Override
    public void closeControlSession(ControlID cid, String reason, String move_hint, long delay) {
        if (m_control_lookup == null) {
            return;
        }
        m_control_lookup.getLocalControlSession(cid).ifPresent(cs -> {
            cs.setState(Session.DISCONNECTED_STATE);
            EventTimerTask etl = TimerTaskManagerFactory.instance().scheduleEvent(this,
                    new CloseControlEvent(cs, reason, move_hint), delay);
            m_timer_tasks.put(cid.getName(), etl);
        });
    }

    @Override
    public void closeAllControlSessions() {
        // Closes each local session through the single-argument closeControlSession; does nothing
        // before a control lookup is set.
        if (Objects.isNull(m_control_lookup)) {
            return;
        }
        for (ControlSession cs : m_control_lookup.getLocalControlSessions()) {
            closeControlSession(cs.getControlID());
        }
    }

    /**
     * Disconnect a ControlSession and schedule it to be dropped after the reconnect timeout.
     *
     * @param cs ControlSession
     */
    @Override
    public void prepareForClosing(ControlSession cs) {
        // Half-closes a session: its channels leave the selector and it becomes INACTIVE, so a
        // reconnect with the same id can still take it over. Each of its connections gets a stream
        // error, and viewers of its incoming streams are told encoder_disconnected. A final close
        // is scheduled after the session's close timeout, or control_reconnect_timeout when that
        // is zero or less, cancelling any earlier timer under the name.
        if (cs == null) {
            m_sys_log.warn("Cannot prepare null ControlSession for closing");
            return;
        }
        cs.prepareForClosing();
        cs.removeChannels(this);
        ControlID cid = cs.getControlID();
        cs.setState(Session.INACTIVE_STATE);

        for (ConnectionID connection : m_stream_states.getAllStreams(cid)) {
            notifyStreamError(connection.getStream().getName(), cs);
            if (connection.isIncoming()) {
                updateClientStatus(connection.getStream(), "encoder_disconnected");
            }
        }

        int close_timeout;
        if ((close_timeout = cid.getCloseTimeout()) <= 0) {
            close_timeout = Command.parseInt(Configuration.getProperty("control_reconnect_timeout"));
        }
        // Example: a timeout of 60000 logs Drop in 60 secs.
        m_sys_log.info("ControlSession " + cid + " Closed. Drop in " + (close_timeout / 1000) + " secs.");

        EventTimerTask etl = TimerTaskManagerFactory.instance().scheduleEvent(this,
                new CloseControlEvent(cs, "unknown", ""), close_timeout);

        // Cancel any outstanding Timer Task for this session
        if (m_timer_tasks.containsKey(cs.getControlID().getName())) {
            EventTimerTask old_etl = m_timer_tasks.remove(cs.getControlID().getName());
            old_etl.cancel();
        }
        m_timer_tasks.put(cs.getControlID().getName(), etl);
    }

    /**
     * Sends the status to each local session holding an outgoing connection of the stream, that
     * is, its viewers. The incoming side and viewers on other nodes get nothing.
     */
    private void updateClientStatus(StreamID sid, String status) {
        m_sys_log.info("Updating Viewer Status for stream: " + sid.getName() + " to State: " + status);

        Set<ConnectionID> connections;
        if ((connections = m_stream_states.getAllStreams(sid)) != null) {
            for (ConnectionID connection : connections) {
                if (connection != null && connection.isOutgoing()) {
                    m_control_lookup.getLocalControlSession(connection.getClient())
                            .ifPresent(cs -> cs.updateStreamStatus(sid, status));
                }
            }
        }
    }

    public void processCloseControl(CloseControlEvent e) throws SystemEventProcessException {
        if (e == null) {
            return;
        }
        doCloseControl((ControlSession) e.getSource(), e.reason, e.move_hint);
    }

    /**
     * Final close. A non-remote session unknown to the cluster lookup is only removed locally and
     * closed. Otherwise, non-remote sessions broadcast a cluster close, and authenticated ones
     * record last-seen data and send unpublish notices for encoders. Then every connection of the
     * session and of its streams is dropped, encoder streams leave the lookup, Goodbye is sent if
     * the session is local, and the session is deregistered and closed, after
     * TCP_FINAL_CLOSE_DELAY for TCP.
     */
    private void doCloseControl(ControlSession cs, String reason, String move_hint) throws SystemEventProcessException {
        ControlID cid = cs.getControlID();
        m_sys_log.info("Controller is now closing ControlSession '" + cs.getControlID() + "'");

        Optional<ControlSession> local_cs = m_control_lookup.getLocalControlSession(cid);

        if (!(cs instanceof RemoteControlSession)) {
            if (!m_control_lookup.getSession(cid).isPresent()) {
                m_sys_log.warn("Controller got a CloseControlEvent for an unknown ControlSession '"
                        + cs.getControlID() + "'");
                if (local_cs.isPresent()) {
                    m_control_lookup.removeLocalControlSession(cid.getIDNumber());
                }
                cs.setState(Session.DISCONNECTED_STATE);
                cs.closeSession();
                return;
            }
            // The close is announced to the cluster before local teardown begins.
            sendClusterCloseSession(cs.getID().getIDNumber());
        }

        Optional<String> principalName = local_cs.map(Session::getPrincipalName);
        // This block needs an authenticated local session with a principal name; an
        // unauthenticated session goes straight to dropping connections.
        if (cs.getState() != Session.UNAUTHENTICATED_STATE && principalName.isPresent()) {
            RBACPrincipal principal = local_cs.get().getPrincipal();
            if (cid.getRole().equals("encoder")) {
                if (principal != null && principal.getType() == PrincipalType.Encoder) {
                    EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
                    try {
                        encoderSettingsDAO.setLastSeenTime(principal.getUuid(), System.currentTimeMillis());
                    } catch (Exception e) {
                        m_sys_log.error("DB error, unable to set last seen time", e);
                    }

                    StreamID sid;
                    String location;
                    // The last location is saved only from a video stream named after the
                    // principal that carries a location param.
                    if ((sid = m_stream_lookup.getStreamID(principal.getName())) != null
                            && "video".equals(sid.getType())
                            && (location = (String) sid.getParam("location")) != null) {
                        try {
                            encoderSettingsDAO.setLastLocation(principal.getUuid(), location);
                        } catch (Exception e) {
                            m_sys_log.error("DB error, unable to set last location", e);
                        }
                    }
                    // The encoder's entry is removed from the cluster-wide component info cache.
                    m_cluster_server.getComponentInfoCache().remove(principal.getUuid());
                }

                // Every stream the encoder owned is announced as unpublished to clients allowed to
                // view it.
                List<StreamID> streams = StreamLookup.instance().getAllStreams(cid);
                StringBuilder sb = new StringBuilder();
                for (StreamID sid : streams) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    if (sid != null) {
                        sb.append(sid.getName());
                    } else {
                        sb.append("NULL");
                    }
                    sendUnpublishToClients(cid, principal, sid);
                }
            } else if (principal != null && principal.getType() == PrincipalType.User) {
                UserSettingsDAO userSettingsDB = AppDataManager.getInstance().getUserSettingsDB();
                try {
                    userSettingsDB.setLastSeenTime(principal.getUuid(), System.currentTimeMillis());
                } catch (Exception e) {
                    m_sys_log.error("DB error, unable to set user last seen", e);
                }
            }

            UUID webSessionID;
            // A session that obtained a web session through getJsonWebToken has it invalidated,
            // and its cached token removed by session name.
            if ((webSessionID = local_cs.get().getWebSessionID()) != null) {
                m_web_api_session_manager.invalidateSession(webSessionID);
                m_jwt_cache.remove(cid.getName());
            }
            cs.sendDisconnectEvent();
        }

        cs.setState(Session.DISCONNECTED_STATE);

        // Collect the connections of this session and of the streams it owns
        Set<ConnectionID> connections = new HashSet<>();
        // Both the session's own connections and every connection on streams it owns are
        // collected, so viewers of a closing encoder lose theirs too. The set removes duplicates.
        connections.addAll(m_stream_states.getAllStreams(cid));
        List<StreamID> owned_streams = m_stream_lookup.getAllStreams(cid);
        for (StreamID sid : owned_streams) {
            connections.addAll(m_stream_states.getAllStreams(sid));
        }
        for (ConnectionID connection : connections) {
            m_sys_log.info("Now dropping connection: " + connection + " because ControlSession: " + cid
                    + " has closed");
            // Passing false leaves the sweep to the single scheduling at the end of this method.
            dropStream(connection, "orphaned", false);
        }

        m_timer_tasks.remove(cs.getControlID().getName());
        m_sys_log.debug("Controller has closed ControlSession '" + cs.getControlID() + "'");

        if (cid.getRole() != null && cid.getRole().equals("encoder")) {
            m_stream_lookup.removeAllStreams(cid);
        }

        if (local_cs.isPresent()) {
            Goodbye goodbye = new Goodbye();
            goodbye.setReason(reason);
            goodbye.setMoveHint(move_hint);
            // The Goodbye carries the close reason and move hint and is addressed to the session's
            // own name.
            local_cs.get().sendMessage(new Message(goodbye, cs.getControlID().getName(), ""));
        }

        m_control_lookup.removeControlSession(cs);

        // TCP sessions are closed after a delay so the final packets can be written
        if ("TCP".equals(cs.getProtocol())) {
            // The delay lets the Goodbye and other final packets be written before
            // processCloseControlFinal closes the socket.
            TimerTaskManagerFactory.instance().scheduleEvent(this, new CloseControlFinalEvent(cs), TCP_FINAL_CLOSE_DELAY);
        } else {
            cs.closeSession();
        }

        if (m_unwatched_task == null)
            m_unwatched_task = TimerTaskManagerFactory.instance().scheduleEvent(this, new UnwatchedStreamCheckEvent(this), 0);
    }

    public void processCloseControlFinal(CloseControlFinalEvent e) {
        if (e == null) {
            return;
        }
        ControlSession cs = (ControlSession) e.getSource();
        cs.closeSession();
    }

    /**
     * Builds one Unpublish and sends it as an event to each client subscribed to unpublish events
     * from any source, provided that client's principal has VIEW_STREAM on the publishing
     * principal. Video notices carry the encoder's last seen time. The publisher is the stream's
     * name from the stream service, or the owner's control name when that lookup yields nothing.
     */
    private void sendUnpublishToClients(ControlID cid, RBACPrincipal principal, StreamID sid) {
        Set<String> interestedClients = m_encoder_events_manager.getInterestedClients("*", "unpublish");

        Unpublish unpublish = new Unpublish();
        unpublish.setStreamName(sid.getName());
        unpublish.setStreamType(sid.getType());

        EncoderSettingsDAO encoderSettingsDAO;
        if (unpublish.getStreamType().equals("video")
                && (encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO()) != null) {
            try {
                unpublish.setLastConnectDisconnect(encoderSettingsDAO.getLastSeenTime(principal.getUuid()));
            } catch (Exception e) {
                m_sys_log.error("DB error, unable to set last connect disconnect", e);
            }
        }

        String name = sid.getOwner().getName();
        try {
            name = streamService.get(sid.getStreamUUID()).map(EVStream::getName).orElse(name);
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while sending unpublish to clients: ", e);
        }
        final String publisher = name;

        // Only clients allowed to view the stream are told it has gone
        interestedClients.stream()
                .filter(client -> principalNameForSessionName(client).flatMap(m_pmp::getPrincipal)
                        .map(p -> m_acp.hasAllPermissions(p, principal, Permission.PermissionType.VIEW_STREAM))
                        .orElse(false))
                .map(client -> new EventWrapper(unpublish, client, publisher))
                .forEach(this::routeEvent);
    }

    // Write to channel (already established)
    protected void writeToChannel(SelectionKey sk) {
        // After each write, interest is reset to OP_READ, plus OP_WRITE only while output remains,
        // so the selector stops reporting writability once the queue is drained.
        assert (sk != null);
        assert (sk.attachment() != null);

        ControlSession cs = (ControlSession) sk.attachment();

        try {
            try {
                boolean finished = cs.doWrite(sk.channel());

                // If all data has been written, clear IO Write
                int interest_ops = SelectionKey.OP_READ;
                if (finished == false)
                    interest_ops |= SelectionKey.OP_WRITE;
                setInterestOps(sk.channel(), interest_ops);
            } catch (SendException se) {
                // If we are hung up for reconnect, no problem
                if (cs.getState() == Session.HUNG_UP_STATE) {
                    cs.removeChannels(this);
                } else {
                    throw se;
                }
            }
        } catch (Exception e) {
            m_sys_log.info("ControlSession " + cs.getControlID() + " has generated an Exception.", e);
            prepareForClosing(cs);
        }
    }

    /**
     * Determine if there is an open end-to-end stream
     *
     * @param sid
     *            StreamID
     * @param cid
     *            ClientID
     * @return true if there is an open stream
     */
    @Override
    public boolean isStreamOpen(StreamID sid, ControlID cid) {
        // Open means any state StreamState.isOpen accepts; unknown connections count as not open.
        if ((sid == null) || (cid == null)) {
            m_sys_log.warn("Controller::isStreamOpen called with a null stream ID or client ID.");
            return false;
        }

        if (m_stream_states.doesStreamExist(sid, cid)) {
            int state = m_stream_states.getState(sid, cid);
            return StreamState.isOpen(state);
        }

        return false;
    }

    /**
     * @param protocol the protocol name to test for
     * @return true if the protocol is supported, false otherwise
     */
    @Override
    public boolean isSupportedProtocol(Protocol protocol) {
        return m_connector != null && protocol != null && m_connector.isSupportedProtocol(protocol);
    }

    /**
     * Determine if there is an active stream
     *
     * @param sid
     *            StreamID
     * @param cid
     *            ControlID
     * @return true if there is an active stream
     */
    public boolean isStreamActive(StreamID sid, ControlID cid) {
        // Only video connections can be active. The receiver answers for the incoming side by
        // stream, and the sender for an outgoing side by connection. Data and unknown connections
        // always return false.
        if ((sid == null) || (cid == null)) {
            m_sys_log.warn("Controller::isStreamActive called with a null stream ID or client ID.");
            return false;
        }

        if (m_stream_states.doesStreamExist(sid, cid)) {
            StreamState ms = m_stream_states.getStreamState(sid, cid);
            if (sid.getType().equals("video")) {
                if (ms.isIncoming()) {
                    return m_receiver.isActive(sid);
                } else {
                    return m_sender.isActive(ms.cid);
                }
            }
        }

        return false;
    }

    /**
     * Notify any sessions involved in this end-to-end stream that it has failed
     *
     * @param streamName
     *            the video stream that has failed
     * @param cs
     *            ControlSession that reported this
     */
    @Override
    public void notifyStreamError(String streamName, ControlSession cs) {
        // A connection in FAILED is dropped instead of notified. Any other known state makes
        // sender, receiver and router, each when set, hear of the error on that connection.
        // Unknown streams or connections are only logged.
        ControlID cid = cs.getControlID();

        StreamID sid = m_stream_lookup.getStreamID(streamName);

        if (!m_stream_lookup.doesStreamExist(streamName)) {
            m_sys_log.warn("Received stream_error event for unknown stream: " + streamName);
            return;
        }
        if (!m_stream_states.doesStreamExist(sid, cid)) {
            m_sys_log.warn("Received stream_error event for unknown stream: " + streamName + " and client: "
                    + cs.getControlID().getName());
            return;
        }

        int state = m_stream_states.getState(sid, cid);

        m_sys_log.info("notifyStreamError stream: '" + streamName + "' client: '" + cs.getControlID().getName() + "' state: "
                + StreamState.stateToString(state));

        if (state == StreamState.FAILED) {
            // This is a failed stream - no notification - drop the stream from the client
            m_sys_log.warn("Dropping stream " + sid + " in failed state");
            dropStream(sid, cid, "unknown_error");
        } else {
            StreamState ms = m_stream_states.getStreamState(sid, cid);

            if (m_sender != null)
                m_sender.notifyStreamError(ms.cid);

            if (m_receiver != null)
                m_receiver.notifyStreamError(ms.cid);

            if (m_router != null)
                m_router.notifyStreamError(ms.cid);
        }
    }

    @Override
    public void updateSystemEvent(SystemEvent systemEvent, Set<String> interestedRoles) {
        forwardCommandAsEvent(systemEvent, interestedRoles, systemEvent.getSource());
    }

    /**
     * Create EventWrapper(s) for an event command and route them to the core.
     *
     * @param cmd the command to be wrapped as an event
     * @param recipient_roles the role of the intended recipients
     * @param publisher the EvsId of the originator of the event
     */
    @Override
    public void forwardCommandAsEvent(Command cmd, Set<String> recipient_roles, String publisher) {
        // One EventWrapper per recipient role, each routed separately; an empty role set sends
        // nothing.
        for (String r : recipient_roles) {
            EventWrapper e = new EventWrapper(new EventCommand(cmd), r, publisher);
            routeEvent(e);
        }
    }

    @Override
    public void forwardEvent(Event event, Set<String> recipient_roles, String publisher) {
        for (String r : recipient_roles) {
            EventWrapper e = new EventWrapper(event, r, publisher);
            routeEvent(e);
        }
    }

    /**
     * Report the state of the server at info level
     */
    private void logServerState() {
        // Builds the state text only when info logging is on, and logs it only when it differs
        // from the text logged last time.
        if (m_sys_log.isInfoEnabled()) {
            String s = stateToString();

            if (m_prev_state == null || m_prev_state.compareTo(s) != 0) {
                m_sys_log.info("Server State: {}", s);
                m_prev_state = s;
            }
        }
    }

    /**
     * queue a feedback message
     *
     * @param msg FeedbackMessageEvent
     */
    @Override
    public void sendFeedback(FeedbackMessageEvent msg) {
        addEvent(msg);
    }

    public void processFeedbackMessage(FeedbackMessageEvent e) {
        // Feedback goes to the owner of a stream target, or to a control target directly, as an
        // event with an empty publisher. Any other target type is logged and dropped.
        ControlID cid = null;

        if (e.getTarget() instanceof StreamID) {
            StreamID sid = (StreamID) e.getTarget();
            cid = sid.getOwner();
        } else if (e.getTarget() instanceof ControlID) {
            cid = (ControlID) e.getTarget();
        }

        if (cid != null) {
            routeEvent(new EventWrapper(e.getTVIEvent(), cid.getName(), ""));
        } else {
            m_sys_log.warn("Got a feedback message for a stream that doesn't exist: {}, {}", e.getTarget(),
                    e.getMessage());
            // Drop the message, the stream doesn't exist.
        }
    }

    @Override
    public List<VideoConnectionData> getVideoConnectionsInCluster(String direction) {
        // Direction filter: null or empty selects both sides, incoming or outgoing selects one,
        // and any other string selects neither and returns null. Example: outgoing gives incoming
        // false and outgoing true.
        boolean incoming = (direction != null && !direction.equals("") && !direction.equals("incoming")) ? false : true;
        boolean outgoing = (direction != null && !direction.equals("") && !direction.equals("outgoing")) ? false : true;

        if(!incoming && !outgoing) {
            return null;
        }

        List<StreamID> streams = m_stream_lookup.getAllStreamsInCluster("video");

        List<VideoConnectionData> vcds = new LinkedList<>();

        List<Entry<String, ConnectionID>> all_connections = m_stream_states.getAllStreamsInCluster();

        for (StreamID sid : streams) {
            VideoConnectionData vcd = null;

            if (incoming) {
                ConnectionData cd = m_receiver.getClusterConnectionData(sid);
                if (cd != null) {
                    vcd = new VideoConnectionData();
                    vcd.incoming = cd;
                }
            }

            if (outgoing) {
                // Connections are matched by key prefix, the stream id followed by two colons,
                // against the cluster-wide state listing.
                String key_prefix = sid + "::";
                Set<ConnectionID> cids = all_connections.stream()
                        .filter(e -> (e.getKey().startsWith(key_prefix)) ? true : false)
                        .map(Entry::getValue).collect(Collectors.toSet());
                for (ConnectionID cid : cids) {
                    if (cid.isOutgoing()) {
                        ConnectionData cd = m_sender.getClusterConnectionData(cid);
                        if (cd != null) {
                            if (vcd == null) {
                                vcd = new VideoConnectionData();
                            }
                            vcd.outgoing.add(cd);
                        }
                    }
                }
            }

            // Streams with neither incoming nor outgoing data are left out of the result.
            if (vcd != null) {
                vcd.name = sid.getName();
                vcds.add(vcd);
            }
        }
        return vcds;
    }

    @Override
    public List<DataConnectionData> getDataConnectionsInCluster() {
        // Uses the same key-prefix matching as the video listing, but all connection data comes
        // from the router. A stream is listed whenever it has any connection record, even if the
        // router returns no data for those connections.
        List<DataConnectionData> dcds = new LinkedList<>();
        List<StreamID> streams = m_stream_lookup.getAllStreamsInCluster("data");
        List<Entry<String, ConnectionID>> all_connections = m_stream_states.getAllStreamsInCluster();

        for (StreamID sid : streams) {
            String key_prefix = sid + "::";
            Set<ConnectionID> cids = all_connections.stream()
                    .filter(e -> (e.getKey().startsWith(key_prefix)) ? true : false)
                    .map(Entry::getValue).collect(Collectors.toSet());

            if (!cids.isEmpty()) {
                DataConnectionData dcd = new DataConnectionData();
                dcd.name = sid.getName();
                dcd.purpose = sid.getPurpose();
                dcd.stream = sid.getStreamUUID();
                for (ConnectionID cid : cids) {
                    ConnectionData cd = m_router.getClusterConnectionData(cid);
                    if (cd != null) {
                        dcd.connections.add(cd);
                    }
                }
                dcds.add(dcd);
            }
        }
        return dcds;
    }

    @Override
    public void laggersKicked(Set<ConnectionID> laggers) {
        addEvent(new LaggersKickedEvent(laggers));
    }

    /**
     * kickLaggers - Close laggers
     *
     * Try to deal with Laggers only find out when close has been performed
     *
     * @param e
     *            LaggersKickedEvent
     */
    public void processLaggersKicked(LaggersKickedEvent e) {
        if ((e == null) || (e.getLaggers() == null)) {
            m_sys_log.warn("Controller::processLaggersKicked called with null arguments.");
            return;
        }
        m_sys_log.info("Now Kicking " + e.getLaggers().size() + " Laggers...");

        // Each lagger is dropped with reason lagger; the first drop schedules the unwatched sweep
        // and later ones find it pending.
        Set<ConnectionID> laggers = e.getLaggers();
        for (ConnectionID cid : laggers) {
            if (cid != null) {
                m_sys_log.info("Kicking lagger for stream: " + cid.getStream().getName() + ", client: "
                        + cid.getClient().getName());
                dropStream(cid, "lagger");
            } else {
                m_sys_log.warn("Null SenderID in kick laggers.");
            }
        }
    }

    @Override
    public ServerSettings getSettings() {

        // Values are copied as strings straight from Configuration, so missing properties appear
        // as null. Only principal_name_minimum_length comes from the settings database.
        ServerSettings settings = new ServerSettings();

        settings.m_settings.put("server_name", Configuration.getProperty("server_name"));
        settings.m_settings.put("server_product_name", Configuration.getProperty("server_product_name"));
        settings.m_settings.put("server_product_version", Configuration.getProperty("server_product_version"));

        settings.m_settings.put("translation_buffer_size", Configuration.getProperty("translation_buffer_size"));
        settings.m_settings.put("packet_ttl", Configuration.getProperty("packet_ttl"));
        settings.m_settings.put("control_active_timeout", Configuration.getProperty("control_active_timeout"));
        settings.m_settings.put("video_active_timeout", Configuration.getProperty("video_active_timeout"));
        settings.m_settings.put("control_dead_timeout", Configuration.getProperty("control_dead_timeout"));
        settings.m_settings.put("control_reconnect_timeout", Configuration.getProperty("control_reconnect_timeout"));
        settings.m_settings.put("unused_video_drop_stream_timeout",
                Configuration.getProperty("unused_video_drop_stream_timeout"));
        settings.m_settings.put("unused_data_drop_stream_timeout",
                Configuration.getProperty("unused_data_drop_stream_timeout"));
        settings.m_settings.put("key_frame_request_delay", Configuration.getProperty("key_frame_request_delay"));
        settings.m_settings.put("max_open_stream_attempts", Configuration.getProperty("max_open_stream_attempts"));
        settings.m_settings.put("udp_open_failure_limit", Configuration.getProperty("udp_open_failure_limit"));
        settings.m_settings.put("max_repair_stream_attempts", Configuration.getProperty("max_repair_stream_attempts"));
        settings.m_settings.put("open_stream_timeout", Configuration.getProperty("open_stream_timeout"));
        settings.m_settings.put("repair_stream_timeout", Configuration.getProperty("repair_stream_timeout"));
        settings.m_settings.put("keep_alive_check_interval", Configuration.getProperty("keep_alive_check_interval"));

        settings.m_settings.put("authentication_module", Configuration.getProperty("authentication_module"));
        settings.m_settings.put("password_file", Configuration.getProperty("password_file"));
        settings.m_settings.put("policy_loader", Configuration.getProperty("policy_loader"));
        settings.m_settings.put("xml_policy_file", Configuration.getProperty("xml_policy_file"));

        settings.m_settings.put("principal_name_minimum_length", Integer.toString(AppDataManager.getInstance().getServerSettingsDB().getPrincipalNameMinimumLength()));

        return settings;
    }

    /**
     * Schedule Event
     *
     * @return EventTimerTask
     */
    @Override
    public EventTimerTask scheduleEvent(EventObject e, ControlSession cs, long delay) {
        // Wraps the event with its session, so processScheduledControlSession hands it back to
        // that session's processEvent when the timer fires. The returned task lets the caller
        // cancel it.
        m_sys_log.debug("scheduling event in " + delay + " millis");
        EventTimerTask etl = TimerTaskManagerFactory.instance().scheduleEvent(this,
                new ScheduledControlSessionEvent(cs, e), delay);

        if (etl == null) {
            m_sys_log.warn("Got a null EventTimerTask from scheduleEvent.");
        }

        return etl;
    }

    public void processScheduledControlSession(ScheduledControlSessionEvent e) {
        m_sys_log.debug("processScheduledControlSession event: " + e);
        if (e == null || e.getSession() == null || e.getEvent() == null) {
            return;
        } else {
            m_sys_log.debug("processing scheduled event");
            e.getSession().processEvent(e.getEvent());
        }
    }

    public void processRUDPTimeoutCheck(RUDPTimeoutCheckEvent e) {

        // Acts only for sessions in OK state. Timed-out packets from sequence e.getSeq() are
        // resent, and an EVP session then flushes its channel packets. An IOException detaches a
        // hung-up session or prepares any other one for closing.
        if (e.getParent() instanceof ControlSession) {
            ControlSession cs = (ControlSession) e.getParent();

            // Re-send any lost packets
            if (cs.getState() == Session.OK_STATE) {
                try {
                    boolean pkts_resent = e.getChannel().checkForTimedOutPackets(e.getSeq());

                    if (pkts_resent) {
                        // Set writable IO (so we send the packet)
                        if (cs instanceof EVPControlSession) {
                            ((EVPControlSession) cs).sendChannelPackets();
                        }
                    }
                } catch (IOException ioe) {
                    // If we are hung up for reconnect, no problem
                    if (cs.getState() == Session.HUNG_UP_STATE) {
                        cs.removeChannels(this);
                    } else {
                        m_sys_log.info("ControlSession " + cs.getControlID()
                                + " has generated IOException from RUDP channel, " + ioe.getMessage());
                        prepareForClosing(cs);
                    }
                }
            }
        }
    }

    /**
     * helper for id column formatting.
     *
     * @param strings column data
     * @return longest string length
     */
    private int getLongestStringLength(List<String> strings)
    {
        // Sizes the padded columns in stateToString; an empty list gives 0.
        int length = 0;
        for (String s : strings) {
            if (s.length() > length) {
                length = s.length();
            }
        }
        return length;
    }

    /**
     * Return the state of the controller as a string
     *
     * @return the state of the controller
     */
    @Override
    public String stateToString() {
        // One row per local session with control id, state and remote address, the first two
        // left-justified to their longest entry, which already ends in a space. Example: ids of 10
        // and 14 characters give a %-14s column. A null name list returns an empty string, and an
        // empty one gives a header with total 0.
        AtomicInteger count = new AtomicInteger(0);
        List<String> cids = new LinkedList<>();
        List<String> states = new LinkedList<>();
        List<String> addresses = new LinkedList<>();
        List<String> sessionNames;

        if ((sessionNames = m_control_lookup.getLocalSessionNames()) == null) {
            return "";
        }

        for (String k : sessionNames) {

            m_control_lookup.getLocalControlSession(k).ifPresent(v -> {
                ControlData cd = v.getControlData();
                ControlID cid = v.getControlID();
                cids.add(cid == null ? "NULL " : (cid.toString() + " "));
                states.add("STATE: " + "'" + Session.stateToString(v.getState()) + "' ");
                addresses.add("ADDR: " + "'" + ((cd == null || cd.remote_address == null) ? "NULL" : cd.remote_address) + "' ");
                count.incrementAndGet();
            });
        }

        // Construct our output
        StringBuffer sb = new StringBuffer();
        Formatter f = new Formatter();

        // format in columns
        int IDColSize = getLongestStringLength(cids);
        int stateColSize = getLongestStringLength(states);

        for (int i = 0; i < count.get(); i++) {

            f.format("    ");
            f.format("%-" + IDColSize + "s", cids.get(i));
            f.format("%-" + stateColSize + "s", states.get(i));
            f.format("%s", addresses.get(i));
            f.format("%n");
        }

        sb.append("\n");
        sb.append("  Total ControlSessions = " + count + "\n");
        sb.append(f.toString() + "\n");
        sb.append(m_stream_states.stateToString());

        return sb.toString();
    }

    /**
     * get the ControlSession given a controlID
     *
     * @param c ControlID
     * @return DeviceSession to associate with this connection
     */
    @Override
    public ControlSession getControlSession(ControlID c) {
        return m_control_lookup.getLocalControlSession(c).orElse(null);
    }

    /**
     * Event from a connection that there is new data to be read
     *
     * @param s Session
     */
    @Override
    public void dataReady(Session s) {
        if (s != null) {
            addEvent(new PendingReadsEvent(s));
        } else {
            // Ignore - can not do anything useful
        }
    }

    /**
     * Request to close
     *
     * @param s Session
     */
    @Override
    public void requestClose(Session s) {
        if (s != null) {
            addEvent(new PendingCloseEvent(s));
        } else {
            // Ignore - can not do anything useful
        }
    }

    /**
     * A close request becomes prepareForClosing, leaving the session open to a reconnect until its
     * timeout.
     */
    public void processPendingClose(PendingCloseEvent e) {
        if (e == null || e.getSession() == null) {
            return;
        }

        Session s = e.getSession();
        if (s instanceof ControlSession) {
            ControlSession cs = (ControlSession) s;
            prepareForClosing(cs);
        }
    }

    public void processPendingReads(PendingReadsEvent e) {
        if (e == null)
            return;

        // EVP sessions process buffered reads, while mux and internal sessions process incoming
        // data. Any failure prepares the session for closing. Other session types are ignored.
        if (e.getSession() instanceof EVPControlSession) {
            EVPControlSession cs = (EVPControlSession) e.getSession();

            try {
                cs.processPendingReads();
            } catch (ReadException re) {
                m_sys_log.info("ControlSession " + cs.getControlID() + " has generated ReadException, " + re);
                prepareForClosing(cs);
            }
        } else if (e.getSession() instanceof MuxControlSession) {
            MuxControlSession cs = (MuxControlSession) e.getSession();

            try {
                cs.processIncoming();
            } catch (IOException e1) {
                m_sys_log.warn("ControlSession " + cs.getControlID() + " has generated ReadException, " + e1);
                prepareForClosing(cs);
            }
        } else if (e.getSession() instanceof InternalControlSession) {
            InternalControlSession cs = (InternalControlSession) e.getSession();

            try {
                cs.processIncoming();
            } catch (IOException | SystemEventProcessException e1) {
                m_sys_log.warn("ControlSession " + cs.getControlID() + " has generated ReadException, " + e1);
                prepareForClosing(cs);
            }
        }
    }

    private void queueOpsMessage(Operations ops)
    {
        // Ids are per mailbox, the last id plus one, so an empty mailbox with last id -1 starts at
        // 0. Because ids start at 0 and rise by one, each message's id equals its index in the
        // list, which getOpsMessage relies on. notifyAll wakes callers waiting on this mailbox.
        long id = getLastOpsMessageId(ops.getName()) + 1;
        ops.setMessageID(id);
        LinkedList<Operations> ops_list = getOpsMsgList(ops.getName());
        synchronized (ops_list) {
            ops_list.add(ops);
            ops_list.notifyAll();
        }
    }

    /**
     * Send Operations message to client or clients
     *
     * @param ops Operations message to send
     */
    @Override
    public void sendOperationsMessage(Operations ops) {
        // Always queued in the mailbox named by ops.getName(). A single recipient containing op:
        // is sent directly to every local non-encoder session. A single recipient without op: or
        // team: is routed to that name and also back to the sender. Recipients containing team:,
        // empty arrays and lists with several names are only queued.
        queueOpsMessage(ops);
        String[] recipients = ops.getRecipients();
        if (recipients == null) {
            m_sys_log.warn("No recipients!");
        } else if (recipients.length == 1) {
            String name = recipients[0];
            // check for broadcast
            if (name.contains("op:")) {
                List<String> cids;
                if ((cids = m_control_lookup.getLocalSessionNames()) != null) {
                    for (String cid : cids) {
                        ControlID to_id = m_control_lookup.getControlID(cid);
                        if (!"encoder".equals(to_id.getRole())) {
                            ControlSession to_cs = getControlSession(to_id);
                            if (to_cs != null) {
                                Message m2 = new Message(ops, cid, ops.getSender());
                                to_cs.sendMessage(m2);
                            }
                        }
                    }
                }
            } else if (!name.contains("team:")) {
                Message m = new Message(ops, name, ops.getSender());
                routeMessage(m);

                // Queue message back to sender for persistence
                m = new Message(ops, ops.getSender(), ops.getSender());
                routeMessage(m);
            }
        }
    }

    private LinkedList<Operations> getOpsMsgList(String key)
    {
        // Creates the mailbox on first use under the m_ops_message lock, so concurrent callers
        // share one list per key.
        LinkedList<Operations> list;
        synchronized (m_ops_message) {
            list = m_ops_message.get(key);
            if (list == null) {
                list = new LinkedList<>();
                m_ops_message.put(key, list);
            }
        }
        return list;
    }

    /**
     * get Operations message
     *
     * @param key the mailbox to check
     * @param sequence_id sequence number of the message on the server side
     * @param timeout number of milliseconds to wait for the message
     * @return the Operations message, return with sequence_id == -1 on time out.
     */
    @Override
    public Operations getOpsMessage(String key, long sequence_id, long timeout) {

        // Waits once, at most timeout ms, when the requested id is not yet in the list, then
        // returns the message at that index or a placeholder with id -1. Example: 3 messages,
        // sequence 3, timeout 500 waits up to 500 ms and returns a fourth message if one arrives,
        // else the placeholder. An interrupt ends the wait early.
        LinkedList<Operations> list = getOpsMsgList(key);

        // wait for the message to arrive
        synchronized (list) {

            if ((sequence_id >= list.size()) && (timeout > 0L)) {
                try {
                    list.wait(timeout);
                } catch (InterruptedException ie) {
                    // NOP
                }
            }
        }

        // access message queue
        synchronized (list) {
            if ((sequence_id >= 0) && (sequence_id < list.size())) {
                return list.get((int) sequence_id);
            }
        }

        // no message
        Operations ops = new Operations();
        ops.setMessageID(-1);
        return ops;
    }

    /**
     * get Operations message
     *
     * @param key
     *            the mailbox to check
     * @param sequence_id
     *            sequence number of the message on the server side
     * @param number_of_messages
     *            number of messages to get
     * @param timeout
     *            number of milliseconds to wait for the message
     * @return the Operations messages found
     */
    @Override
    public LinkedList<Operations> getOpsMessageBlock(String key, long sequence_id, int number_of_messages,
            long timeout) {
        // Collects up to number_of_messages entries counting backwards from sequence_id and skips
        // indices outside the list. Example: sequence 5 and count 3 on a list of 5 messages
        // returns indices 4 and 3, since 5 is out of range.
        LinkedList<Operations> ops_list = new LinkedList<>();
        LinkedList<Operations> list = getOpsMsgList(key);

        // wait for the message to arrive
        synchronized (list) {

            if ((sequence_id >= list.size()) && (timeout > 0)) {
                try {
                    list.wait(timeout);
                } catch (InterruptedException ie) {
                    // NOP
                }
            }
        }

        // access message queue
        synchronized (list) {
            for (int i = 0; i < number_of_messages; i++) {
                long offset = sequence_id - i;
                if ((offset >= 0) && (offset < list.size())) {
                    ops_list.add(list.get((int) offset));
                }
            }
        }
        return ops_list;
    }

    /**
     * get Operations message
     *
     * @param key the mailbox to check
     * @return the Latest Operations message sequence_id
     */
    @Override
    public long getLastOpsMessageId(String key) {
        // Returns -1 for an empty mailbox, creating that mailbox as a side effect.
        long retval = -1;
        LinkedList<Operations> list = getOpsMsgList(key);

        synchronized (list) {
            // Find last message, return id
            if (list.size() > 0) {
                Operations o = list.getLast();
                retval = o.getMessageID();
            }
        }
        return retval;
    }

    /**
     * Send a Notification to the list of recipients
     *
     * @param recipients a list of ControlID's
     * @param n the notification to send
     */
    @Override
    public void sendNotification(List<ControlID> recipients, Notification n) {

        Iterator<ControlID> it;

        // Each recipient gets its own event, with this server's configured name as publisher.
        for (it = recipients.iterator(); it.hasNext();) {
            ControlID to_cid = it.next();
            EventWrapper ew = new EventWrapper(n, to_cid.getName(), Configuration.getProperty("server_name"));
            routeEvent(ew);
        }
    }

    /**
     * @param controlSession the controlSession from which the request originated
     * @param command the rest api command to be forwarded to CAMs
     */
    @Override
    public void sendMessageToCams(ControlSession controlSession, RestApiCommand command) {
        // When m_cams is null, the command is answered at once with unknown_error; otherwise it is
        // queued with the session name and principal name.
        if (m_cams == null) {
            Response response = new Response(command, "unknown_error");
            controlSession.sendResponse(response);
        } else {
            m_cams.queueCommand(controlSession.getID().getName(), command, controlSession.getPrincipalName());
        }
    }

    @Override
    public void sendEventToCams(SystemEvent event, long eventId, String encoderName) {
        // A new mapper with only the JSON.org module serialises the event into a POST /systemevent
        // command. When m_cams is null the JSON is still built, but nothing is sent.
        try {
            ObjectMapper om = new ObjectMapper().registerModule(new JsonOrgModule());

            RestApiCommand command = new RestApiCommand("/systemevent", "POST", om.writeValueAsString(event), "cams");

            if (m_cams != null) {
                m_cams.queueEvent("", command, eventId, encoderName);
            }
        } catch (JsonProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send SystemEvent to CAMS.", e);
        }
    }

    @Override
    public void registerForPush(final String pushServerEndpoint, final String nickname, final String deviceId, final String regId, final RBACPrincipal principal) {
        final MobileDeviceConfigurationManager mobileDeviceManager = this.m_mobile_device_configuration_manager;
        // Does nothing unless push messaging is enabled in server settings and m_cams is set. The
        // device lookup runs on the calling thread. Updating or registering the device, and then
        // adding it to the user's push list, run asynchronously on the common fork-join pool, with
        // any failure only logged.
        if ( !AppDataManager.getInstance().getServerSettingsDB().getPushMessagingEnabled() || m_cams == null)
            return;

        // Without a deviceId, the key is a name-based UUID of regId, a colon and the endpoint in
        // UTF-8, so the same registration always maps to the same key.
        final String deviceIdentifier = StringUtils.isNotEmpty(deviceId)
                ? deviceId
                : UUID.nameUUIDFromBytes((regId + ":" + pushServerEndpoint).getBytes(Charset.forName("UTF-8"))).toString();

        final Optional<Document<MobileDeviceConfigurationManager.MobileDeviceConfiguration>> existingDevice = mobileDeviceManager.getDevice(deviceIdentifier, m_system_jwt);

        CompletableFuture.supplyAsync(() -> {
            /* MobileDevice exists already , just update it */
            if (existingDevice.isPresent()) {
                // An existing device keeps its key. Its stored endpoint is passed along so the
                // push link can move from the old endpoint to the new one.
                String existingEndpoint = existingDevice.get().getDocumentContent().endpoint;
                return mobileDeviceManager.updateDevice(principal, pushServerEndpoint, existingDevice.get(), m_system_jwt,
                        () -> m_cams.updatePush(existingEndpoint, pushServerEndpoint, regId));
            } else {
                /* Either new mobile device or user assignment is dropped */
                return m_cams.registerForPush(pushServerEndpoint, regId)
                        .map(registrationData -> mobileDeviceManager.newDevice(deviceIdentifier, principal, pushServerEndpoint, regId, registrationData, m_system_jwt));
            }
        }).thenAccept(newDevice -> {
            if (newDevice.isPresent()) {
                // Added successfully, update the user's document
                try {
                    // Load (or create) app data for this principal
                    Document userConfigurationDocument = m_user_configuration_manager.retrieveDocument(principal.uuid.toString(), m_system_jwt)
                            .orElseGet(() -> {
                                        // With no user document yet, one is created and read back.
                                        // If it still cannot be read, the RuntimeException reaches
                                        // the outer catch and is logged.
                                        m_user_configuration_manager.doRestCreateUserConfiguration(principal, m_system_jwt);
                                        return m_user_configuration_manager.retrieveDocument(principal.uuid.toString(), m_system_jwt)
                                                .orElseThrow(() -> new RuntimeException("Failed to create new user configuration."));
                                    }
                            );

                    UserConfiguration configuration = (UserConfiguration) userConfigurationDocument.getDocumentContent();
                    // The device is added only if no push entry already has this deviceId, so
                    // repeated registrations do not duplicate entries.
                    boolean not_assigned = true;
                    JSONArray pushArray = configuration.getPushData();
                    // See if the device is already assigned to the user
                    for (int idx = 0; idx < pushArray.length(); idx++) {
                        JSONObject devObj;
                        if ((devObj = pushArray.optJSONObject(idx)) != null) {
                            if(devObj.optString("deviceId").equals(deviceIdentifier)) {
                                not_assigned = false;
                                break;
                            }
                        }
                    }

                    if (not_assigned) {
                        try {
                            // doesn't exists, add it to the user defaults.
                            JSONObject pushEntry = new JSONObject();
                            pushEntry.put("deviceId", deviceIdentifier);
                            pushEntry.put("nickname", nickname);
                            // New entries are enabled for alarms and stamped with the registration
                            // time in milliseconds.
                            pushEntry.put("enabledForAlarms", true);
                            pushEntry.put("registered", System.currentTimeMillis());
                            pushArray.put(pushEntry);

                            // put it back into the object for persistence
                            configuration.setPushData(pushArray);
                            // Save the document
                            m_user_configuration_manager.saveDocument(userConfigurationDocument, m_system_jwt);
                        } catch (JSONException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to create user push data.", e);
                        }
                    }
                } catch (Exception e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to assign mobile device to user configuration.", e);
                }
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to register mobile device for push notifications.");
            }
        }).exceptionally((e) -> {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while registering mobile device for push notifications.", e);
            return null;
        });
    }

    /**
     * @param method The HTTP method to call
     * @param path The path to use in the request
     * @param queryParams Optional parameters to pass in the query
     * @param message Optional message body to attach to the request
     * @param principalName Name of the principal used to create the JWT
     * @param serviceName Name of the service making the request, used in logs
     */
    @Override
    public Future<javax.ws.rs.core.Response> sendRequestToCams(String method, String path, Multimap<String, Object> queryParams, Entity message, String principalName, String serviceName) {
        // Returns null rather than a future when m_cams is not set.
        return (m_cams != null) ? m_cams.queueRequest(method, path, queryParams, message, principalName, serviceName) : null;
    }

    /**
     * Allows core to notify the controller of the received alarm rules.
     *
     * This is sent in response to a sync alarm rules request made by the controller
     *
     * @param encoderName The name of the encoder that sent the rules.
     * @param rule The alarm rules
     */
    @Override
    public void notifyGetAlarmRules(String encoderName, GetAlarmRules rule) {
        // The check runs on the single consistency-check worker created in initialise, not on the
        // calling thread. When 500 checks are already queued, the request is dropped with a
        // warning.
        try {
            consistencyCheckExecutor.execute(() -> ruleConsistencyChecker.syncRulesIfRequired(encoderName, rule.getRules()));
        } catch (RejectedExecutionException rje) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to queue alarm rules consistency check for {}. The queue was full.", encoderName);
        }
    }

    @Override
    public UserConfigurationManager getUserConfigurationManager() {
        return m_user_configuration_manager;
    }

    @Override
    public Optional<String> principalNameForSessionName(String sessionName) {
        // Looks up the cluster session, so names on any node resolve. Empty if the name is unknown
        // or the session has no principal name.
        return m_control_lookup.getSession(sessionName).flatMap(s -> Optional.ofNullable(s.principalName));
    }

    public Optional<String> principalNameForSessionId(int sessionId) {
        return m_control_lookup.getSession(sessionId).flatMap(s -> Optional.ofNullable(s.principalName));
    }

    @Override
    public MobileDeviceConfigurationManager getMobileDeviceConfigurationManager() {
        return m_mobile_device_configuration_manager;
    }

    @Override
    public void broadcastSystemEvent(SystemEvent systemEvent, List<Integer> roles) {
        // Role numbers are mapped through Control.roleToString. The same event object is wrapped
        // once per local session of each role and addressed by session name; sessions on other
        // nodes are not included.
        for (Integer i : roles) {
            String role = Control.roleToString(i);
            if (m_control_lookup != null) {
                m_control_lookup.getLocalSessionsByRole(role).stream()
                    .forEach(s -> {
                        EventWrapper ew = new EventWrapper(systemEvent);
                        ew.setTo(s.sessionName);
                        routeEvent(ew);
                    });
            }
        }
    }

    @Override
    public RemoteControlSession getOrCreateRemoteControlSession(com.fennoza.server.cluster.Session s) {
        return m_control_lookup.getRemoteSessionById(s.sessionId)
                    .orElseGet(() -> {
                        RemoteControlSession cs = new RemoteControlSession(m_login_manager.get(), m_pmp, m_acp, this, s, policyManager, m_publicKeysDelegate);
                        newRemoteControlSession(cs);
                        return cs;
                    });
    }

    @Override
    public void runOnThread(Runnable run, long delay_ms) {
        // Schedules the runnable as an ExecRunnableEvent for this controller after delay_ms, so it
        // is handled as one of the controller's events rather than on the caller's thread.
        TimerTaskManagerFactory.instance().scheduleEvent(this, new ExecRunnableEvent(run), delay_ms);
    }

    @Override
    public ControlLookup getControlLookup() {
        return m_control_lookup;
    }

    @Override
    public EncoderEventsManager getEncoderEventsManager() {
        return m_encoder_events_manager;
    }

    /**
     * This method will return the JSON Web Token (JWT) for the control session specified.
     * @param controlID - the control ID to obtain the JWT cookie for.
     * @return - The web token cookie
     */
    @Override
    public String getJsonWebToken(ControlID controlID) {

        // For a local session, reuses its web session if it is still valid for the principal, or
        // opens one expiring 900 seconds from now. It then gets or creates a cached token keyed by
        // principal and control name, carrying the session id as a claim, and extends the web
        // session to the token's expiry. The session id is stored on the session and in the
        // lookup. A non-local id returns an empty string; the session needs a principal.
        final String cookie = m_control_lookup.getLocalControlSession(controlID).map(session -> {
            UUID principalUuid = session.getPrincipal().getUuid();
            UUID sessionId = session.getWebSessionID();

            // if there is a session id, check that it is still valid
            if (sessionId == null || !m_web_api_session_manager.isSessionValid(sessionId, principalUuid)) {
                // create a new session if the old one no longer valid.
                sessionId = m_web_api_session_manager.newSession(
                        principalUuid,
                        Instant.now().getEpochSecond() + 900L);
            }

            JWTCache.JWTCacheEntry entry = m_jwt_cache.getOrCreateEntry(session.getPrincipalName(), controlID.getName(),
                    Collections.singletonMap("session", sessionId.toString()),
                    15L);

            // extend the session based on the jwt expiry.
            m_web_api_session_manager.extendSession(sessionId, principalUuid, entry.expires);
            session.setWebSessionID(sessionId);
            // Update the control session with the (possibly) new session id
            m_control_lookup.updateSession(session);

            return entry.cookie;
        }).orElse("");

        return cookie;
    }

    /**
     * Get the JSON Web Token (JWT) for the System principal.
     *
     * @return the JWT String for the System principal
     */
    @Override
    public String getSystemJWT() {
        // Reads the token cached by setJWTManager under the SYSTEM principal's name.
        return m_jwt_cache.get(RBACPrincipal.SYSTEM.getName());
    }

    /**
     * Update the component information cache. All nodes will be able to access this information once updated.
     *
     * @param principal The encoder to cache component information for
     * @param componentInfo The component information to cache
     */
    @Override
    public void updateComponentInfoCache(UUID principal, ComponentInfo componentInfo) {
        // These cache methods all act on the cluster server's shared caches, keyed by principal
        // UUID, so other nodes see the same entries.
        m_cluster_server.getComponentInfoCache().put(principal, componentInfo);
    }

    @Override
    public Optional<ComponentInfo> getCachedComponentInfo(UUID principal) {
        return Optional.ofNullable(m_cluster_server.getComponentInfoCache().get(principal));
    }

    @Override
    public Optional<EncoderSettings> getCachedEncoderSettings(UUID principal) {
        return Optional.ofNullable(m_cluster_server.getEncoderSettingsCache().get(principal));
    }

    @Override
    public void invalidateEncoderSettingCache(UUID principal) {
        m_cluster_server.getEncoderSettingsCache().remove(principal);
    }

    @Override
    public void invalidateComponentInfoCache(UUID principal) {
        m_cluster_server.getComponentInfoCache().remove(principal);
    }

    /**
     * Notify the cluster of new encoder settings.
     *
     * @param principal    The encoder to cache settings for
     * @param encoderSettings The settings to cache
     */
    @Override
    public void updateEncoderSettingsCache(UUID principal, EncoderSettings encoderSettings) {
        m_cluster_server.getEncoderSettingsCache().put(principal, encoderSettings);
    }

    public EncoderMediaInfoManager getEncoderMediaInfoManager() {
        return encoderMediaInfoManager;
    }

    public void setEncoderMediaInfoManager(EncoderMediaInfoManager encoderMediaInfoManager) {
        this.encoderMediaInfoManager = encoderMediaInfoManager;
    }

    /**
     * Notification from the cluster that a stream needs to be dropped.
     * @param cdc the details of the stream to drop
     */
    @Override
    public void receiveClusterDropStream(ClusterDropStream cdc) {
        StreamID sid;

        // A drop forwarded from another node is applied here when the stream resolves locally. The
        // dropper arrives as an id number, which getDropReason compares with each client's id.
        if ((sid = m_stream_lookup.getStreamID(cdc.getStream())) != null) {
            dropLocalStream(sid, cdc.getIncoming(), cdc.getOutgoing(), cdc.getDropper(), cdc.getReason());
        } else {
            Slf4jLoggerManager.getSystemLogger().info("Ignoring ClusterDropStream for unknown stream: {}", cdc.getStream());
        }
    }

    /**
     * Handle system event received by the server. Supply system as principal.
     * @param systemEvent the system event
     * @throws SystemEventProcessException if the system event apply failed for whatever reason.
     */
    @Override
    public void handleSystemEvent(SystemEvent systemEvent) throws SystemEventProcessException {
        handleSystemEvent(systemEvent, RBACPrincipal.SYSTEM);
    }

    /**
     * Handle system event received by the server.
     * @param systemEvent the system event
     * @throws SystemEventProcessException if the system event apply failed for whatever reason.
     */
    @Override
    public void handleSystemEvent(SystemEvent systemEvent, RBACPrincipal principal) throws SystemEventProcessException {

        // Rejects every event until initialise has finished.
        if(!initialised) throw new SystemEventProcessException("Controller has not been initialised yet");

        // Handle all system events in the same way
        String type = systemEvent.getType();
        long time = systemEvent.getTime();
        Map<String, String> params = systemEvent.getParams();
        TimeStamp ts = new TimeStamp(time);

        m_sys_log.debug("Received system event from '{}' event: {} params: {} time: {} ({}) id: {}",
                              systemEvent.getSource(), type, params, time, ts.toString(), systemEvent.getID());
        // With a null principal the event is neither recorded nor sent. Recorded types are stored
        // with large params stripped. Only if recording returns an id other than -1 is the
        // original, unstripped event sent to subscribers and the stripped copy, tagged with the
        // principal's domain, passed to sendEventToCams. Unrecorded types only go to subscribers.
        if (principal != null) {
            if (systemEvent.getTypeId().isRecorded()) {
                final SystemEvent strippedEvent = stripLargeParams(systemEvent, principal);
                long id = m_encoder_events_manager.recordEvent(strippedEvent, principal);
                if (id != -1) {
                    m_encoder_events_manager.sendEvent(systemEvent, principal);
                    if (principal.getDomain() != null) {
                        strippedEvent.setDomain(principal.getDomain().toString());
                    }

                    sendEventToCams(strippedEvent, id, principal.getName());
                }
            } else {
                m_encoder_events_manager.sendEvent(systemEvent, principal);
            }
        }

    }

    /**
     * An explicit noCrypto flag in the component info wins; otherwise the firmware version decides
     * through VersionCompare.
     */
    public static boolean getEncoderNoCrypto(ComponentInfo ci) {
        Optional<Boolean> o = ci.getNoCrypto();
        return o.isPresent() ? o.get() : VersionCompare.isNoCrypto(ci.getFirmwareVersion());
    }

    private SystemEvent stripLargeParams(SystemEvent event, RBACPrincipal principal) {
        // Works on a copy and leaves the original for subscribers. When images-in-alerts is
        // enabled, params that have an object store mapping are stored, as the string or as UTF-8
        // bytes by the mapping's base64 flag, and replaced by OBJREF: plus the reference. Any
        // value still over 255 characters is then stored as text/plain when the feature is on, or
        // otherwise replaced by the discard text. Example: 300 characters with the feature off
        // become VALUE TOO BIG - DATA DISCARDED.
        if(event.getParams() == null) {
            return event;
        }

        final SystemEvent strippedEvent = new SystemEvent(event);
        final Map<String, String> params = strippedEvent.getParams();
        params.forEach((name, value) -> {
            boolean imageObjectStoreEnabled = featuresService.isEnabled(Feature.imagesInAlerts);
            if(value != null) {
                String objectReference = null;

                // Image placement is a special case.
                final ObjectStoreSystemEventMapping eventMapping;
                if(imageObjectStoreEnabled && (eventMapping = ObjectStoreSystemEventMapping.getMapping(name)) != null) {
                    try {
                        if(eventMapping.isBase64Encoded()) {
                            objectReference = m_objectStore.addObject(principal.getUuid(), event.getTime(), eventMapping.getMimeType(), value);
                        } else {
                            objectReference = m_objectStore.addObject(principal.getUuid(), event.getTime(), eventMapping.getMimeType(), value.getBytes(StandardCharsets.UTF_8));
                        }
                        if(objectReference != null) {
                            value = "OBJREF:" + objectReference;
                            params.put(name, value);
                        }
                    } catch (ObjectStoreException ex) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to add large event parameter to object store: '{}' on '{}' from '{}'", name, event.getID(), principal, ex);
                    }
                }

                // value already holds the OBJREF form when the mapping step stored it, so a short
                // reference passes this length check untouched.
                if (value.length() > 255) {

                    try {

                        objectReference = null;
                        if(imageObjectStoreEnabled) {
                            objectReference = m_objectStore.addObject(principal.getUuid(), event.getTime(), "text/plain", value.getBytes(StandardCharsets.UTF_8));
                        }

                        if(objectReference != null) {
                            params.put(name, "OBJREF:" + objectReference);
                        } else {
                            params.put(name, VALUE_DISCARDED_MESSAGE);
                        }
                    } catch (ObjectStoreException ex) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to add large event parameter to object store: '{}' on '{}' from '{}'", name, event.getID(), principal, ex);
                        params.put(name, "VALUE TOO BIG - DATA DISCARDED");
                    }
                }
            }

        });

        return strippedEvent;

    }

    /**
     * Uses the checker set through setCanApplyUpdateFunction.
     */
    @Override
    public FirmwareStatus updateFirmware(String encoderName, String firmwareName, int maxUploadRate) {
        return updateFirmware(encoderName, firmwareName, maxUploadRate, canApplyUpdateFunction);
    }

    /**
     * Start firmware for encoder
     *
     * @param encoderName UUID of the encoder principal
     * @param firmwareName The firmware package to upload
     * @param maxUploadRate The maximum transfer rate to use while sending fw info to encoder
     * @return Status of firmware upload
     */
    @Override
    public FirmwareStatus updateFirmware(UUID encoderName, String firmwareName, int maxUploadRate, Function<RBACPrincipal, Boolean> isFirmwareAllowedChecker) {

        // An unknown encoder UUID gives ERROR rather than ENCODER_NOT_FOUND.
        return m_pmp.getPrincipal(encoderName, PrincipalType.Encoder)
                .map(RBACPrincipal::getName)
                .map(name -> updateFirmware(name, firmwareName, maxUploadRate, isFirmwareAllowedChecker))
                .orElse(FirmwareStatus.ERROR);

    }

    /**
     * Start firmware for encoder
     *
     * @param encoderName The encoder name
     * @param firmwareName The firmware package to upload
     * @param maxUploadRate The maximum transfer rate to use while sending fw info to encoder
     * @return Status of firmware upload
     */
    @Override
    public FirmwareStatus updateFirmware(String encoderName, String firmwareName, int maxUploadRate, Function<RBACPrincipal, Boolean> function) {

        // New uploads start at chunk 0 with progress CONNECTING; resumption instead passes the
        // stored block and DISCONNECTED.
        return updateFirmware(encoderName, firmwareName, maxUploadRate, 0, "new firmware upload", function, FirmwareUpdateExecutor.UpdateProgress.CONNECTING);
    }

    /**
     * startFirmwareUpdate
     *
     * Configure firmware update for an encoder
     *
     * @param encoderName encoderName for firmware package
     * @param firmwareName fileName of firmware package
     * @param maxUploadRate max Kbps upload speed
     * @param reason updateReason for fw update
     * @return FirmwareStatus.OK if firmware update successfully starts, or an error code describing the problem if error
     */
    private FirmwareStatus updateFirmware(String encoderName, String firmwareName, int maxUploadRate, int chunk, String updateReason,
            Function<RBACPrincipal, Boolean> isFirmwareAllowedChecker, FirmwareUpdateExecutor.UpdateProgress updateProgress) {

        // Checks in order, each with its own status: known in the cluster, hosted on this node,
        // package present, session local, session multiplexed. For packages not marked no-crypto,
        // the encoder principal and its cached component info must exist, and an encoder reporting
        // no crypto gives CRYPTO_CONFLICT. OK is returned even when the package fails to open;
        // that failure is reported to the tracker as invalid_firmware_file.
        Optional<com.fennoza.server.cluster.Session> os;
        if(!((os = getControlLookup().getSession(encoderName)).isPresent())) {
            Slf4jLoggerManager.getSystemLogger().debug("Controller::cant start firmware for " + encoderName + ", encoder is not available");
            return FirmwareStatus.ENCODER_NOT_FOUND;
        }

        if(!os.get().getServer().equals(ClusterServerProvider.get().getUUID())) {
            // The encoder session is hosted on another server.
            return FirmwareStatus.ERROR;
        }

        if(!firmwareRepo.firmwarePresent(firmwareName)) {
            Slf4jLoggerManager.getSystemLogger().warn("Controller::updateFirmware encoderName: {}, firmwareName: {}. Cannot start firmware update. Firmware file not found. ", encoderName, firmwareName);
            return FirmwareStatus.FIRMWARE_NOT_FOUND;
        }

        Optional<ControlSession> opt_s;
        if (!(opt_s = m_control_lookup.getLocalControlSession(encoderName)).isPresent()) {

            Slf4jLoggerManager.getSystemLogger().warn("Controller::updateFirmware encoderName: {}, firmwareName: {}. Cannot start firmware update. ControlSession does not exist. ", encoderName, firmwareName);
            return FirmwareStatus.ENCODER_NOT_FOUND;
        }

        if(!(opt_s.get() instanceof MuxControlSession)){
            Slf4jLoggerManager.getSystemLogger().warn("Controller::updateFirmware encoderName: {}, firmwareName: {}. Cannot start firmware update. ControlSession is NOT mux. ", encoderName, firmwareName);
            return FirmwareStatus.ERROR;
        }

        Slf4jLoggerManager.getSystemLogger().debug("Controller::updateFirmware encoderName: {}, firmwareName: {}. max_bps:{}", encoderName, firmwareName, maxUploadRate);

        final Firmware updateFW = new Firmware();
        updateFW.setCapUploadRate(maxUploadRate);

        boolean verifyPackage = updateFW.openFirmware(firmwareRepo.getFirmwarePackage(firmwareName));
        if (!updateFW.getFirmwareDetails().isNoCrypto()) {
            Optional<RBACPrincipal> principal;
            if (!(principal = m_pmp.getPrincipal(encoderName, PrincipalType.Encoder)).isPresent()) {
                return FirmwareStatus.ENCODER_NOT_FOUND;
            }
            Optional<ComponentInfo> maybeComponentInfo;
            if (!(maybeComponentInfo = getCachedComponentInfo(principal.get().getUuid())).isPresent()) {
                return FirmwareStatus.ERROR;
            }

            if (getEncoderNoCrypto(maybeComponentInfo.get())) {
                return FirmwareStatus.CRYPTO_CONFLICT;
            }
        }

        final FirmwareUpdateExecutor fwUpdater = new FirmwareUpdateExecutor(opt_s.get().getPrincipal(), firmwareName, updateFW, (MuxControlSession) opt_s.get(), firmwareUpdateTracker, isFirmwareAllowedChecker);

        fwUpdater.setChunk(chunk);
        if(verifyPackage) {
            m_sys_log.info("Controller::startFirmwareUpdate: Firmware file opened, starting update.");
            // The transfer starts later through runOnThread, not inside this call.
            runOnThread(() -> opt_s.get().startFirmwareUpdate(fwUpdater));
        } else {
            m_sys_log.warn("Controller::startFirmwareUpdate:: Failed to open firmware file.");
            // Notify the tracker that this firmware update failed.
            fwUpdater.markAsFailed("invalid_firmware_file");
        }

        return FirmwareStatus.OK;

    }

    /**
     * Cancel firmware for encoder.
     *
     * @param encoderName the encoder name
     * @return firmware update was cancelled
     */
    @Override
    public boolean cancelFirmwareUpdate(String encoderName) {
        // Returns true only when the session is known in the cluster, hosted here and present
        // locally. The cancellation itself runs later through runOnThread.
        Optional<com.fennoza.server.cluster.Session> os;
        if((os = m_control_lookup.getSession(encoderName)).isPresent()) {
            if (!os.get().getServer().equals(ClusterServerProvider.get().getUUID())) {
                // The encoder session is hosted on another server.
                return false;
            }

            Optional<ControlSession> opt_s;
            if ((opt_s = m_control_lookup.getLocalControlSession(encoderName)).isPresent()) {
                Slf4jLoggerManager.getSystemLogger().info("Controller::cancelFirmware encoderName: {}", encoderName);
                runOnThread(opt_s.get()::cancelFirmwareUpdate);
                return true;
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Controller::cancelFirmware encoderName: {}. Cannot cancel firmware update. ControlSession does not exist. ", encoderName);
                return false;
            }
        }
        return false;
    }

    @Override
    public void updateEncoderProfilesCache(UUID principal, List<ConnectionProfile> connectionProfiles) {
        m_cluster_server.setEncoderConnectionProfiles(principal, connectionProfiles);
    }

    @Override
    public Optional<List<ConnectionProfile>> getCachedEncoderProfiles(UUID principal) {
        return m_cluster_server.getEncoderConnectionProfiles(principal);
    }

    @Override
    public void invalidateEncoderProfilesCache(UUID principal) {
        m_cluster_server.removeEncoderConnectionProfiles(principal);
    }

    @Override
    public StreamService getStreamService() {
        return streamService;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return m_om;
    }

}
