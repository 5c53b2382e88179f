package com.fennoza.server.controller;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.DummyDataCounter;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.ProfileNotFound;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.security.access_control.PermissionException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.commands.DropStream;
import com.fennoza.protocol.xml.commands.GetAlarmRules;
import com.fennoza.protocol.xml.commands.GetFeatures;
import com.fennoza.protocol.xml.commands.GetProfiles;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.SettingsUtil;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.KeepAlive;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.events.ResponseTimeoutEvent;
import com.fennoza.server.controller.filter.ControlSessionEncoderMessageFilter;
import com.fennoza.server.controller.filter.ControlSessionGenericMessageFilter;
import com.fennoza.server.controller.filter.ControlSessionServerMessageFilter;
import com.fennoza.server.controller.helper.MultiStreamHelper;
import com.fennoza.server.data.model.bean.StreamInput;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.CommandLogger;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.access_control.AccessControlException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.OptionalHelper;
import com.fennoza.utils.configuration.CacheInvalidException;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingsCache;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import com.fennoza.utils.rlm.Product;
import com.fennoza.protocol.xml.data.DataConnectionData;
import com.fennoza.protocol.xml.data.VideoConnectionData;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.CacheException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.configuration.ConnectionProfileDefaults;
import com.fennoza.protocol.configuration.Feature;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.domain.AccessLogQuery;
import com.fennoza.protocol.domain.ArchiveBookmarkInfo;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.xml.Addressable;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.commands.AddArchiveBookmark;
import com.fennoza.protocol.xml.commands.AddCameraPresetInfo;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.CameraControlInfo;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;
import com.fennoza.protocol.xml.commands.ConnectionInfo;
import com.fennoza.protocol.xml.commands.ControlInfo;
import com.fennoza.protocol.xml.commands.DeleteArchiveBookmark;
import com.fennoza.protocol.xml.commands.DestroySA;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.GenerateDevicePassword;
import com.fennoza.protocol.xml.commands.GetArchiveBookmarks;
import com.fennoza.protocol.xml.commands.GetCameraPresetInfo;
import com.fennoza.protocol.xml.commands.GetDeepSleepTime;
import com.fennoza.protocol.xml.commands.GetEncoderSettings;
import com.fennoza.protocol.xml.commands.GetEncoderStatus;
import com.fennoza.protocol.xml.commands.GetLastOperationsMessageId;
import com.fennoza.protocol.xml.commands.GetLicense;
import com.fennoza.protocol.xml.commands.GetLicenseAllocations;
import com.fennoza.protocol.xml.commands.GetLicenseInfo;
import com.fennoza.protocol.xml.commands.GetLogEntries;
import com.fennoza.protocol.xml.commands.GetOperationsMessage;
import com.fennoza.protocol.xml.commands.GetOperationsMessageBlock;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.commands.LicenseAllocation;
import com.fennoza.protocol.xml.commands.LicenseInfo;
import com.fennoza.protocol.xml.commands.Operations;
import com.fennoza.protocol.xml.commands.PowerSaveNotify;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.RegisterInterest;
import com.fennoza.protocol.xml.commands.RemoveInterest;
import com.fennoza.protocol.xml.commands.RequestLicense;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.commands.StreamInfo;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.commands.Time;
import com.fennoza.protocol.xml.commands.Unpublish;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.data.CameraControlData201;
import com.fennoza.protocol.xml.data.CameraControlData;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.data.DataChannelData;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.protocol.xml.data.DeviceData;
import com.fennoza.protocol.xml.data.EncoderData;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.SensorData;
import com.fennoza.protocol.xml.data.StreamData;
import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.protocol.xml.events.ConfigChanged;
import com.fennoza.protocol.xml.events.InvalidateCache;
import com.fennoza.protocol.xml.events.ProfileConfigChanged;
import com.fennoza.protocol.xml.events.RequestKeyFrame;
import com.fennoza.protocol.xml.events.Status;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.events.DelayedProtocolUnitEvent;
import com.fennoza.server.controller.exceptions.StreamInUseException;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.controller.exceptions.WakeUpEncoderException;
import com.fennoza.server.controller.filter.AlarmCommandsFilter;
import com.fennoza.server.controller.filter.ArchiveDownloadCommandsFilter;
import com.fennoza.server.controller.filter.ArchivePlaybackCommandsFilter;
import com.fennoza.server.controller.filter.ConfigureCommandFilter;
import com.fennoza.server.controller.filter.ConfigureProfilesCommandFilter;
import com.fennoza.server.controller.filter.EnhanceCommandsFilter;
import com.fennoza.server.controller.filter.GOPTransferCommandsFilter;
import com.fennoza.server.controller.filter.GetStreamFilter;
import com.fennoza.server.controller.filter.OpenStreamFilter;
import com.fennoza.server.controller.filter.PermissionFilter;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.model.bean.ConnectMetadata;
import com.fennoza.server.data.model.bean.EncoderConnectMetadata;
import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.data.model.bean.ViewerConnectMetadata;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.PTZPresetInfoDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.encoders.features.AOIV1Feature;
import com.fennoza.server.encoders.features.AOIV2Feature;
import com.fennoza.server.encoders.features.AlarmRulesFeature;
import com.fennoza.server.encoders.features.ArchiveBookmarkFeature;
import com.fennoza.server.encoders.features.ArchiveDownloadFeature;
import com.fennoza.server.encoders.features.AudioFeature;
import com.fennoza.server.encoders.features.AudioSettingsFeature;
import com.fennoza.server.encoders.features.BandwidthSettingsFeature;
import com.fennoza.server.encoders.features.BasicPTZFeature;
import com.fennoza.server.encoders.features.DeepSleepFeature;
import com.fennoza.server.encoders.features.FullPTZFeature;
import com.fennoza.server.encoders.features.FullResFeature;
import com.fennoza.server.encoders.features.GOPDownloadFeature;
import com.fennoza.server.encoders.features.GPSFeature;
import com.fennoza.server.encoders.features.GroundSensorFeature;
import com.fennoza.server.encoders.features.LocalRecordFeature;
import com.fennoza.server.encoders.features.LocalWifiFeature;
import com.fennoza.server.encoders.features.MobileProfileFeature;
import com.fennoza.server.encoders.features.PTZGotoPresetFeature;
import com.fennoza.server.encoders.features.PTZToursFeature;
import com.fennoza.server.encoders.features.PictureControlsFeature;
import com.fennoza.server.encoders.features.RecordingUploadFeature;
import com.fennoza.server.encoders.features.RelayToggleFeature;
import com.fennoza.server.encoders.features.SafeZone2DFeature;
import com.fennoza.server.encoders.features.SecureConnectFeature;
import com.fennoza.server.encoders.features.SerialPassThruFeature;
import com.fennoza.server.encoders.features.StartStopArchivingFeature;
import com.fennoza.server.encoders.features.StaticLocationFeature;
import com.fennoza.server.encoders.features.SwitchVideoFeature;
import com.fennoza.server.encoders.features.VPTZFeature;
import com.fennoza.server.encoders.features.VideoSettingsFeature;
import com.fennoza.server.encoders.features.ViewArchiveFeature;
import com.fennoza.server.encoders.features.ViewStreamFeature;
import com.fennoza.server.firmware.FirmwareUpdateExecutor;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceEdition;
import com.fennoza.server.licensing.LicenceExtension;
import com.fennoza.server.licensing.LicenceExtensionEntry;
import com.fennoza.server.licensing.LicenceLevel;
import com.fennoza.server.licensing.LicencePool;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.logging.model.beans.StreamOperationMetaData;
import com.fennoza.server.protocol.evp.IncompatibleClientControlSession;
import com.fennoza.server.protocol.evp.RemoveSAEvent;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.DevicePasswordServiceException;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.crypto.SATimeOutEvent;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.model.user.DevicePassword;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.configuration.BadCacheNodeException;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.selector.SelectorInterface;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Subclasses supply the transport through sendMessage, sendResponse and sendEvent, plus stream
 * opening and repair, control data and the security flags. This class holds the protocol logic
 * that sits on top of them. The fields below are filled in stages: the constructor sets the
 * providers, setControlID and setController set identity and routing, and later setters attach
 * licensing, metrics and filters.
 */
public abstract class ControlSession extends Session
{
    /**
     * Taken from the controller in setController. It answers "which clients want event X from
     * encoder Y" and stores interest registrations; config changes, publish notifications and
     * cache invalidations fan out through it.
     */
    protected EncoderEventsManager m_encoder_events_manager;
    /**
     * Transport protocol name, held only so that getProtocol and setProtocol can expose it.
     */
    protected String m_protocol;
    protected int m_server_port;
    /**
     * Set only in setController. updateLookup checks it for null, but most handlers call it
     * directly, so they rely on setController having run first.
     */
    private ControlLookup m_control_lookup;
    /**
     * Null until setControlID is called. Some paths guard against null, such as
     * getControlIDAsString, processUpdatePublish and handleSystemEvent, but many dereference it
     * directly, so the ID is expected before any message is handled.
     */
    protected ControlID m_id = null;
    protected ControllerInterface m_controller = null;
    protected LoginManager m_login_manager;
    protected final PrincipalManagementProvider m_pmp;
    protected final AccessControlProvider m_acp;
    /**
     * Parsed copy of the peer's last get_settings reply. It lets routeMessage answer a viewer's
     * get_settings without a round trip to the encoder. Null, or a cache reporting isValid false,
     * sends the request on to the peer.
     */
    protected SettingsCache m_settings_cache;
    /**
     * Sequence number of the cached settings. A config_changed event has to carry exactly this
     * value plus one to be applied. invalidateGetSettingsCache sets it to -1, which makes the next
     * expected number 0.
     */
    protected int m_settings_cache_seq;
    /**
     * Flattened EncoderSettings view rebuilt from m_settings_cache whenever the cache changes.
     * When it is null, get_features is answered not_ready and the legacy configure rewrite is
     * skipped.
     */
    protected EncoderSettings m_cached_encoder_settings;
    /**
     * Sequence number of the connection-profile cache, checked the same way as the settings
     * sequence by processProfileConfigChanged. -1 after invalidateConnProfileCache.
     */
    protected int m_conn_profile_cache_seq;
    /**
     * Last component_info reply from the peer. routeMessage answers component_info requests from
     * it directly, and capabilities, friendly names and the capabilities hash are all derived from
     * it.
     */
    protected ComponentInfo m_component_info_rsp;
    /**
     * Lazily built capabilities. An empty Optional means "not built yet", so
     * getEncoderCapabilities tries again on every call until component info yields a result.
     * updateComponentInfoCache rebuilds it eagerly.
     */
    protected Optional<EncoderCapabilities> m_encoder_capabilities_cache = Optional.empty();
    /**
     * Renegotiation timer for the control channel's security association. It is replaced, not
     * stacked, each time a new control-channel SA becomes active.
     */
    protected EventTimerTask m_sa_timeout = null;
    /**
     * Delayed removal of the control channel's previous SA, scheduled when a new SA takes over.
     */
    protected EventTimerTask m_remove_sa = null;
    /**
     * Rate-limit state for bandwidth_adjust, keyed by stream index: the last send time in
     * milliseconds. These four maps are plain HashMaps, so they assume calls for one session come
     * from a single thread.
     */
    private Map<Integer, Long> m_last_bw_request = new HashMap();
    /**
     * Per stream index: whether a delayed bandwidth_adjust is already pending, so at most one is
     * queued per stream while the window is closed.
     */
    private Map<Integer, Boolean> m_bw_request_scheduled = new HashMap();
    /**
     * Per stream index: the time the last request_key_frame was let through, used by
     * shouldSendRequestKeyFrame.
     */
    private Map<Integer, Long> m_last_kf_request = new HashMap();
    /**
     * Per stream index: whether a delayed key-frame request is already queued.
     */
    private Map<Integer, Boolean> m_kf_request_scheduled = new HashMap();
    protected Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();
    protected Logger m_err_log = Slf4jLoggerManager.getErrorLogger();
    /**
     * Pending response timers keyed "from:to:command" as built in setupRspTimeout. A response
     * cancels its timer using the reversed key, because a response travels in the opposite
     * direction.
     */
    protected ConcurrentHashMap<String, EventTimerTask> m_response_timeouts;
    protected NetworkServer m_server;
    /**
     * Cleared to an empty string when a drop_stream response arrives.
     */
    private String m_stream_name;
    /**
     * Error code of the most recent failed authenticate, such as name_in_use or account_locked. It
     * is reset to null at the start of every authenticate attempt.
     */
    protected String m_last_auth_error;
    /**
     * Head of the encoder-side filter chain built by applyFilters for encoder sessions.
     */
    protected ControlSessionEncoderMessageFilter m_encoder_filter;
    /**
     * Head of the server-message filter chain applied in handleMessage before a server-addressed
     * command is dispatched.
     */
    protected ControlSessionServerMessageFilter m_server_filter;
    /**
     * Head of the generic permission filter chain, rebuilt on every applyFilters call.
     */
    protected ControlSessionGenericMessageFilter m_generic_filter;
    /**
     * Licence assignment currently believed to hold for this peer. It is reloaded from
     * LicenceManager by the licence handlers and checked before publish notifications are
     * released.
     */
    protected Licence m_licence;
    /**
     * Checker used only for peers whose software version is below 6.0.0, in
     * processComponentInfoResponse.
     */
    protected LicenceChecker m_legacyLicenceChecker;
    private LicenceManager m_licenceManager = null;
    private boolean m_licence_removed = false;
    protected com.fennoza.server.webservices.data.EncoderCapabilities m_encoder_capabilities;
    /**
     * True once a licence decision has been made for the session. processPublish queues client
     * notifications instead of sending them until this is set and the licence class is not
     * UNLICENSED.
     */
    protected boolean m_licence_validated;
    /**
     * Limit for m_deferred_client_publish. The oldest entry is dropped only when the size already
     * exceeds this value, so the list can hold MAX_DEFERRED_PUBLISH + 1 messages.
     */
    private static final int MAX_DEFERRED_PUBLISH = 100;
    /**
     * Publish messages held back while the licence is unchecked. licenceAllocated replays them to
     * interested clients and then clears the list.
     */
    private List<Message> m_deferred_client_publish = new ArrayList();
    private CryptoManager m_crypto_manager;
    private boolean m_licence_released = true;
    /**
     * Hello received at connection time. sendConnectedEvent reads its FIPS flag, defaulting to
     * false when no hello was stored.
     */
    private Hello hello;
    protected final PolicyManager policyManager;
    protected PublicKeysDelegate publicKeysDelegate;
    /**
     * Standalone meter so that mark() works before setMetrics swaps in the shared one.
     */
    private Meter m_new_viewers_meter = new Meter();
    /**
     * Same fallback as the viewer meter; counts key-frame requests let through by
     * shouldSendRequestKeyFrame.
     */
    private Meter m_key_frame_meter = new Meter();
    /**
     * Do-nothing counter until setDataCounter provides a real one.
     */
    protected DataCounter m_data_counter = new DummyDataCounter();
    /**
     * Null until setupBookmarkHandler runs after capabilities are known. Until then bookmark
     * commands going to the peer are answered not_ready.
     */
    protected ArchiveBookmarkHandler bookmarkHandler;
    /**
     * Set after a non-keep-alive response timeout in processEvent, and exposed through
     * isKeepAliveRequested.
     */
    private boolean m_keep_alive_requested;
    private String m_minimum_server_version;
    /**
     * Built in setController with the current m_id, so the ID must be set before setController. It
     * patches settings and config events for viewers that expect one video input per encoder.
     */
    private MultiStreamHelper m_multi_stream_helper;
    private UUID m_web_session_id;

    /**
     * Stores the access-control and policy collaborators only. Controller, ID, licence manager and
     * filters arrive later through setters, so the object is not usable for traffic straight after
     * construction.
     */
    public ControlSession(LoginManager login_manager, PrincipalManagementProvider pmp, AccessControlProvider acp, PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        this.m_login_manager = login_manager;
        this.m_pmp = pmp;
        this.m_acp = acp;
        // Concurrent map because timers are scheduled from message handling and may be cancelled
        // from timeout events delivered on another path.
        this.m_response_timeouts = new ConcurrentHashMap();

        this.policyManager = policyManager;
        this.publicKeysDelegate = publicKeysDelegate;
    }

    public void setControlID(ControlID control_id)
    {
        // Must be called before setController, which hands this ID to the MultiStreamHelper it
        // creates.
        this.m_id = control_id;
    }

    @Override
    public Type getSessionType()
    {
        return Type.CONTROL;
    }

    public LicenceManager getLicenceManager()
    {
        return m_licenceManager;
    }

    @Override
    public ID getID()
    {
        return m_id;
    }

    public ControlID getControlID() {
        return m_id;
    }

    public String getControlIDAsString()
    {
        // Log-friendly form; "NULL" stands in for an unset ID so log statements never dereference
        // null.
        return null != this.m_id ? this.m_id.toString() : "NULL";
    }

    public int getRole()
    {
        // Converts the role string held by the ID into the Control role constant used in the
        // switch statements below. m_id must already be set.
        return Control.stringToRole(m_id.getRole());
    }

    public void setDataCounter(DataCounter dataCounter)
    {
        this.m_data_counter = dataCounter;
    }

    public void setMetrics(Metrics metrics)
    {
        // Swaps in the shared registry's meters so that marks made by this session show up in
        // server-wide metrics.
        this.m_new_viewers_meter = metrics.getMetric(Metrics.VIEWERS_NEW_CONNECTIONS);
        this.m_key_frame_meter = metrics.getMetric(Metrics.KEYFRAME_REQUEST_RATE);
    }

    public abstract Protocol getPreferredVideoProtocol();

    public abstract Protocol getPreferredDataProtocol();

    /**
     * Caches the lookup and events manager from the controller and builds the multi-stream helper.
     * m_id must already be set because the helper captures it at this point.
     */
    public void setController(ControllerInterface controller)
    {
        this.m_controller = controller;
        this.m_control_lookup = this.m_controller.getControlLookup();
        this.m_encoder_events_manager = this.m_controller.getEncoderEventsManager();
        m_multi_stream_helper = new MultiStreamHelper(StreamLookup.instance(), m_id, m_controller.getStreamService());
    }

    /**
     * Default does nothing; subclasses that answer hello override it.
     */
    public void sendHelloResponse(String version) {
    }

    public abstract boolean isActive();

    public abstract long getLastReadTime();

    public abstract long getLastSendTime();

    /**
     * Chooses the keep-alive form by peer version. Encoders at version 2.0.0 or older get a
     * KeepAlive event, and every other named peer gets a keep_alive command message. Nothing is
     * sent before setController has run.
     */
    public void sendKeepAlive() throws SendException
    {
        // compareVersions(...) <= 0 means the peer's version is not newer than 2.0.0; for example
        // "1.9.3" and "2.0.0" take this branch and "2.0.1" does not.
        if (this.m_controller != null && this.m_id.getRole() != null && this.m_id.getRole().equals("encoder") && VersionCompare.compareVersions(this.m_id.getVersion(), "2.0.0") <= 0) {
            this.m_sys_log.debug("sending keep alive event");
            EventWrapper kae = new EventWrapper(new KeepAlive(), this.m_id.getName(), "");
            this.m_controller.routeEvent(kae);
        } else if (this.m_controller != null && this.m_id.getName() != null)
        {
            this.m_sys_log.debug("sending keep alive message");
            com.fennoza.protocol.xml.commands.KeepAlive cmd = new com.fennoza.protocol.xml.commands.KeepAlive();
            Message msg = new Message(cmd, this.m_id.getName(), "");
            this.m_controller.routeMessage(msg);
        }
    }

    /**
     * Asks the peer for component_info. The reply comes back through processResponse into
     * updateComponentInfoCache.
     */
    public void sendComponentInfo()
    {
        ComponentInfo cmd = new ComponentInfo();
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    /**
     * Requests version 300 of the settings document. The reply is handled by cacheGetSettings,
     * which fills m_settings_cache and the flattened settings.
     */
    public void sendGetSettings()
    {
        GetSettings cmd = new GetSettings();
        cmd.setVersion(300);
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    /**
     * Sent straight through sendMessage rather than through the controller. The reply arrives as a
     * rest_api_command response and is stored by processGetCapabilities.
     */
    public void sendGetCapabilities() {
        RestApiCommand cmd = new RestApiCommand("/capabilities", "GET", null, "encoder");
        sendMessage(new Message(cmd));
    }

    /**
     * Requests the encoder's alarm rules; the reply is passed to the controller by
     * processGetAlarmRulesResponse.
     */
    public void sendGetAlarmRules()
    {
        GetAlarmRules cmd = new GetAlarmRules();
        cmd.setVersion(300);
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    public abstract void openStream(SessionToken paramSessionToken);

    public abstract void repairStream(SessionToken paramSessionToken);

    /**
     * Tells the connected peer to drop one stream, with the reason carried in the message.
     */
    public void dropStream(StreamID sid, String reason)
    {
        m_sys_log.info("Sending Drop Stream Msg, client: " + getControlIDAsString() + " stream: " + sid + " reason: " + reason);
        DropStream ds = new DropStream();
        ds.addStream(sid.getName());
        ds.setReason(reason);

        m_controller.routeMessage(new Message(ds, m_id.getName(), ""));
    }

    public abstract void prepareForClosing();

    /**
     * Sends a stream_error event naming the stream to this session's peer.
     */
    public void streamError(StreamID sid)
    {
        StreamError se = new StreamError();
        se.setStreamName(sid.getName());
        m_controller.routeEvent(new EventWrapper(se, m_id.getName(), ""));
    }

    /**
     * Handles timer events addressed to the session. Only ResponseTimeoutEvent is acted on; other
     * event types are ignored.
     */
    public void processEvent(EventObject evt)
    {
        String to;
        String cmd;
        String ida[];
        if (evt instanceof ResponseTimeoutEvent) {
            ResponseTimeoutEvent rte = (ResponseTimeoutEvent) evt;
            // The timer entry is removed first so that a later request with the same key creates a
            // fresh timer.
            cancelRspTimeout(rte.getKey());
            // Timeouts that fire after the session has left OK_STATE are ignored.
            if (getState() == OK_STATE) {
                // A missing keep-alive reply is taken as a dead link, and the session is handed to
                // the controller for closing.
                if (rte.isKeepAlive()) {
                    m_sys_log.warn("KeepAlive Response Timeout: " + getControlIDAsString());
                    m_controller.prepareForClosing(this);
                } else {
                    // key layout is "from:to:command"
                    ida = rte.getKey().split(":");
                    // Keys are split on ':' and logged only when exactly three parts come back.
                    // For example "viewer1:cam7:get_settings" gives from viewer1, to cam7 and
                    // command get_settings, while a name containing ':' skips the log line.
                    if ((ida != null) && (ida.length == 3)) {
                        cmd = ida[2];
                        to = ida[1];
                        m_sys_log.warn("Response Timeout: cmd='" + cmd + "' to='" + to + "' from='" + ida[0] + "'");
                    }
                    // Any other timeout leaves the connection open but flags that a keep-alive
                    // should be sent to probe it.
                    setKeepAliveRequested(true);
                }
            }
        }
    }

    /**
     * Delivers a message that the controller routes to this session's peer. Several read commands
     * are answered here from caches and return early; anything not answered, including cache
     * failures, falls through to sendMessage and the command log at the end.
     */
    public void routeMessage(Message message) {
        // Read once up front because both the get_profiles branch and its lambdas use it.
        Optional<List<ConnectionProfile>> connectionProfileCache = getConnectionProfileCache();
        // The settings cache is used only while it reports itself valid. After invalidation the
        // request goes to the encoder, whose reply then refills the cache.
        if ((null != m_settings_cache) && (m_settings_cache.isValid()) && (message.getCommandName().equalsIgnoreCase("get_settings"))) {
            try {
                GetSettings req = (GetSettings) message.createCommand();
                List<String> filter = req.getFilter();
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                Element rsp_element = document.createElement("get_settings");

                // No filter, an empty filter, or a filter of just "EXTRA" returns the whole cached
                // document. Otherwise each named node is looked up separately.
                if ((null == filter) || (filter.size() == 0) || ((filter.size() == 1) && filter.contains("EXTRA"))) {
                    m_settings_cache.getXML(document, rsp_element);
                } else {
                    for (String s : filter) {
                        // Node names are lower-cased before lookup, so a filter of "Video_Input"
                        // matches the node stored as "video_input".
                        SettingNode sn = new SettingNode(s.toLowerCase());
                        m_settings_cache.getXML(sn, document, rsp_element);
                    }
                }

                // The flattened settings are rebuilt and pushed to the controller on each cached
                // answer, so other components see the same view the viewer receives.
                m_cached_encoder_settings = new EncoderSettings();
                SettingsUtil.transferFromCache(m_cached_encoder_settings, m_settings_cache, isIPSeries());
                m_controller.updateEncoderSettingsCache(m_principal.getUuid(), m_cached_encoder_settings);

                GetSettings rsp = new GetSettings();
                rsp.setSettings(rsp_element);
                // The reply carries the cache's sequence number, so the viewer can match it
                // against later config_changed events.
                rsp.setSequenceNumber(m_settings_cache_seq);

                // Legacy-viewer fixes adjust the reply for the stream the viewer addressed before
                // it is sent.
                m_multi_stream_helper.fixVideoInputSettingsForLegacyViewer(message, rsp, m_principal);
                m_multi_stream_helper.fixCameraProfilesSettingsForLegacyViewer(message, rsp);
                Response response = new Response(rsp, message.getFrom(), message.getTo());
                m_controller.routeResponse(response);
                m_sys_log.debug("GetSettings handled by cache: To: " + message.getTo() + " From: " + message.getFrom());
                // Returning here skips sendMessage; the encoder never sees a request that was
                // answered from the cache.
                return;
            } catch (ParseException ex) {
                ex.printStackTrace();
                m_sys_log.warn("Could not GetSettings while trying to serve it from cache: " + ex.getMessage());
            } catch (CacheInvalidException ex) {
                m_sys_log.warn("Got CacheInvalidException while trying to serve a GetSettings from cache.");
            } catch (ParserConfigurationException ex) {
                ex.printStackTrace();
                m_sys_log.warn("Got ParserConfigurationException while trying to serve a GetSettings from cache: " + ex.getMessage());
            } catch (SAXException ex) {
                ex.printStackTrace();
                m_sys_log.warn("Got SAXException while trying to serve a GetSettings from cache: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                m_sys_log.warn("Got IOException while trying to serve a GetSettings from cache: " + ex.getMessage());
            }
        } else if ((m_component_info_rsp != null) && (message.getCommandName().equalsIgnoreCase("component_info"))) {
            Response response = new Response(m_component_info_rsp, message.getFrom(), message.getTo());
            m_controller.routeResponse(response);
            m_sys_log.debug("ComponentInfo handled by cache: To: " + message.getTo() + " From: " + message.getFrom());
            return;
        } else if (connectionProfileCache.isPresent() && (message.getCommandName().equalsIgnoreCase("get_profiles"))) {
            try {
                GetProfiles req = (GetProfiles) message.createCommand();
                String filter = req.getFilter();
                ArrayList<ConnectionProfile> filtered_profiles = new ArrayList<>();

                // With no filter, every cached profile is copied so the reply cannot alter the
                // cached objects.
                if (null == filter) {
                    connectionProfileCache.get().forEach(profile -> filtered_profiles.add(new ConnectionProfile(profile)));
                } else {
                    // The filter is a comma list of names. For example "LAN, EXTRA" trims to "LAN"
                    // and "EXTRA"; EXTRA is skipped and LAN is looked up by exact name.
                    String[] profile_names = filter.split(",");
                    for (int p = 0; p < profile_names.length; p++) {
                        Optional<ConnectionProfile> result;
                        String profile_name = profile_names[p].trim();
                        if (!profile_name.equals("EXTRA")) {
                            result = connectionProfileCache.get()
                                .stream()
                                .filter(profile -> profile.getName().equals(profile_name))
                                .findAny();
                            // A name missing from the cache throws ProfileNotFound. That branch
                            // only logs and lets the whole request go to the encoder, so a partly
                            // cached filter is answered entirely by the encoder.
                            OptionalHelper.ifPresentOrThrow(result, profile -> filtered_profiles.add(new ConnectionProfile(profile)), ProfileNotFound::new);
                        }
                    }
                }

                GetProfiles rsp = new GetProfiles();
                rsp.setProfiles(filtered_profiles);
                rsp.setSequenceNumber(m_conn_profile_cache_seq);
                Response response = new Response(rsp, message.getFrom(), message.getTo());
                m_controller.routeResponse(response);
                m_sys_log.debug("GetProfiles handled by cache: To: " + message.getTo() + " From: " + message.getFrom());
                return;
            } catch (ParseException ex) {
                m_sys_log.warn("Could not GetProfiles while trying to serve it from cache: " + ex.getMessage(), ex);
            } catch (CacheException ex) {
                m_sys_log.warn("Got CacheException while trying to serve a GetProfiles from cache.", ex);
            } catch (NumberFormatException ex) {
                m_sys_log.warn("Got NumberFormatException while trying to serve a GetProfiles from cache.", ex);
            } catch (ProfileNotFound ex) {
                m_sys_log.info("Profile not in cache, passing GetProfiles to encoder.");
            }
        } else if (message.getCommandName().equalsIgnoreCase("get_features")) {
            try {
                // The requester's principal is looked up from the session the request came from.
                Optional<String> principalName = m_control_lookup.getPrincipal(message.getFrom());
                String encoderName = message.getTo();
                try {
                    // The target may be a stream name; it is mapped to the owning encoder's name,
                    // keeping the original name when no stream matches.
                    encoderName = m_controller.getStreamService().encoderNameForStream(message.getTo()).orElse(encoderName);
                } catch (StreamException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing GetFeatures: {}", encoderName, e);
                }
                // Features depend on the cached encoder settings, so a session without them
                // answers not_ready rather than guessing.
                if (null == m_cached_encoder_settings) {
                    m_controller.routeResponse(new Response(message.createCommand(), "not_ready"));
                    return;
                }

                // Both a known requester and a resolved encoder name are needed to compute
                // features.
                if ((encoderName != null) && (principalName.isPresent())) {
                    GetFeatures cmd = handleEncoderFeatures(principalName.get(), encoderName, message);
                    Response response = new Response(cmd, message.getFrom(), message.getTo());
                    m_controller.routeResponse(response);
                    return;
                }
                // Reached when the requester's principal is unknown.
                m_controller.routeResponse(new Response(message.createCommand(), "not_a_user"));
            } catch (AccessControlException ex) {
                m_sys_log.warn("Got AccessControlException while trying to process GetFeatures from cached data:", ex);
            } catch (CacheInvalidException ex) {
                m_sys_log.warn("Got CacheInvalidException while trying to process GetFeatures from cached data: ", ex);
            } catch (ParserConfigurationException ex) {
                m_sys_log.warn("Got ParserConfigurationException while trying to process GetFeatures from cached data: ", ex);
            } catch (SAXException ex) {
                m_sys_log.warn("Got SAXException while trying to process GetFeatures from cached data: ", ex);
            } catch (IOException ex) {
                m_sys_log.warn("Got IOException while trying to process GetFeatures from cached data: ", ex);
            } catch (StreamException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing GetFeatures: ", e);
            }
        } else if (message.getCommandName().equals("get_archive_bookmarks")) {
            if (null != bookmarkHandler) {
                message.createCommand();
                bookmarkHandler.getBookmarks(m_principal, message);
                return;
            } else {
                // Without a handler, because capabilities are not known yet, the request is
                // refused as not_ready.
                m_controller.routeResponse(new Response(message, "not_ready"));
                return;
            }
        } else if (message.getCommandName().equals("add_archive_bookmark")) {
            if (null != bookmarkHandler) {
                message.createCommand();
                bookmarkHandler.addBookmark(message);
                return;
            } else {
                m_controller.routeResponse(new Response(message, "not_ready"));
                return;
            }
        } else if (message.getCommandName().equals("delete_archive_bookmark")) {
            if (null != bookmarkHandler) {
                message.createCommand();
                bookmarkHandler.deleteBookmarks(message);
                return;
            } else {
                m_controller.routeResponse(new Response(message, "not_ready"));
                return;
            }
        } else if (message.getCommandName().equals("configure")) {
            fixConfigureFromLegacyViewers(message);
        }

        // Default path: hand the message to the subclass transport, then record it in the command
        // log against the sending session.
        sendMessage(message);
        CommandLogger.Log(m_control_lookup.getSession(message.getFrom()), message);
    }

    /**
     * Converts a legacy "video_input" setting into an edit of the JSON input_stream_mapping for
     * the addressed stream. For example, with mapping entries stream 0 → input 0 and stream 1 →
     * input 1, a configure for stream 1 with video_input 2 changes the stream 1 entry to input 2,
     * removes video_input and writes the whole list back as input_stream_mapping.
     */
    private void fixConfigureFromLegacyViewers(Message message) {
        try {
            Configure command = (Configure) message.createCommand();
            // An empty string stands for "no cached mapping", which makes the isNotBlank test fail
            // and leaves the command untouched.
            String inputStreamMapping = m_cached_encoder_settings != null ? m_cached_encoder_settings.get("input_stream_mapping") : "";
            if (command.getEncoderSettings().has("video_input") && StringUtils.isNotBlank(inputStreamMapping)) {
                // The stream service turns the addressed stream name into its index on the
                // encoder.
                int streamIndex = m_controller.getStreamService().getIndex(message.getTo());
                List<StreamInput> streamInputs = m_controller.getObjectMapper().readValue(inputStreamMapping, new TypeReference<List<StreamInput>>() {});
                for (final StreamInput streamInput: streamInputs) {
                    if (streamInput.getStream() == streamIndex) {
                        streamInput.setVideoInput(command.getEncoderSettings().getInteger("video_input"));
                        // Only the first entry for the stream index is changed.
                        break;
                    }
                }
                // video_input is removed so the encoder receives only the mapping form of the
                // change.
                command.getEncoderSettings().remove("video_input");
                command.getEncoderSettings().put("input_stream_mapping", m_controller.getObjectMapper().writeValueAsString(streamInputs));
            }
        } catch(IOException | ParseException | StreamException e) {
            m_sys_log.warn("Failed to map video input to input stream mapping for {}, {} ", getPrincipalName(), e.getMessage());
        }
    }


    /**
     * Works out which stream-to-input entries a config_changed event alters, by comparing the new
     * input_stream_mapping with the one in the cached settings. It must run before the cache is
     * updated, or both sides would match. For example, old {0→1, 1→2} and new [{0,1},{1,3},{2,0}]
     * give [{1,3},{2,0}]: stream 1 changed and stream 2 is new.
     */
    private List<StreamInput> getChangedInputs(ConfigChanged configChanged) {
        List<StreamInput> updatedMappings = new ArrayList<>();
        Map<SettingNode, Object> changedMap = configChanged.getAddMap();
        if (changedMap!=null && changedMap.containsKey(new SettingNode("input_stream_mapping"))) {
            try {
                String oldMapping = m_cached_encoder_settings==null ? "" : m_cached_encoder_settings.get("input_stream_mapping");
                // With no old mapping the old map is empty, so every new entry counts as changed.
                Map<Integer, Integer> oldMap = StringUtils.isBlank(oldMapping) ? Collections.emptyMap() :
                        m_controller
                                .getObjectMapper()
                                .readValue(oldMapping,
                                        new TypeReference<List<StreamInput>>() {
                                        })
                                .stream()
                                .collect(Collectors
                                        .toMap(StreamInput::getStream, StreamInput::getVideoInput));

                List<StreamInput> mappings = m_controller
                        .getObjectMapper()
                        .readValue((String) changedMap.get(new SettingNode("input_stream_mapping")),
                                new TypeReference<List<StreamInput>>() {
                                });
                // Entries whose stream index already existed are kept only when the input differs;
                // unseen streams are always kept.
                for (StreamInput mapping :mappings) {
                    if (oldMap.containsKey(mapping.getStream())) {
                        if (oldMap.get(mapping.getStream())!=mapping.getVideoInput()) {
                            updatedMappings.add(mapping);
                        }
                    } else {
                        updatedMappings.add(mapping);
                    }
                }
            } catch (Exception e) {
                m_sys_log.info("Failed parse input stream mapping in processconfigchanged for {}, {} ", getPrincipalName(), e.getMessage());
            }
        }
        return updatedMappings;
    }

    /**
     * Builds the GetFeatures reply for a user and an encoder. Both names must resolve to
     * principals, otherwise AccessControlException with unknown_principal is thrown. The feature
     * list combines the encoder's licence assignment, the user's permissions on the encoder and
     * this session's cached settings and capabilities.
     */
    private GetFeatures handleEncoderFeatures(String userName, String encoderName, Message msg) throws AccessControlException, CacheInvalidException, ParserConfigurationException, SAXException, IOException, StreamException {
        RBACPrincipal principal = m_pmp
                .getPrincipal(userName)
                .orElseThrow(() -> new AccessControlException("User principal not found",
                        "unknown_principal"));
        RBACPrincipal encoderPrincipal = m_pmp
                .getPrincipal(encoderName)
                .orElseThrow(() -> new AccessControlException("Encoder principal not found",
                        "unknown_principal"));
        // Licence limits come from the encoder's stored assignment, not from m_licence.
        Licence assignment = LicenceManager.loadAssignment(encoderPrincipal.getUuid());
        GetFeatures features = (GetFeatures) msg.createCommand();
        // The stream index of the addressed stream is passed as the last argument of
        // determineEncoderFeatures.
        features.setFeatures(determineEncoderFeatures(assignment,
                principal,
                encoderPrincipal,
                m_controller.getStreamService().getIndex(msg.getTo())));
        // Maximum supported height is set only when capabilities have been built and report one.
        getEncoderCapabilities(this)
                .flatMap(EncoderCapabilities::getMaxSupportedHeight)
                .ifPresent(features::setMaxSupportedHeight);
        // Licensed height and minimum frame step come from the assignment and are set whatever the
        // capabilities say.
        features.setMaxLicensedHeight(assignment.getMaxHeight());
        features.setMinFrameStep(assignment.getMinFrameStep());
        m_sys_log.debug("GetFeatures handled by cache: To: " + msg.getTo() + " From: " + msg.getFrom());
        return features;
    }

    /**
     * Rewrites the from field of bookmark responses before sending, so the client sees the server
     * rather than the encoder as sender.
     */
    public void routeResponse(final Response response) {
        mapFromToServer(response);
        sendResponse(response);
    }

    /**
     * Events pass a rate-limit check first; a rejected event is dropped or re-queued by that
     * check, not sent.
     */
    public void routeEvent(final EventWrapper event) {
        if (preSendCheck(event)) {
            sendEvent(event);
        }
    }

    /**
     * Only request_key_frame and bandwidth_adjust are rate limited; all other event names pass. An
     * event that cannot be parsed is dropped by returning false.
     */
    private boolean preSendCheck(final EventWrapper event) {
        String eventName = event.getCommandName();
        try {
            switch (eventName) {
                case "request_key_frame":
                    return shouldSendRequestKeyFrame(event);
                case "bandwidth_adjust":
                    return shouldSendBandwidthAdjust(event);
                default:
                    return true;
            }
        } catch (ParseException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while pre-send checking event.", e);
            return false;
        }
    }

    public abstract ControlData getControlData();

    /**
     * Sends a status event for a stream to this session's peer. The event's source is the stream's
     * configured name when the stream service knows it, and otherwise the owning component's name.
     */
    public void updateStreamStatus(final StreamID stream_id, final String status) {
        String source = stream_id.getOwner().getName();
        try {
            source = m_controller.getStreamService().get(stream_id.getStreamUUID()).map(EVStream::getName).orElse(source);
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while sending update stream state event: {}",
                    stream_id.getName(), e);
        }
        m_controller.routeEvent(new EventWrapper(new Status(stream_id.getName(),
                                                            status), m_id.getName(), source));
    }

    @Override
    public void registerChannels(SelectorInterface control_poller) throws RegisterChannelException {
    }

    /**
     * Runs one authenticate step. On success it binds the principal, enforces the viewer licence
     * count, updates lockout and last-seen data, completes authentication and audits the login. On
     * EVLoginException it maps the failure text to an error code, audits it, counts a failed login
     * where appropriate and resets the login manager. In any other state the request is echoed
     * with its authentication data cleared.
     */
    protected void processAuthenticate(Message message) {
        Authenticate auth_command = (Authenticate) message.getCommand();
        m_last_auth_error = null;
        // Authentication is accepted only while unauthenticated or while a password update is
        // pending; a second authenticate in OK state gets the cleared echo at the bottom.
        if (getState() == UNAUTHENTICATED_STATE || getState() == AUTH_PASSWORD_UPDATE_STATE) {
            try {
                // The login manager validates the credentials for this role and ID and returns the
                // Authenticate to send back. A failure arrives as EVLoginException.
                Authenticate authenticated = m_login_manager.processMessage(
                        (Authenticate) message.getCommand(),
                        getRole(), m_id);

                // A principal may be absent after a step that has not finished authenticating; the
                // bookkeeping below is then skipped.
                RBACPrincipal principal = m_login_manager.getPrincipal();
                if (principal != null) {
                    // Lockout threshold from the client security policy. The default 0 means
                    // lockout is off, which decides whether the failed-login counter is cleared
                    // below.
                    long maxFailedLogin = policyManager
                            .getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY,
                                    principal,
                                    "account_lock_out_on_failed_login",
                                    Long.class,
                                    0L);
                    // The role is upper-cased for the checks below; a missing role becomes
                    // "UNKNOWN" and takes the non-viewer path.
                    String id_role = (m_id.getRole() == null) ? "UNKNOWN" : m_id.getRole().toUpperCase();
                    // setPrincipal also copies the principal's domain into the ID and refreshes
                    // the lookup entry.
                    setPrincipal(principal);
                    // A viewer that is not an incompatible client only gets in if a viewer licence is available
                    if (id_role.equalsIgnoreCase("viewer") && !(this instanceof IncompatibleClientControlSession)) {
                        // The licence is marked as checked before the count test, whatever its
                        // outcome.
                        setLicenceChecked(true);
                        // The lookup admits the session only while the viewer count stays within
                        // the licensed count. On refusal the client gets no_licence and the method
                        // returns without authComplete, reset or authFailed.
                        if(!m_control_lookup.updateSessionIfAllowed(this,m_licenceManager.getLicensedCount())) {
                            Slf4jLoggerManager.getSystemLogger().warn("FAILED to get licence for: " + m_id.getName() + " role: viewer");
                            m_controller.routeResponse(new Response(message, "no_licence"));
                            return;
                        } else {
                            // After admission, a maintenance event is raised if the viewer count
                            // has reached the licence limit.
                            checkViewerLicenceUsage();
                        }
                    }
                    else {
                        // Otherwise just update the session in the control lookup table.
                        m_control_lookup.updateSession(this);
                    }
                    UserSettingsDAO userSettingsDB = AppDataManager.getInstance().getUserSettingsDB();
                    // The failed-login counter is cleared only for users and only when lockout is
                    // enabled, since the counter has no effect otherwise.
                    if (maxFailedLogin > 0 && principal.getType() == PrincipalType.User) {
                        userSettingsDB.clearFailedLoginCount(principal.getUuid());
                    }
                    // Last-seen time is stored in the user table for users and the encoder table
                    // for encoders. A database error for the encoder case is logged and does not
                    // fail the login.
                    if (principal.getType() == PrincipalType.User) {
                        userSettingsDB.setLastSeenTime(principal.getUuid(), System.currentTimeMillis());
                    } else if (principal.getType() == PrincipalType.Encoder) {
                        EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
                        try {
                            encoderSettingsDAO.setLastSeenTime(principal.getUuid(), System.currentTimeMillis());
                        } catch (SQLException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to set encoder last seen time", e);
                        }
                    }

                    // The principal's domain UUID is resolved to a domain name and set as the
                    // active domain; a domain that cannot be found leaves the active domain
                    // unchanged.
                    Optional<RBACPrincipal> domainName = m_pmp.getPrincipal(principal.getDomain());
                    domainName.map(RBACPrincipal::getName).ifPresent(m_id::setActiveDomain);
                    // The subclass finishes authentication first; then the principal's UUID and
                    // name are added to the reply data.
                    authComplete(authenticated);
                    authenticated.addAuthenticationData("uuid", principal.getUuid().toString());
                    authenticated.addAuthenticationData("username", principal.getName());
                    // Counts successful viewer logins for the new-connections metric.
                    if (id_role.equalsIgnoreCase("viewer"))
                        m_new_viewers_meter.mark();
                    // Success audit entry; fields that cannot be resolved are recorded as
                    // "UNKNOWN".
                    m_login_manager
                            .recordLogin(AuditLogType.SUCCESSFUL_LOGIN,
                                    new LoginMetaData(m_login_manager.getUsername().orElse("UNKNOWN"),
                                            m_login_manager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                                            "TVI",
                                            ((InetSocketAddress) m_id.getRemoteAddress()).getHostString(),
                                            m_id.getMetaDataClientString(),
                                            System.currentTimeMillis()));
                }
                // Also reached when no principal was returned, in which case the login manager's
                // Authenticate is returned without the bookkeeping above.
                Response response = new Response(authenticated, message.getFrom(), message.getTo());
                m_controller.routeResponse(response);
                return;
            } catch(SystemEventProcessException e) {
                m_sys_log.warn("Authentication failed, exception thrown: " + m_id.getName() + ", " + e.getMessage());
            } catch (EVLoginException e) {
                // The username comes from the login manager, or failing that from the username
                // field of the submitted authentication data.
                String username = m_login_manager.getUsername().orElse(null);
                String userAgent = null;
                Map<String, String> authData = auth_command.getAuthenticationData();
                if (username == null && authData != null) {
                    username = authData.get("username");
                }

                // do not log user agent for encoders
                if (!m_id.getRole().equalsIgnoreCase("encoder")) {
                     userAgent = m_id.getMetaDataClientString();
                }

                // Failed logins go to the access log with the reason text from the exception.
                LogHelper.LogEntryToAccessLog( username,
                                               m_id.getRemoteAddress().toString(),
                                               userAgent,
                                               AccessLogInfo.AccessLogAction.LOGIN_FAIL,
                                               e.getMessage(),
                                               null);
                m_sys_log.warn("Authentication failed, exception thrown: {}, {}", m_id.getName(), e.getMessage());
                // The unsuccessful-login audit entry records the result code name as its first
                // field.
                m_login_manager.recordLogin(AuditLogType.UNSUCCESSFUL_LOGIN,
                        new LoginMetaData(e.getResult().getCode().name(),
                                m_login_manager.getUsername().orElse("UNKNOWN"),
                                m_login_manager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                                "TVI",
                                ((InetSocketAddress) m_id.getRemoteAddress()).getHostString(),
                                m_id.getMetaDataClientString(),
                                System.currentTimeMillis()));

                // The exception message is matched by exact text against known failures, each
                // mapped to the error code sent to the client and kept in m_last_auth_error.
                // Messages that match none fall to the generic branch.
                if (e.getMessage() != null && e.getMessage().equals("Login failed, already logged in on a different machine.")) {
                    m_last_auth_error = "name_in_use";
                    m_controller.routeResponse(new Response(message, "name_in_use"));
                } else if (e.getMessage()!=null && e.getMessage().equals("Login failed, the account has been locked due to too many failed login attempts.")) {
                    m_last_auth_error = "account_locked";
                    m_controller.routeResponse(new Response(message, "account_locked"));
                } else if (e.getMessage()!=null && e.getMessage().equals("Login failed, the account has been disabled by an administrator.")) {
                    m_last_auth_error = "account_disabled";
                    m_controller.routeResponse(new Response(message, "account_disabled"));
                } else if (e.getMessage()!=null && e.getMessage().equals("Login failed, the account has been made inactive as it has not logged in for too long a time.")) {
                    m_last_auth_error = "account_inactive";
                    m_controller.routeResponse(new Response(message, "account_inactive"));
                } else if (e.getMessage() != null && e.getMessage().equals("password_reuse" ) ) {
                    m_last_auth_error = "password_reuse";
                    m_controller.routeResponse(new Response(message, "password_reuse"));
                } else if (e.getMessage() != null && e.getMessage().equals("password_too_short" ) ) {
                    m_last_auth_error = "password_too_short";
                    m_controller.routeResponse(new Response(message, "password_too_short"));
                } else if (e.getMessage() != null && e.getMessage().equals("password_requires_non_alpha" )) {
                    m_last_auth_error = "password_requires_non_alpha";
                    m_controller.routeResponse(new Response(message, "password_requires_non_alpha"));
                } else if (e.getMessage() != null && e.getMessage().equals("password_requires_numeric" )) {
                    m_last_auth_error = "password_requires_numeric";
                    m_controller.routeResponse(new Response(message, "password_requires_numeric"));
                } else if (e.getMessage() != null && e.getMessage().equals("password_requires_upper_case" )) {
                    m_last_auth_error = "password_requires_upper_case";
                    m_controller.routeResponse(new Response(message, "password_requires_upper_case"));
                } else {
                    // Generic failures take the result's error code, or "authentication_failed"
                    // when there is no result.
                    LoginResult result = e.getResult();
                    m_last_auth_error = (result != null) ? result.getCode().getError() : "authentication_failed";
                    // A failed additional factor answers with a fresh Authenticate that may carry
                    // the factor details. The failed-login count goes up only when no details came
                    // back or they mention invalid_code.
                    if ("additional_factor_failed".equals(e.getMessage())) {
                        Authenticate temp = new Authenticate();
                        if (e.getAdditionalFactor()!=null) {
                            temp.addCdataAuthenticationData("additional_factor", e.getAdditionalFactor());
                        }
                        if (e.getAdditionalFactor()==null || e.getAdditionalFactor().contains("invalid_code")) {
                            incrementFailedLogin(username);
                        }
                        m_controller.routeResponse(new Response(temp, message.getFrom(), message.getTo(),
                                "additional_factor_failed"));
                    } else {
                        // Every other generic failure counts toward the lockout.
                        incrementFailedLogin(username);
                        m_controller.routeResponse(new Response(message, m_last_auth_error));
                    }
                }
            }
            // Any failure that reaches here resets the login manager and tells the subclass, so
            // the next attempt starts clean.
            m_login_manager.reset();
            authFailed();
        } else {
            ((Authenticate) message.getCommand()).setAuthenticationData(new HashMap<>());
            m_controller.routeResponse(new Response(message));
        }
    }

    /**
     * Adds one failed login for the named principal, trying the name first and then the name as an
     * email address. An ambiguous email is logged and counts nothing. Only User principals are
     * counted, and the policy's lockout threshold is passed to the DAO with the increment.
     */
    private void incrementFailedLogin(String username) {
        Optional<RBACPrincipal> userPrincipal = m_pmp.getPrincipal(username);
        if (!userPrincipal.isPresent()) {
            try {
                userPrincipal = m_pmp.getPrincipalByEmail(username);
            } catch (RBACAmbiguousIdentifierException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Got exception while processing login - invalid principal email", e);
            }
        }
        if (userPrincipal.map(RBACPrincipal::getType).map(PrincipalType.User::equals).orElse(false)) {
            long accountLockout = policyManager.getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY,
                                                                      userPrincipal.get(),
                                                                      "account_lock_out_on_failed_login",
                                                                      Long.class, 0L);
            UserSettingsDAO userSettingsDB = AppDataManager.getInstance().getUserSettingsDB();
            userSettingsDB.incrementFailedLoginCount(userPrincipal.get().getUuid(), accountLockout);
        }
    }
    /**
     * Checks if the number of viewer licences in use has reached the licensed count and, if so,
     * sends a maintenance system event.
     */
    public void checkViewerLicenceUsage() {
        // Both counts come from the licence manager. For example licensed 10 and 10 in use raises
        // the event, while 9 in use does not.
        int licensed = m_licenceManager.getLicensedCount();
        int viewers = m_licenceManager.countViewerLicences();

        // Send the notification once the viewers in use reach the licensed count
        if(viewers >= licensed) {
            sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_ZERO_REMAINING_VIEWER_LICENCES);
        }
    }

    protected abstract void authComplete(Authenticate auth) throws SystemEventProcessException;

    protected abstract void authFailed();

    /**
     * Records a connection in the access log and, for encoders, raises SE_ENCODER_CONNECTED
     * through handleSystemEvent first. An exception from that handler propagates before the
     * access-log entry is written. Roles other than encoder and viewer are not logged.
     */
    protected void sendConnectedEvent() throws SystemEventProcessException {
        AccessLogInfo.AccessLogAction action = null;
        ConnectMetadata metadata = null;
        // The FIPS flag comes from the stored hello; a session without one reports false.
        final boolean isFipsCapable = getHello().map(h -> h.getFipsCapable()).orElse(Boolean.FALSE);
        switch(getRole()) {
        case Control.ENCODER_ROLE:
            action = AccessLogInfo.AccessLogAction.CONNECT_ENCODER;
            SystemEvent ese = new SystemEvent();
            ese.setType(SystemEvent.SystemEventType.SE_ENCODER_CONNECTED);
            ese.setTime(System.currentTimeMillis());
            ese.setSource(getID().getName());
            ese.setDomain(m_id.getDomainUUID());
            handleSystemEvent(ese);
            // Encoder metadata records FIPS capability, whether the link is secure, and the
            // encryption in use.
            metadata = new EncoderConnectMetadata(isFipsCapable,isSecure(),getEncryption());
            break;
        case Control.VIEWER_ROLE:
            action = AccessLogInfo.AccessLogAction.CONNECT_USER;
            // Viewer metadata adds the client application, version, OS and browser reported by the
            // ID.
            metadata = new ViewerConnectMetadata(isFipsCapable,
                                                  isSecure(),
                                                  getEncryption(),
                                                  m_id.getMetaDataAppName(),
                                                  m_id.getMetaDataAppVersion(),
                                                  m_id.getMetaDataOSName(),
                                                  m_id.getMetaDataBrowserName());
            break;
        default:
            break;
        }

        if(null != action) {
            LogHelper.LogEntryToAccessLog(getPrincipalName(),
                                          m_id.getRemoteAddress().toString(),
                                          m_id.getMetaDataClientString(),
                                          action,
                                          null,
                                          null,
                                          metadata);
        }
    }

    /**
     * Encoders raise SE_ENCODER_DISCONNECTED marked as maintenance. Encoders and viewers get an
     * access-log entry only when a principal was bound, since unauthenticated sessions have no
     * name to log.
     */
    @SneakyThrows
    protected void sendDisconnectEvent() throws SystemEventProcessException {
        AccessLogInfo.AccessLogAction action = null;
        switch(getRole()) {
        case Control.ENCODER_ROLE:
            action = AccessLogInfo.AccessLogAction.DISCONNECT_ENCODER;
            SystemEvent ese = new SystemEvent();
            ese.setType(SystemEvent.SystemEventType.SE_ENCODER_DISCONNECTED);
            ese.setTime(System.currentTimeMillis());
            ese.setSource(m_id.getName());
            ese.addParam("maintenance", "true");
            handleSystemEvent(ese);
            break;
        case Control.VIEWER_ROLE:
            action = AccessLogInfo.AccessLogAction.DISCONNECT_USER;
            break;
        default:
            break;
        }

        if(null != action && null != m_principal) {
            LogHelper.LogEntryToAccessLog(getPrincipalName(),
                                          m_id.getRemoteAddress().toString(),
                                          m_id.getMetaDataClientString(),
                                          action,
                                          null,
                                          null,
                                          null);
        }

    }

    /**
     * Only encoders raise a reconnect system event; other roles do nothing here.
     */
    @SneakyThrows
    protected void sendReConnectedEvent() throws SystemEventProcessException {
        switch(getRole()) {
        case Control.ENCODER_ROLE:
            SystemEvent ese = new SystemEvent();
            ese.setType(SystemEvent.SystemEventType.SE_ENCODER_RECONNECT);
            ese.setTime(System.currentTimeMillis());
            ese.setSource(getID().getName());
            ese.setDomain(m_id.getDomainUUID());
            handleSystemEvent(ese);
            break;
        default:
            break;
        }
    }

    /**
     * Subclasses can override this to change the source name of maintenance events.
     */
    protected String getEventSourceName() {
        return getID().getName();
    }

    /**
     * Convenience overload with no extra parameters.
     */
    public void sendMaintenanceSystemEvent(SystemEvent.SystemEventType eventType) {
        sendMaintenanceSystemEvent(eventType,Collections.emptyMap());
    }

    /**
     * Builds a maintenance SystemEvent from this session with the given parameters, sets
     * maintenance=true, and hands it to the controller's sendEventToCams with the principal's
     * name.
     */
    public void sendMaintenanceSystemEvent(SystemEvent.SystemEventType eventType, Map<String,String> params) {
        SystemEvent se = new SystemEvent();
        se.setType(eventType);
        se.setTime(System.currentTimeMillis());
        se.setSource(getEventSourceName());
        se.setDomain(m_id.getDomainUUID());
        se.setParams(params);
        se.addParam("maintenance", "true");
        m_controller.sendEventToCams(se, -1, getPrincipalName());
    }

    /**
     * Maps an OS string to a generic device label, for example "iOS 17.2" → "Apple device" and
     * "Android 14" → "Android device"; anything else gives "Unknown device".
     */
    private static String generateNickName(String deviceOS) {
        String deviceName = "Unknown device";
        if (deviceOS.startsWith("iOS")) {
            deviceName = "Apple device";
        }
        else if (deviceOS.startsWith("Android")) {
            deviceName = "Android device";
        }
        return deviceName;
    }

    /**
     * Registers the authenticated user's mobile device with the controller for push notifications,
     * using the token, device ID and a display name from the ID's metadata. Nothing happens
     * without a principal or a token.
     */
    protected void registerForPush() {
        if (null != m_principal) {
            // Only iOS and Android devices are registered for push notifications.
            if (m_id.getMetaDataOSName().startsWith("iOS") || m_id.getMetaDataOSName().startsWith("Android")) {
                String tp_device_token = m_id.getMetaDataValue("token");
                String tp_device_id = m_id.getMetaDataValue("deviceId");

                // An empty token means the app supplied none, so there is nothing to register.
                if (tp_device_token.length() > 0) {
                    // Possible device name from the control data
                    String deviceName = m_id.getMetaDataValue("devicename");

                    // If the devicename is still blank fall back to the model
                    if (StringUtils.isEmpty(deviceName)) {
                        deviceName = m_id.getMetaDataValue("model");
                    }

                    // If the device name is still blank fall back to a generic name for the OS
                    if (StringUtils.isEmpty(deviceName)) {
                        // Final fallback when neither a device name nor a model was sent.
                        deviceName = m_id.getMetaDataOSName().startsWith("Android") ? "Android device" : "iOS device";
                    }

                    // register this user/device base on tp_device_id
                    m_controller.registerForPush(tp_device_token, deviceName, tp_device_id, m_id.getMetaDataOSName(), m_principal);
                }
            }
        }
    }

    /**
     * Entry point for messages from the peer. A message naming another sender is refused. A
     * message addressed elsewhere is forwarded, except get_features, which the server answers. A
     * message addressed to the server, or with no target, is filtered and dispatched through
     * processMessage.
     */
    public void handleMessage(Message msg) throws IOException, SystemEventProcessException {
        // An empty or missing from is accepted; only a from that names someone other than this
        // session is refused with unknown_error.
        if (msg.getFrom() != null && msg.getFrom().length() > 0) {
            if (!msg.getFrom().equals(m_id.getName())) {
                // Reject messages whose sender doesn't match this session.
                Response r = new Response(msg, "unknown_error");
                m_controller.routeResponse(r);
                return;
            }
        }

        // Messages with no target or the server's own name are handled locally, further down.
        String servername = Configuration.getProperty("server_name");
        if (msg.getTo() != null &&
            !msg.getTo().equals("") &&
            !msg.getTo().equals(servername)) {

            try {
                // Parsed up front so that error responses built below can carry the command. A
                // parse failure is only logged.
                msg.createCommand();
            } catch (ParseException e) {
                m_sys_log.warn("Could not parse message.");
            }

            // Without an ID the session cannot be a source for routing.
            if (m_id == null) {
                m_sys_log.warn("Cannot route " + msg.getCommandName() + " message to: " + msg.getTo() + ". unknown route, id is null.");
                Response r = new Response(msg, "unknown_route");
                m_controller.routeResponse(r);
                return;
            }

            // Answer GetFeatures here, also for encoders that aren't online.
            if (msg.getCommandName().equalsIgnoreCase("get_features")) {
                try {
                    String to = msg.getTo();
                    try {
                        // The target may be a stream; it is mapped to its encoder so offline
                        // encoders still get features computed from stored data.
                        to = m_controller.getStreamService().encoderNameForStream(msg.getTo()).orElse(to);
                    } catch (StreamException e) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing GetFeatures for offline encoder: ", e);
                    }

                    GetFeatures cmd = handleEncoderFeatures(getPrincipalName(), to, msg);
                    Response resp = new Response(cmd, msg.getFrom(), msg.getTo());
                    m_controller.routeResponse(resp);
                } catch (AccessControlException ace) {
                    m_sys_log.warn("Got AccessControlException while trying to process GetFeatures for offline encoder: ", ace);
                    Response resp = new Response(msg, "not_authorized");
                    m_controller.routeResponse(resp);
                } catch (Exception e) {
                    m_sys_log.warn("Got exception while trying to process GetFeatures for offline encoder: ", e);
                    Response resp = new Response(msg, "unknown_error");
                    m_controller.routeResponse(resp);
                }
                return;
            }

            String result = null;
            // The controller returns null on success or an error code string, which becomes the
            // error of the reply to the sender.
            if ((result = m_controller.routeMessage(msg)) != null) {
                m_sys_log.warn("Cannot route {} message to: '{}' error = {}", msg.getCommandName(), msg.getTo(), result);
                try {
                    msg.createCommand();
                } catch (ParseException e) {
                    m_sys_log.warn("Could not parse message in order to send error response", e);
                }
                Response r = new Response(msg, result);
                m_controller.routeResponse(r);
            }

            return;
        }

        try {
            // Server filters may throw, for example CameraLicenceException, which stops the
            // message before it is parsed and dispatched.
            filterServerMessage(msg);

            msg.createCommand();
            processMessage(msg);

        } catch (ParseException e) {
            m_sys_log.warn("Could not parse message: " + msg.getCommandName());
        } catch (CameraLicenceException e) {
            m_sys_log.warn("Blocked message - exceeds_camera_licence. msg: " + msg.getCommandName() + " From:  " + msg.getFrom() + " To: " + msg.getTo());
            Response response = new Response(msg.getCommand(), msg.getFrom(), msg.getTo(), "exceeds_camera_license");
            m_controller.routeResponse(response);
        } catch (Exception e) {
            m_sys_log.warn("Could not parse message: " + msg.getCommandName(), e);
        }
    }

    @SneakyThrows
    public void processMessage(Message msg) throws IOException {

        String cmd_name = msg.getCommand().getCommandName();

        if (cmd_name.equals("authenticate")) {
            this.processAuthenticate(msg);
        } else if (cmd_name.equals("get_stream")) {
            this.processGetStream(msg);
        } else if (cmd_name.equals("drop_stream")) {
            this.processDropStream(msg);
        } else if (cmd_name.equals("stream_info")) {
            this.processStreamInfo(msg);
        } else if (cmd_name.equals("camera_control_info")) {
            this.processCameraControlInfo(msg);
        } else if (cmd_name.equals("connection_info")) {
            this.processConnectionInfo(msg);
        } else if (cmd_name.equals("control_info")) {
            this.processControlInfo(msg);
        } else if (cmd_name.equals("component_info")) {
            this.processComponentInfo(msg);
        } else if (cmd_name.equals("get_logs")) {
            // Command names kept for compatibility that the server does not support.
            Response r = new Response(msg, "not_implemented");
            m_controller.routeResponse(r);
        } else if (cmd_name.equals("get_stastics")) {
            Response r = new Response(msg, "not_implemented");
            m_controller.routeResponse(r);
        } else if (cmd_name.equals("get_settings")) {
            this.processGetSettings(msg);
        } else if (cmd_name.equals("publish")) {
            this.processPublish(msg);
        } else if (cmd_name.equals("unpublish")) {
            this.processUnpublish(msg);
        } else if (cmd_name.equals("update_publish")) {
            this.processUpdatePublish(msg);
        } else if (cmd_name.equals("keep_alive")) {
            this.processKeepAlive(msg);
        } else if (cmd_name.equals("time")) {
            this.processTime(msg);
        } else if (cmd_name.equals("get_encoder_status")) {
            this.processGetEncoderStatus(msg);
        } else if (cmd_name.equals("register_interest")) {
            this.processRegisterInterest(msg);
        } else if (cmd_name.equals("remove_interest")) {
            this.processRemoveInterest(msg);
        } else if (cmd_name.equals("system_event")) {
            this.processSystemEvent(msg);
        } else if (cmd_name.equals("power_save_notify")) {
            this.processPowerSaveNotify(msg);
        } else if (cmd_name.equals("get_archive_bookmarks")) {
            this.processGetBookmarks(msg);
        } else if (cmd_name.equals("add_archive_bookmark")) {
            this.processAddBookmark(msg);
        } else if (cmd_name.equals("delete_archive_bookmark")) {
            this.processDeleteBookmarks(msg);
        } else if (cmd_name.equals("add_camera_preset_info")) {
            this.processAddCameraPresetInfo(msg);
        } else if (cmd_name.equals("get_preset_info")) {
            this.processGetCameraPresetInfo(msg);
        } else if (cmd_name.equals("get_encoder_settings")) {
            this.processGetEncoderSettings(msg);
        } else if (cmd_name.equals("set_encoder_settings")) {
            this.processSetEncoderSettings(msg);
        } else if (cmd_name.equals("get_log_entries")) {
            this.processGetLogEntries(msg);
        } else if (cmd_name.equals("list_activations") || cmd_name.equals("set_activation") || cmd_name.equals("set_nickname")
                || cmd_name.equals("hide_activation")) {

            // Retired activation commands get an explicit deprecated error rather than
            // invalid_command.
            Response r = new Response(msg, "deprecated");
            this.m_controller.routeResponse(r);

        } else if (cmd_name.equals("operations")) {
            this.processOperations(msg);
        } else if (cmd_name.equals("get_operations_message")) {
            this.processGetOpsMsg(msg);
        } else if (cmd_name.equals("get_operations_message_block")) {
            this.processGetOpsMsgBlock(msg);
        } else if (cmd_name.equals("get_last_operations_message_id")) {
            this.processGetLastOpsMsgId(msg);
        } else if ("rest_api_command".equals(cmd_name)) {
            processRestAPICommand(msg);
        } else if ("hello".equals(cmd_name) || "switch_stream".equals(cmd_name)) {
            // hello and switch_stream are not accepted once the session is running; an IOException
            // naming the command is thrown to the caller.
            throw new IOException("Invalid Command received: " + cmd_name + ", closing session");
        } else if (cmd_name.equals("goodbye")) {
            this.processGoodbye(msg);
        } else if (cmd_name.equals("get_alarm_actions")) {
            // Alarm queries are accepted without a reply.
        } else if (cmd_name.equals("get_encoders_for_alarm_action")) {
        } else if (cmd_name.equals("get_alarm_actions_for_encoder")) {
        } else if (cmd_name.equals("get_encoders_with_contact_triggers")) {
        } else if (cmd_name.equals("get_license")) {
            this.processGetLicense(msg);
        } else if (cmd_name.equals("get_deep_sleep_time")) {
            this.processGetDeepSleepSettings(msg);
        } else if (cmd_name.equals("request_license")) {
            this.processRequestLicense(msg);
        } else if (cmd_name.equals("get_license_allocations")) {
            this.processGetLicenseAllocations(msg);
        } else if (cmd_name.equals("get_license_info")) {
            this.processGetLicenseInfo(msg);
        } else if (cmd_name.equals("generate_device_password")) {
            this.processGenerateDevicePassword(msg);
        } else {
            Response r = new Response(msg, "invalid_command");
            m_controller.routeResponse(r);
        }

    }

    /**
     * Lists, for each licence edition, its class and level and the number of free licences in the
     * pool of its product. An optional class name in the request narrows the list to that class.
     * State 4 is refused with not_authenticated.
     */
    protected void processGetLicenseAllocations(Message incomingMessage) {

        GetLicenseAllocations getLicenseAllocations = (GetLicenseAllocations) incomingMessage.getCommand();

        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            return;
        }

        final Map<Product, LicencePool> pools = m_licenceManager.getAllPools();

        // An unknown or missing class name gives null and leaves the list unfiltered.
        final LicenceClass classFilter = LicenceClass.fromClassName(getLicenseAllocations.getLicenseClass());

        Stream<LicenceEdition> stream = Stream.of(LicenceEdition.copyValues());

        if (classFilter != null) {
            stream = stream.filter(licenseDefinition -> licenseDefinition.getLicenceClass().equals(classFilter));
        }

        final List<LicenseAllocation> allocations = stream.map(licenseDefinition -> {

            final LicenseAllocation licenseAllocation = new LicenseAllocation();

            licenseAllocation.setLicenseClass(licenseDefinition.getLicenceClass().getClassName());
            licenseAllocation.setLicenseLevel(licenseDefinition.getLevel() == null ? null : licenseDefinition.getLevel().getLevelName());
            // UNLICENSED has no pool, so its entry is sent without a count.
            if (licenseDefinition != LicenceEdition.UNLICENSED) {
                // Pools are keyed by product; each edition reads the free count of its product's
                // pool.
                final LicencePool pool = pools.get(licenseDefinition.getProduct());
                licenseAllocation.setLicenseCount(pool.getFree());
            }

            return licenseAllocation;

        }).collect(Collectors.toList());

        getLicenseAllocations.setAllocations(allocations);

        Response resp = new Response(getLicenseAllocations, incomingMessage.getFrom(), incomingMessage.getTo());

        this.m_controller.routeResponse(resp);
    }

    /**
     * Describes every licence edition, with restrictions and the extensions it supports. State 4
     * is refused with not_authenticated.
     */
    protected void processGetLicenseInfo(Message incomingMessage) {

        GetLicenseInfo getLicenseInfo = (GetLicenseInfo) incomingMessage.getCommand();

        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            return;
        }

        final List<LicenseInfo> licenseDefinitions = new ArrayList<>();

        getLicenseInfo.setInfo(licenseDefinitions);

        for (LicenceEdition definition : LicenceEdition.copyValues()) {
            licenseDefinitions.add(mapLicenceDefinitionToInfo(definition));
        }

        Response resp = new Response(getLicenseInfo, incomingMessage.getFrom(), incomingMessage.getTo());

        this.m_controller.routeResponse(resp);
    }

    /**
     * Creates a device password for the authenticated principal and returns it encrypted for the
     * device, together with its salt and ID. The principal's stored SCRAM server key is the
     * encryption key. Sessions without authentication or without a custom host ID are refused, and
     * only protocol version "1" is supported.
     */
    protected void processGenerateDevicePassword(Message incomingMessage) {
        GenerateDevicePassword generateDevicePassword = (GenerateDevicePassword) incomingMessage.getCommand();

        if (getState() == UNAUTHENTICATED_STATE || StringUtils.isEmpty(getCustomHostId())) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        // The versions list is split on commas without trimming, for example "1,2" gives ["1","2"]
        // and is accepted, while "2, 1" gives ["2"," 1"] and is not.
        List<String> versions = Arrays.asList(generateDevicePassword.getSupportedVersions().split(","));
        if (versions.contains("1")) {
            try {
                ScramPassword scramPassword = AppDataManager.getInstance().getScramPasswordDAO().get(getPrincipal().getUuid());
                // Without a stored SCRAM record there is no server key to encrypt with, so the
                // request fails with server_error.
                if (scramPassword == null) {
                    this.m_controller.routeResponse(
                            new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                                    "server_error"));
                    return;
                } else {
                    // Generate Encoder Device Password
                    DevicePassword password = this.m_controller.getDevicePasswordService().createPassword(getPrincipal(),
                            getCustomHostId(), "System Generated");
                    // A fresh 16-byte salt is generated for each request. The password's UTF-8
                    // bytes are encrypted with it and the server key, and both are returned
                    // Base64-encoded.
                    byte[] encoderSalt = PasswordUtils.generateSalt(16);
                    byte[] key = PasswordUtils.encryptDevicePassword(encoderSalt, scramPassword.getServerKey().toCharArray(),
                            password.getPassword().getBytes("UTF8"));

                    generateDevicePassword.setPassword(Base64.encodeBase64String(key));
                    generateDevicePassword.setSalt(Base64.encodeBase64String(encoderSalt));
                    generateDevicePassword.setId(password.getPasswordId());
                    this.m_controller.routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(),
                            incomingMessage.getTo()));
                }

            } catch (UnsupportedEncodingException | DevicePasswordServiceException e) {
                this.m_controller.routeResponse(
                        new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                                "server_error"));
            } catch (RuntimeException e) {
                this.m_controller
                        .routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(),
                                incomingMessage.getTo(), "server_error"));
            }
        } else {
            this.m_controller
                    .routeResponse(new Response(generateDevicePassword, incomingMessage.getFrom(), incomingMessage.getTo(),
                            "no_supported_version"));
        }

    }

    /**
     * Maps a licence edition to its wire description. Every supported extension is listed with the
     * count "0", since an edition by itself grants no extension units.
     */
    protected LicenseInfo mapLicenceDefinitionToInfo(final LicenceEdition licenseEdition) {

        final LicenseInfo info = new LicenseInfo();

        info.setLicenseClass(licenseEdition.getLicenceClass().getClassName());
        info.setLicenseLevel(licenseEdition.getLevel() == null ? null : licenseEdition.getLevel().getLevelName());
        info.setRestrictions(licenseEdition.getSettings());
        info.setExtensions(Stream.of(LicenceExtension.getAll()).filter(ext -> ext.supports(licenseEdition))
                .collect(Collectors.toMap(LicenceExtension::name, ext -> Integer.toString(0))));

        return info;
    }

    /**
     * Lets a peer ask for a licence of a given class, level, count and extensions. State 4 is
     * refused. A peer that already holds a licensed class gets license_conflict. On success the
     * new assignment is stored on the session, the request is echoed and licenceAllocated runs. On
     * failure the stored assignment is reloaded and the error is returned.
     */
    protected void processRequestLicense(Message incomingMessage) {

        RequestLicense requestLicense = (RequestLicense) incomingMessage.getCommand();

        if (getState() == 4) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        // A second request cannot replace an existing licence; only unlicensed or unassigned
        // sessions may request one.
        if (m_licence != null && m_licence.getEdition().getLicenceClass() != LicenceClass.UNLICENSED) {
            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));
            return;
        }

        final LicenceClass requestedClass = LicenceClass.fromClassName(requestLicense.getLicenseClass());
        if (requestedClass != null) {

            // Marked as checked once a known class is requested, whether or not assignment
            // succeeds.
            setLicenceChecked(true);

            final LicenceLevel level = LicenceLevel.fromLevelName(requestLicense.getLicenseLevel());

            // Attempt to determine the LicenceEdition.
            final LicenceEdition definition;
            try {
                // A class and level pair that maps to no edition fails allocation.
                definition = LicenceEdition.fromTypes(requestedClass, level);
            } catch (Exception ex) {
                this.m_controller.routeResponse(new Response(incomingMessage, "license_allocation_failed"));
                return;
            }

            final int count = requestLicense.getLicenseCount();

            // Parse requested extensions from the incoming message.
            final LicenceExtensionEntry[] requestedExtensions
                    = requestLicense.getLicenceExtensions().entrySet().stream()
                            .map(entry -> entry.getKey() + ":" + entry.getValue())
                            .map(LicenceExtensionEntry::parse)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .toArray(LicenceExtensionEntry[]::new);

            // On success the assignment is reloaded from storage so that m_licence holds exactly
            // what was saved.
            if (m_licenceManager.assignLicence(m_principal, definition, count, requestedExtensions)) {

                final Licence assignment = LicenceManager.loadAssignment(m_principal.getUuid());

                setLicence(assignment);

                final Response response = new Response(requestLicense, incomingMessage.getFrom(), incomingMessage.getTo());
                this.m_controller.routeResponse(response);
                licenceAllocated();
                return;
            } else {
                // After a failed assignment the stored assignment is reloaded so the session still
                // reflects what storage holds.
                final Licence not_assigned = LicenceManager.loadAssignment(m_principal.getUuid());
                setLicence(not_assigned);
                this.m_controller.routeResponse(new Response(incomingMessage, "license_allocation_failed"));
                return;
            }

        } else {
            // An unknown class name also answers license_conflict, after the stored assignment is
            // reloaded.
            Licence not_assigned = LicenceManager.loadAssignment(m_principal.getUuid());
            setLicence(not_assigned);
            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));
        }
    }

    /**
     * Review the expected and actual license of this device and take suitable action.
     * 
     * @param incomingMessage the incoming response containing the expected license
     */
    @SneakyThrows
    protected void processGetLicense(Message incomingMessage) throws SystemEventProcessException {

        // Compares the licence class the encoder expects with the one provisioned for it. Where
        // the class allows it, a missing licence is auto-assigned. The outcome is not_licensed
        // with SE_ENCODER_UNLICENCED, license_conflict with SE_ENCODER_LICENCE_CONFLICT, or the
        // licence details followed by licenceAllocated.
        Slf4jLoggerManager.getSystemLogger().warn("Get license request for {}", incomingMessage.getFrom());

        // Encoder's expectation
        final GetLicense getLicense = (GetLicense) incomingMessage.getCommand();

        if (getState() == 4) {
            Response resp = new Response(incomingMessage, "not_authenticated");
            this.m_controller.routeResponse(resp);
            Slf4jLoggerManager.getSystemLogger().warn("Can't get license for {} NOT_AUTHENTICATED", incomingMessage.getFrom());
            return;
        }

        // The provisioned assignment is reloaded from storage before the comparison.
        m_licence = LicenceManager.loadAssignment(m_principal.getUuid());
        LicenceClass expectedClass = LicenceClass.fromClassName(getLicense.getLicenseClass());

        Slf4jLoggerManager.getSystemLogger().info("Expected license for {} {} {}", incomingMessage.getFrom(), getLicense.getLicenseClass(), expectedClass);

        // An unknown or missing expected class is treated as UNLICENSED.
        if (expectedClass == null) {
            expectedClass = LicenceClass.UNLICENSED;
        }
        // The expected class is stored so that mismatch checks elsewhere, such as
        // hasClassMismatch, can use it.
        LicenceManager.storeExpectedClass(m_principal.getUuid(), expectedClass);

        // Store supported extensions.
        Set<LicenceExtension> supportedExtensions = getEncoderCapabilities(this)
                .map(EncoderCapabilities::getSupportedExtensions)
                .orElse(Collections.emptySet());

        // Supported extensions come from capabilities, or an empty set when none are built, and
        // are stored before the licence is reviewed. A database failure aborts the whole check.
        try {
            m_licenceManager.setSupportedExtensions(m_principal.getUuid(),
                    supportedExtensions);
        } catch (SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Can't get license for {} failed to set supported extensions", incomingMessage.getFrom());
            throw new SystemEventProcessException("Failed to set supported extensions", ex);
        }

        // No provisioned license. Where the class allows it, attempt to
        // obtain one automatically.
        if (m_licence == null || m_licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {

            Slf4jLoggerManager.getSystemLogger().warn("No license assigned for {} {}", incomingMessage.getFrom(), m_licence);

            // Only classes marked multiple are auto-assigned, using the edition's default licence
            // count.
            if (expectedClass.isMultiple()) {

                Slf4jLoggerManager.getSystemLogger().warn("Auto assigning {} to {}", expectedClass, incomingMessage.getFrom());

                final LicenceEdition definition = expectedClass.getEdition();
                final int count = definition.getLicenceCount();
                if (m_licenceManager.assignLicence(m_principal, definition, count)) {
                    Slf4jLoggerManager.getSystemLogger().warn("Assign license for {} success", incomingMessage.getFrom());
                    m_licence = LicenceManager.loadAssignment(m_principal.getUuid());
                } else {
                    Slf4jLoggerManager.getSystemLogger().warn("Assign license for {} failed", incomingMessage.getFrom());
                }

            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Can't auto assign {} to {}", expectedClass, incomingMessage.getFrom());
            }

            // Review license
            if (m_licence == null || m_licence.getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {

                // Still not licensed. Send back not_licensed response
                this.m_controller.routeResponse(new Response(incomingMessage, "not_licensed"));

                // Raise SE_ENCODER_UNLICENCED and put the encoder into maintenance mode.
                final SystemEvent se = new SystemEvent();
                se.setType(SystemEvent.SystemEventType.SE_ENCODER_UNLICENCED);
                se.setTime(System.currentTimeMillis());
                se.setSource(getID().getName());
                se.setDomain(m_id.getDomainUUID());
                se.addParam("maintenance", "true");

                handleSystemEvent(se);

                Slf4jLoggerManager.getSystemLogger().warn("Encoder not licensed {}", incomingMessage.getFrom());
                return;
            }
        }

        Slf4jLoggerManager.getSystemLogger().info("License checked for {}", incomingMessage.getFrom());

        // Reached only with a licensed assignment.
        setLicenceChecked(true);

        // A provisioned class different from the expected one is a conflict; settings and alarm
        // rules are not requested.
        if (m_licence.getEdition().getLicenceClass() != expectedClass) {

            m_sys_log.warn("Encoder '{}' requested a licence class other than provisioned class: requested: {}, provisioned: {}",
                    (m_principal == null ? "(null)" : m_principal.getName()), expectedClass, m_licence.getEdition().getLicenceClass());

            this.m_controller.routeResponse(new Response(incomingMessage, "license_conflict"));

            final SystemEvent se = new SystemEvent();
            se.setType(SystemEvent.SystemEventType.SE_ENCODER_LICENCE_CONFLICT);
            se.setTime(System.currentTimeMillis());
            se.setSource(getID().getName());
            se.setDomain(m_id.getDomainUUID());
            se.addParam("maintenance", "true");
            handleSystemEvent(se);

        } else {

            // Extensions the encoder does not support only produce a warning; the licence is still
            // granted.
            if (!supportedExtensions.containsAll(m_licence.getExtensions())) {
                m_sys_log.warn("Encoder '{}' provisioned a licence with extensions {} but only supports {}",
                        m_principal.getName(), m_licence.getExtensions().toString(), supportedExtensions);
            }

            getLicense.setLicenseInfo(mapLicenceInfo(m_licence));
            this.m_controller.routeResponse(new Response(getLicense, incomingMessage.getFrom(), incomingMessage.getTo()));
            licenceAllocated();
        }
    }

    /**
     * Runs once a licence is confirmed: asks the peer for settings and alarm rules, then replays
     * queued publish notifications in arrival order and clears the queue.
     */
    private void licenceAllocated() {

        // take steps following the license check
        sendGetSettings();
        sendGetAlarmRules();

        if (m_deferred_client_publish != null) {
            m_deferred_client_publish.forEach(m -> notifyClientsOfPublishEvent(m));
            m_deferred_client_publish.clear();
        }
    }

    /**
     * Replies with the principal's remaining deep-sleep time from the deep-sleep controller.
     */
    protected void processGetDeepSleepSettings(Message incomingMessage) {
        GetDeepSleepTime getDeepSleepTime = (GetDeepSleepTime) incomingMessage.getCommand();

        if (getState() == UNAUTHENTICATED_STATE) {
            this.m_controller.routeResponse(new Response(incomingMessage, "not_authenticated"));
            return;
        }

        getDeepSleepTime
                .setRemainingTime(AppDataManager.getInstance().getDeepSleepController().getRemainingSleepTime(m_principal));

        Response deepResponse = new Response(getDeepSleepTime, incomingMessage.getFrom(), incomingMessage.getTo());
        this.m_controller.routeResponse(deepResponse);
    }

    /**
     * Wire form of an assignment: class, level, count, restrictions, and each extension's key
     * mapped to its count as a string.
     */
    private LicenseInfo mapLicenceInfo(Licence licence) {
        LicenseInfo info = new LicenseInfo();
        info.setLicenseClass(licence.getEdition().getLicenceClass().getClassName());
        info.setLicenseLevel(licence.getEdition().getLevel() == null ? null : licence.getEdition().getLevel().getLevelName());
        info.setLicenseCount(licence.getCount());
        info.setRestrictions(licence.getSettings());
        info.setExtensions(licence.getExtensions()
                .stream()
                .collect(Collectors.toMap(
                        entry -> entry.getExtension().getKey(),
                        entry -> Integer.toString(entry.getCount()))));

        return info;
    }

    /**
     * Hands a rest_api_command for the cams endpoint to the controller with this session as
     * sender.
     */
    private void processCamsMessage(Message incomingMessage) {

        RestApiCommand cmd = (RestApiCommand) incomingMessage.getCommand();

        m_controller.sendMessageToCams(this, cmd);

    }

	/**
	 * Given a user, this method returns a list of {@link Feature} objects representing the features of the specified
	 * encoder, each given the user's permissions.
	 * 
	 * @param licence
	 *            Server's license
	 * @param requester
	 *            The User whose permissions determine the returned list.
	 * @param encoder
	 *            The Encoder in the context of which the returned features are valid.
	 * @param ptzPresetCount
	 *            the number of PTZ presets created on an encoder.
	 * 
	 * @return The possible features available to the User.
	 */
	private List<Feature> determineEncoderFeatures(Licence licence, RBACPrincipal requester, RBACPrincipal encoder,
			int ptzPresetCount)
	{
		// Create the list
		List<Feature> features = new LinkedList<>();

		// Set of permissions
		Set<PermissionType> permissions = m_acp.getPermissions(requester, encoder);

		// Returns 1 if the given permission is held, otherwise 0.
		Function<PermissionType, Integer> getPermissionValue = (PermissionType p) ->
		{
			// Features receive permission flags as numbers: 1 when the requester holds the
			// permission on the encoder, otherwise 0.
			if (permissions.contains(p))
			{
				return 1;
			}

			return 0;
		};

		// DeepSleepFeature reads the encoder's stored settings through this DAO.
		EncoderSettingsDAO encSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
		// The settings used are this session's cached settings, not the DAO's copy.
		EncoderSettings es = m_cached_encoder_settings;
		// Without cached settings no feature can be evaluated, so an empty list goes back.
		if (es == null)
		{
			// No encoder settings; return empty list.
			return Collections.emptyList();
		}

		// Get the encoder capabilities
		Optional<EncoderCapabilities> capabilities = Optional.empty();
		// Capabilities are rebuilt from the stored component info on each call; without component
		// info they stay empty and features that need them see Optional.empty().
		if (m_component_info_rsp != null)
		{
			capabilities = EncoderCapabilitiesFactory.build(m_component_info_rsp);
		}

		// Add all features
		features.add(new LocalRecordFeature(licence, getPermissionValue));
		features.add(new SwitchVideoFeature(licence, es, capabilities, getPermissionValue));
		features.add(new BasicPTZFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new FullPTZFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new PTZGotoPresetFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new FullResFeature(licence, capabilities, getPermissionValue));
		features.add(new ViewArchiveFeature(licence, es, capabilities, getPermissionValue));
		features.add(new ViewStreamFeature(licence, getPermissionValue));
		features.add(new ArchiveBookmarkFeature(licence, es, capabilities, getPermissionValue));
		features.add(new StartStopArchivingFeature(licence, es, capabilities, getPermissionValue));
		features.add(new ArchiveDownloadFeature(licence, es, capabilities, getPermissionValue));
		// Recording upload depends on the encoder's domain rather than on the licence.
		features.add(new RecordingUploadFeature(encoder.getDomain(), m_pmp, getPermissionValue));
		features.add(new VPTZFeature(licence, capabilities, getPermissionValue));
		features.add(new PictureControlsFeature(licence, capabilities, getPermissionValue));
		features.add(new VideoSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new AudioSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new BandwidthSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new MobileProfileFeature(licence, es, getPermissionValue));
		features.add(new DeepSleepFeature(licence, encoder.getUuid(), capabilities, encSettingsDAO, getPermissionValue));
		features.add(new LocalWifiFeature(licence, capabilities, getPermissionValue));
		features.add(new GPSFeature(licence, es, capabilities, getPermissionValue));
		features.add(new PTZToursFeature(licence, capabilities, getPermissionValue));
		features.add(new AOIV1Feature(licence, capabilities, getPermissionValue));
		features.add(new AOIV2Feature(licence, capabilities, getPermissionValue));
		features.add(new StaticLocationFeature(licence, es, capabilities, getPermissionValue));
		features.add(new AudioFeature(licence, capabilities, getPermissionValue));
		features.add(new AlarmRulesFeature(licence, getPermissionValue));
		features.add(new SecureConnectFeature(licence, capabilities, getPermissionValue));
		features.add(new SerialPassThruFeature(licence, es, capabilities, getPermissionValue));
		features.add(new GroundSensorFeature(licence, es, capabilities, getPermissionValue));
		features.add(new RelayToggleFeature(licence, capabilities, getPermissionValue));
		features.add(new GOPDownloadFeature(licence, capabilities, getPermissionValue));
		features.add(new SafeZone2DFeature(licence, capabilities, getPermissionValue));

		return features;
	}

	/**
	 * Processes an Operations message.
	 * 
	 * @param msg
	 *            An Operations message
	 */
	private void processOperations(Message msg)
	{
		// Hands the operations payload to the controller and acknowledges the sender with an echo.
		m_sys_log.info("Processing Operations message");
		m_controller.sendOperationsMessage((Operations) msg.getCommand());
		m_controller.routeResponse(new Response(msg));
	}

	/**
	 * Processes a 'get operations message' message by sending the appropriate message in a reply to its sender.
	 * 
	 * @param msg
	 *            The Message object containing the command
	 */
	private void processGetOpsMsg(Message msg)
	{
		m_sys_log.info("Processing Get Operations Message message");
		GetOperationsMessage gom = (GetOperationsMessage) msg.getCommand();
		// Fetches one operations message by operation name and message ID and returns it in a new
		// command.
		Operations ops = m_controller.getOpsMessage(gom.getName(), gom.getMessageID(), 0L);

		GetOperationsMessage command = new GetOperationsMessage(ops);
		Response response = new Response(command, msg.getFrom(), msg.getTo());
		m_controller.routeResponse(response);
	}

	/**
	 * Processes a Get Operations Message Block request, sending an appropriate block of messages in a reply.
	 * 
	 * @param msg
	 *            The Message object containing the command
	 */
	private void processGetOpsMsgBlock(Message msg)
	{
		m_sys_log.info("Processing Get Operations Message Block message");
		GetOperationsMessageBlock command = (GetOperationsMessageBlock) msg.getCommand();

		// Fetches up to the requested count of messages after the last seen ID, within the
		// request's timeout, and returns them as a block.
		LinkedList<Operations> opsmsgblock =
				m_controller.getOpsMessageBlock(command.getOpName(), command.getLastMessageId(), command.getCountRequested(), command.getTimeout());

		command = new GetOperationsMessageBlock(opsmsgblock);
		Response response = new Response(command, msg.getFrom(), msg.getTo());
		m_controller.routeResponse(response);
	}

	/**
	 * Processes the incoming GetLastOperationsMessageId request. Looks up the specified Operation and sends a response containing that operation's latest message ID.
	 * 
	 * @param msg
	 *            The incoming message.
	 */
	private void processGetLastOpsMsgId(Message msg)
	{
		m_sys_log.info("Processing Get Last Operations ID message");
		GetLastOperationsMessageId command = (GetLastOperationsMessageId) msg.getCommand();
		// The latest message ID is written into the request, which is then echoed back.
		long id = m_controller.getLastOpsMessageId(command.getOpName());
		command.setLastMsgId(id);
		m_controller.routeResponse(new Response(msg));
	}

	/**
	 * Answers settings from the encoder-settings store for a named encoder or stream. When EXTRA
	 * is requested, limits from the encoder's live session are added if that session is local and
	 * has capabilities. A name that is not an encoder gets the request echoed without settings.
	 */
	protected void processGetEncoderSettings(Message msg)
	{
		GetEncoderSettings command = (GetEncoderSettings) msg.getCommand();

		String encoderName = command.getEncoderName();
		try
		{
			// If the encoder name is actually a stream name, get the owning encoder name instead.
			encoderName = m_controller.getStreamService().encoderNameForStream(encoderName).orElse(encoderName);
		}
		catch (StreamException e)
		{
			// A stream-lookup failure stops the request with unknown_error.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream for encoder while processing GetEncoderSettings: ", e);
			m_controller.routeResponse(new Response(msg, "unknown_error"));
			return;
		}

		// Find encoder
		Optional<RBACPrincipal> principal = m_pmp.getPrincipal(encoderName);

		// If found
		if (principal.map(RBACPrincipal::getType).map(PrincipalType.Encoder::equals).orElse(Boolean.FALSE))
		{

			// uuid of the encoder
			UUID eid = principal.get().getUuid();

			// Get settings
			EncoderSettingData data = AppDataManager.getInstance().getEncoderSettingsDAO().getSettings(eid, command.getSettingNames());
			// If the client is requesting EXTRA data
			if (command.getSettingNames().contains("EXTRA"))
			{
				// Get the encoder capabilities and add parameters to the data
				m_control_lookup.getLocalControlSession(encoderName)
					.flatMap(this::getEncoderCapabilities)
					.ifPresent((ec) ->
					{
						// Limits come from the capabilities of the encoder's own session, found
						// through the lookup, not from this session.
						data.addSetting("max_alarm_rules", Integer.toString(ec.getMaxAlarmRules()));
						data.addSetting("max_event_actions", Integer.toString(ec.getMaxEventActions()));
					});
			}

			// Set the encoder settings in the command
			command.setEncoderSettings(data);
		}

		// Route response
		m_controller.routeResponse(new Response(msg));
	}

	/**
	 * Returns the capabilities cached on the given session, building them from its component info
	 * when not built yet. The result is stored on that session, so repeated calls are cheap once
	 * component info exists.
	 */
	private Optional<EncoderCapabilities> getEncoderCapabilities(ControlSession cs)
	{
		if (!cs.m_encoder_capabilities_cache.isPresent())
		{
			// Build encoder capabilities from component info response.
			cs.m_encoder_capabilities_cache = cs.getCachedComponentInfo().flatMap(EncoderCapabilitiesFactory::build);
		}

		return cs.m_encoder_capabilities_cache;
	}

	/**
	 * Stores encoder settings sent by a client and notifies viewers. Deep-sleep settings get their
	 * next check-in time and poll duration worked out, and sensor lists are merged with stored
	 * runtime data and diffed to find changes and removals. After the store the client gets its
	 * reply, and an update_publish with the sensor changes goes to viewers allowed to see the
	 * encoder.
	 */
	protected void processSetEncoderSettings(Message msg)
	{
		SetEncoderSettings cmd = (SetEncoderSettings) msg.getCommand();
		m_sys_log.info("Received SetEncoderSettings command.");

		// Get encoder settings from command.
		EncoderSettingData eSettings = cmd.getEncoderSettings();

		String encoderName;
		try
		{
			// If the encoder name is actually a stream name, get the owning encoder name instead.
			encoderName = m_controller.getStreamService().encoderNameForStream(cmd.getEncoderName()).orElse(cmd.getEncoderName());
		}
		catch (StreamException e)
		{
			// A stream lookup failure ends the request with unknown_error before anything is
			// stored.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while processing SetEncoderSettings: ", e);
			m_controller.routeResponse(new Response(msg, "unknown_error"));
			return;
		}

		// Find principal
		RBACPrincipal encoder = m_pmp.getPrincipal(encoderName).orElse(null);
		// Neither a stream nor an encoder matched the given name.
		if (encoder == null)
		{
			m_sys_log.info(
					"Failed to process SetEncoderSettings. An encoder ID is required. " + "If one was specified then it was not recognised as a valid encoder ID.");
			m_controller.routeResponse(new Response(msg, "invalid_parameter"));
			return;
		}

		// Set the encoder id in the settings to the principle uuid to be sure it's correct.
		eSettings.setEncoderId(encoder.getUuid());

		// Sensor changes and removals are collected to be published after storing the settings.
		int sensorColour = -200;
		// -200 in sensorColour means "colour unchanged", and it is set only when the colour
		// differs from the stored one.
		LinkedList<SensorData> sensorChanges = new LinkedList<>();
		LinkedList<SensorData> sensorRemovals = new LinkedList<>();

		EncoderSettingsDAO enc_db = AppDataManager.getInstance().getEncoderSettingsDAO();

		// Process any deep sleep poll settings to set the poll time
		List<?> settings = eSettings.getDataSettings("DeepSleep");
		DeepSleep ds = null;
		if (settings != null)
		{
			// Only the first DeepSleep entry is used; it replaces all DeepSleep entries further
			// down.
			ds = (DeepSleep) settings.get(0);
		}
		if (ds != null)
		{
			try
			{

				// Set the next check-in time.
				// If the new sleep time is zero, keep the stored next check-in time (if it exists),
				// otherwise use the current time.
				// If the new sleep time is non zero, keep the stored next check-in time while one is
				// still pending, otherwise schedule one deep sleep poll time from now.

				EncoderSettingData dbEsd = enc_db.getSettings(encoder.getUuid(),
						"DeepSleep");
				// The stored DeepSleep entry may be absent for an encoder that never had one.
				DeepSleep dbDs = (DeepSleep) dbEsd.getFirstDataSetting("DeepSleep");
				long tnow = System.currentTimeMillis();

				if (ds.getSleepTime() == 0)
				{
					ds.setNextCheckInTime(dbDs != null ? dbDs.getNextCheckInTime() : tnow);
				}
				else
				{
					// A new check-in is scheduled only when none is pending. For example, with a
					// policy poll time of 300 seconds at time T, the next check-in becomes T + 300
					// × 1000 = T + 300000 ms.
					if (dbDs == null || dbDs.getTimeMsToNextServerCheckIn() <= 0)
					{
						// The next poll time is set to current time + current poll time in seconds. Note the conversion from seconds to milliseconds.
						ds.setNextCheckInTime(tnow + (policyManager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY, getPrincipal(),
								"deep_sleep_poll_time", Long.class) * 1000L));
					}
					else
					{
						ds.setNextCheckInTime(dbDs.getNextCheckInTime());
					}
				}
				// A negative poll duration means "not given" and is replaced by the policy poll
				// time.
				if (ds.getPollDuration() < 0)
				{
					ds.setPollDuration(
							policyManager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY, getPrincipal(), "deep_sleep_poll_time", Long.class));
				}

				// The adjusted entry replaces every DeepSleep entry in the outgoing settings.
				eSettings.removeSettings("DeepSleep");
				eSettings.addSetting(ds);
			}
			catch (PolicyManagerException e)
			{
				// A policy lookup failure aborts the request before anything is stored.
				Slf4jLoggerManager.getSystemLogger().warn("Failed to retrieve deep sleep poll time from policy manager");
				m_controller.routeResponse(new Response(msg, "unknown_error"));
				return;
			}
		}

		/**
		 * Process Sensor Settings to calculate which sensor settings have changed.
		 */
		{
			settings = eSettings.getDataSettings("EncoderSensorData");
			EncoderSensorData ss = null;
			if (settings != null)
			{
				// As with DeepSleep, only the first sensor entry in the request is considered.
				ss = (EncoderSensorData) settings.get(0);
			}
			if (ss != null)
			{
				// Get Encoder Sensor Data
				EncoderSettingData dbEsd = enc_db.getSettings(encoder.getUuid(),
						"EncoderSensorData");
				EncoderSensorData dbSs = (EncoderSensorData) dbEsd.getFirstDataSetting("EncoderSensorData");

				// The colour counts as changed when nothing is stored yet or the stored colour
				// differs.
				if (dbSs == null || dbSs.m_colour != ss.m_colour)
				{
					sensorColour = ss.m_colour;
				}

				// With nothing stored, every new sensor counts as an addition and a change.
				LinkedList<SensorData> dbSensors = dbSs != null ? dbSs.m_sensors : new LinkedList<>();
				LinkedList<SensorData> newSensors = ss.m_sensors;

				// Copy any statuses that the sensors may have.
				LinkedList<SensorData> sensorAdditions = new LinkedList<>();
				for (SensorData newSensor : newSensors)
				{

					// Sensors match stored ones by sensor ID. Runtime fields such as parent,
					// fusion, RSSI, battery, temperature, interval, metadata and last-seen come
					// from storage, because the client only edits configuration.
					SensorData dbSensor = dbSensors.stream().filter(s -> s.m_sensor_id.equals(newSensor.m_sensor_id)).findFirst().orElse(null);

					if (dbSensor != null)
					{
						newSensor.m_parent_sensor_id = dbSensor.m_parent_sensor_id;
						newSensor.m_fusion_sensor_id = dbSensor.m_fusion_sensor_id;
						newSensor.m_rssi = dbSensor.m_rssi;
						newSensor.m_battery = dbSensor.m_battery;
						newSensor.m_temperature = dbSensor.m_temperature;
						newSensor.m_alive_interval = dbSensor.m_alive_interval;
						newSensor.m_ext_metadata = dbSensor.m_ext_metadata;
						newSensor.m_last_seen_ts = dbSensor.m_last_seen_ts;
					}
					else
					{
						// New sensors start with empty runtime fields so that nothing supplied by
						// the client is taken as device data.
						newSensor.m_parent_sensor_id = null;
						newSensor.m_fusion_sensor_id = null;
						newSensor.m_rssi = 0;
						newSensor.m_battery = 0;
						newSensor.m_temperature = 0;
						newSensor.m_alive_interval = 0;
						newSensor.m_ext_metadata = null;
						newSensor.m_last_seen_ts = 0;
					}

					sensorAdditions.add(newSensor);

					// A sensor counts as changed when it is new or differs from its stored copy
					// after the runtime fields were copied over.
					if (dbSensor == null || !dbSensor.equals(newSensor))
					{
						// Sensor changes are calculated by checking which entries in the new list that are different to the database list
						sensorChanges.add(newSensor);
					}
				}

				// Now look for removals
				// Sensor removals are calculated by checking which entries do not exist in the new sensor list
				for (SensorData dbSensor : dbSensors)
				{
					// Stored sensors with no ID match in the new list are reported as removed.
					SensorData newSensor = sensorAdditions.stream().filter(s -> s.m_sensor_id.equals(dbSensor.m_sensor_id)).findFirst().orElse(null);

					if (newSensor == null)
					{
						sensorRemovals.add(dbSensor);
					}
				}

				// The merged list replaces the request's sensor entry, keeping the client's
				// colour.
				EncoderSensorData updated_ss = new EncoderSensorData();
				updated_ss.m_colour = ss.m_colour;
				updated_ss.m_sensors = sensorAdditions;

				eSettings.removeSettings("EncoderSensorData");
				eSettings.addSetting(updated_ss);
			}
		}

		// Get the update type requested in the command
		SetEncoderSettings.UpdateType updt_type = cmd.getUpdateType();

		// Store settings.
		int updt = 0;
		String errCode = null;
		try
		{
			// The DAO returns how many settings it updated, and that count is echoed in the
			// command. A database error leaves the count at 0 and sets db_error.
			updt = enc_db.addSettings(eSettings, updt_type);
		}
		catch (SQLException ex)
		{
			Slf4jLoggerManager.getSystemLogger().error("Failed to store encoder settings", ex);
			errCode = "db_error";
		}
		cmd.setSettingsUpdated(updt);
		// Send the response.
		m_controller.routeResponse(new Response(msg, errCode));

		// Now notify interested clients allowed to view this encoder's stream
		Set<String> stream_clients_s = m_encoder_events_manager.getInterestedClients("*", "update_publish");
		UpdatePublish up = new UpdatePublish();
		up.setStreamName(encoderName);
		up.setStreamType("video");

		// The colour is included only when it changed.
		if (sensorColour != -200)
		{
			up.setSensorColour(sensorColour);
		}

		if (sensorChanges.size() > 0)
		{
			up.setSensorData(sensorChanges);
		}
		if (sensorRemovals.size() > 0)
		{
			up.setRemovedSensorData(sensorRemovals);
		}

		// The notification names the encoder as stream, and each recipient must hold VIEW_STREAM
		// on this session's principal.
		routeEventIfView(stream_clients_s, s -> new EventWrapper(up, s, encoderName));
	}

	/**
	 * Routes an event to each session whose session name is contained in the given {@link Collection} if that session is authorized to view the
	 * stream of this session's principal.
	 * 
	 * @param collection
	 *            of sessions to which the event will be routed.
	 * @param eventGenerator
	 *            A function that generates an event wrapper for every session that passes authorization.
	 */
	private void routeEventIfView(Collection<String> collection, Function<String, EventWrapper> eventGenerator)
	{
		// For each session name, resolves its principal and keeps the name only when that
		// principal holds VIEW_STREAM on this session's principal. Names that cannot be resolved
		// are dropped. The generator builds an event addressed to each remaining name, and each
		// event is routed through the controller.
		collection.stream()
			// Authorize based on whether the user is allowed to view the given stream.
			.filter((sessionName) -> m_controller.principalNameForSessionName(sessionName).flatMap(m_pmp::getPrincipal)
				.map((principal) -> m_acp.hasAllPermissions(principal, getPrincipal(), PermissionType.VIEW_STREAM)).orElse(Boolean.FALSE))
			// Generate event.
			.map(eventGenerator).forEach(m_controller::routeEvent);
	}

	protected void processGetLogEntries(Message msg)
	{
		// The log query inside the command is handed to the matching DAO and the command is echoed
		// back. Queries other than AccessLogQuery are echoed without a DAO call.
		GetLogEntries command = (GetLogEntries) msg.getCommand();
		m_sys_log.info("Received GetLogEntries command.");

		// Get the log data.
		if (command.getLogQuery() instanceof AccessLogQuery)
		{
			m_sys_log.info("Processing AccessLogQuery.");
			AccessLogQuery query = (AccessLogQuery) command.getLogQuery();
			AccessLogDAO db = AppDataManager.getInstance().getAccessLogDB();
			db.getLogEntries(query);
		}

		m_controller.routeResponse(new Response(msg));
	}

    @SuppressWarnings("unused")
    protected void processAddCameraPresetInfo(Message msg) {
        // Stores PTZ presets sent by a client. A first pass resolves each preset's encoder from
        // its encoder or stream name and collects the encoders concerned; a second pass inserts
        // everything. Encoders whose capabilities say they store presets on the device are then
        // sent a configure carrying their camera profiles with the stored presets.
        AddCameraPresetInfo cmd = (AddCameraPresetInfo) msg.getCommand();

        List<CameraPresetData> data = cmd.getPresets();
        if (data != null && !data.isEmpty()) {
            m_sys_log.info("Received GetCameraPresetInfo command: preset count = " + data.size());

            int preset_changed_count = 0;
            // Make sure encoder is valid for all presets
            Set<RBACPrincipal> effected_encoders = new HashSet<>();
            // look up encoder first, it will make our life easier
            for (CameraPresetData preset : data) {
                // Presets that already carry an encoder ID are used as given and are not added to
                // the affected-encoder set.
                UUID id = preset.getEncoderId();
                if (id == null) {
                    String name = preset.getEncoderName();
                    if (name != null) {
                        try {
                            String enc_name = m_controller.getStreamService().encoderNameForStream(name).orElse(name);
                            Optional<RBACPrincipal> op = m_pmp.getPrincipal(enc_name);
                            RBACPrincipal principal = op.orElse(null);
                            // An unresolvable name aborts the request. Because inserts happen only
                            // after this loop, nothing from the request is stored.
                            if (principal == null) {
                                m_controller.routeResponse(new Response(msg, "unknown_stream"));
                                return;
                            }
                            preset.setEncoderId(principal.getUuid());
                            effected_encoders.add(principal);
                        } catch (StreamException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while processing AddCameraPresetInfo: ", e);
                            m_controller.routeResponse(new Response(msg, "unknown_error"));
                            return;
                        }
                    } else {
                        //encoder name is also null, return
                        m_controller.routeResponse(new Response(msg, "unknown_stream"));
                        return;
                    }
                }
            }

            // Insert preset data
            for (CameraPresetData preset : data) {
                // Each insert returns how many presets it changed, and the total is returned as
                // presets_changed.
                preset_changed_count += AppDataManager.getInstance().getPTZPresetInfoDAO().insertPresets(preset);
            }

            //update the presets_changed into the new cmd
            cmd.setPresetsChanged(preset_changed_count);


            m_controller.routeResponse(new Response(msg));
            effected_encoders.forEach((Consumer<RBACPrincipal>) principal -> {
                // Component info and settings come from the controller's caches, so encoders
                // connected to other sessions are covered too.
                Optional<ComponentInfo> info = m_controller.getCachedComponentInfo(principal.getUuid());
                Optional<EncoderSettings> settings = m_controller.getCachedEncoderSettings(principal.getUuid());
                Optional<EncoderCapabilities> capabilities = Optional.empty();
                if (info.isPresent()) {
                    capabilities = EncoderCapabilitiesFactory.build(info);
                }
                if (!info.isPresent() || !capabilities.isPresent()) {
                    m_controller.routeResponse(new Response(msg));
                    return;
                }

                if (capabilities.get().getSupportsEncoderStoredPTZPresets()) {
                    if (settings.isPresent()) {
                        EncoderSettings effected = new EncoderSettings();
                        // Only the camera profiles are copied into a fresh settings object, so the
                        // configure touches nothing else.
                        settings.ifPresent(encoderSettings -> effected.camera_profiles = encoderSettings.camera_profiles);

                        for (CameraPresetData cameraPresetData : AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(principal.getUuid(), -1)) {
                            // Each stored preset record is attached to the camera profile with the
                            // same input ID; profiles without stored presets stay as they are.
                            effected.getCameraProfile(cameraPresetData.getCameraInputId()).ifPresent(p -> p.presets = cameraPresetData);
                        }
                        updateEncoderCameraProfiles(principal.getName(), effected);
                    }
                }
            });
        } else {
            // Nothing to do, so send correct reply
            m_controller.routeResponse(new Response(msg));
        }
    }

    protected void processGetCameraPresetInfo(Message msg) {
        GetCameraPresetInfo cmd = (GetCameraPresetInfo) msg.getCommand();
        // Returns stored presets, filtered by an optional encoder name and an optional camera
        // input. An unknown encoder name gets the request echoed with no presets.
        m_sys_log.info("Received GetCameraPresetInfo command: encoder name: " + cmd.getEncoderName() + ", camera ID: " + cmd.getCameraInputId());

        UUID owner_id = null;
        if (cmd.getEncoderName() != null) {
            Optional<RBACPrincipal> encoder = m_pmp.getPrincipal(cmd.getEncoderName());
            if (!encoder.isPresent()) {
                m_sys_log.info("Failed to process GetCameraPresetInfo. Encoder was invalid.");
                m_controller.routeResponse(new Response(msg));
                return;
            }
            owner_id = encoder.get().getUuid();
        }

        int camera_input_id = -1;
        // -200 means "no camera input given" and becomes -1, which is the value passed elsewhere
        // in this file to fetch presets for every input.
        if (cmd.getCameraInputId() != -200) {
            camera_input_id = cmd.getCameraInputId();
        }

        List<CameraPresetData> presets = AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(owner_id, camera_input_id);
        cmd.setPresets(presets);
        m_controller.routeResponse(new Response(msg));
    }

    /**
     * Answers the GetEncoderStatus command with the events known for its query, if there are any.
     *
     * @param msg Message for get encoder status command
     */
    protected void processGetEncoderStatus(Message msg) {
        // Events known for the query replace the query in the reply; when the events manager has
        // nothing, the original query is echoed.
        GetEncoderStatus cmd = (GetEncoderStatus) msg.getCommand();

        EncoderStatusQuery original_status_query = cmd.getQuery();

        EncoderStatusQuery status_response =
                m_encoder_events_manager.getEvents(original_status_query);

        if (status_response != null) {
            cmd.setQuery(status_response);
        }

        m_controller.routeResponse(new Response(msg));
    }

    /**
     * Runs the drop checks and the drops, then writes one CLOSE_STREAM audit entry for each named
     * stream with the overall error, before replying.
     */
    protected void processDropStream(Message msg) {
        Response response = forDropStream(msg);
        DropStream cmd = (DropStream) msg.getCommand();
        Set<String> streamNames = cmd.getAllStreams();
        for (String str : streamNames) {
            StreamID stream = StreamLookup.instance().getStreamID(str);
            String strPurpose = stream == null ? "UNKNOWN" : stream.getPurpose();
            // Fields that cannot be resolved are audited as "UNKNOWN" so that a partial or bogus
            // request still leaves a trail.
            String remoteAddress = this.m_id != null && this.m_id.getRemoteAddress() != null ? ((InetSocketAddress) this.m_id.getRemoteAddress()).getHostString() : "UNKNOWN";
            String username = this.m_principal == null ? "UNKNOWN" : this.m_principal.getName();
            String encName = stream != null && stream.getOwner() != null ? stream.getOwner().getName() : "UNKNOWN";
            Optional<String> error = Optional.ofNullable(response.getError());
            AuditLog.log(AuditLog.AuditLogType.CLOSE_STREAM, new StreamOperationMetaData(str, strPurpose, remoteAddress, username, encName, error));
        }

        m_controller.routeResponse(response);
    }

    /**
     * Checks and performs a drop_stream. An empty request or any unknown stream name fails as
     * unknown_stream before any stream is dropped. Streams are then dropped one by one with their
     * hop lists; the first refusal skips the rest and the reply becomes not_authenticated.
     */
    @NotNull
    private Response forDropStream(Message msg) {
        Response response;
        //First, sanity check the request.
        DropStream cmd = (DropStream) msg.getCommand();

        // Check to be sure that all streams are actually streams.
        Set<String> all_streams;
        Iterator<String> it;
        all_streams = cmd.getAllStreams();
        it = all_streams.iterator();
        // A request naming no streams fails in the same way as one naming an unknown stream.
        if (!it.hasNext()) {
            response = new Response(msg, "unknown_stream");
        } else {
            it = all_streams.iterator();
            boolean found_all_streams;
            found_all_streams = true;
            while (it.hasNext()) {
                String stream_name;
                stream_name = it.next();
                if (!StreamLookup.instance().doesStreamExist(stream_name)) {
                    found_all_streams = false;
                    break;
                }
            }

            if (!found_all_streams) {
                response = new Response(msg, "unknown_stream");
            } else {
                boolean any_auth_failures;
                any_auth_failures = false;
                for (String stream_str : cmd.getAllStreams()) {
                    // Once one drop is refused, the remaining streams are skipped and left as they
                    // are.
                    if (any_auth_failures) {
                        // Drop from here on
                        continue;
                    }

                    TreeSet<String> outgoing_hops = null;
                    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
                    List<String> hops_tmp_list = cmd.getOutgoingStreams(stream_str);
                    if (hops_tmp_list != null && !hops_tmp_list.isEmpty()) {
                        // Outgoing hops are turned into a sorted set, or null when the request
                        // lists none.
                        outgoing_hops = new TreeSet<>(hops_tmp_list);
                    }
                    String input_stream;
                    input_stream = null;
                    List<String> incoming_hops = cmd.getIncomingComponents(stream_str);
                    if (incoming_hops != null && !incoming_hops.isEmpty()) {
                        // Only the first incoming component is used as the input stream.
                        input_stream = incoming_hops.get(0);
                    }
                    if (!m_controller.dropStream(stream_str, input_stream, outgoing_hops, m_id,
                            "kicked")) {
                        any_auth_failures = true;
                    }
                }
                if (any_auth_failures) {
                    response = new Response(msg, "not_authenticated");
                } else {
                    response = new Response(msg);
                }
            }
        }
        return response;
    }

    @SuppressWarnings("unused")
    protected void processCameraControlInfo(Message msg) {
        // Returns camera control data for a stream. Encoders at version 3.0.0 or later that hold
        // the 201 form of the data get the stored presets merged in. A missing stream answers
        // unknown_stream, a stream whose owner principal is unknown gets no reply, and a stream
        // without camera control data answers no_camera_control.
        CameraControlInfo cmd = (CameraControlInfo) msg.getCommand();
        String error = null;
        StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());
        if (strm == null) {
            m_controller.routeResponse(new Response(msg, "unknown_stream"));
            return;
        }
        Optional<RBACPrincipal> encoderPrincipalOpt = m_pmp.getPrincipal(strm.getOwner().getName());

        if (!encoderPrincipalOpt.isPresent()) {
            // An unknown encoder principal is only logged.
            m_sys_log.warn("Got CameraControlInfo for unknown encoder: {}", strm.getOwner().getName());
            return;
        }
        RBACPrincipal encoderPrincipal = encoderPrincipalOpt.get();

        boolean is_jura_encoder = isJuraEncoder(encoderPrincipal);

        Object cam_ctrl_obj = strm.getParam("camera_control_data");
        // The stream parameter must be CameraControlData or a subclass; anything else counts as
        // absent.
        if (cam_ctrl_obj == null || !(cam_ctrl_obj instanceof CameraControlData)) {
            error = "no_camera_control";
        } else {
            if (is_jura_encoder) {
                if (cam_ctrl_obj instanceof CameraControlData201) {
                    CameraControlData201 camera_control_data = (CameraControlData201) cam_ctrl_obj;
                    // Populate the camera presets data
                    List<CameraPresetData> presets =
                            AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(encoderPrincipal.getUuid(), -1);
                    if (presets != null) {
                        for (CameraPresetData preset : presets) {
                            // Each preset's encoder ID is cleared and its camera input set to
                            // -200, while the real input is passed separately to addCameraPreset,
                            // which files the preset under that camera.
                            preset.setEncoderId(null);
                            int camera_id = preset.getCameraInputId();
                            preset.setCameraInputId(-200);
                            camera_control_data.addCameraPreset(preset, camera_id);
                        }
                    }
                }

            }
            cmd.setCameraControlData((CameraControlData) cam_ctrl_obj);
        }

        Response response = new Response(msg, error);
        m_controller.routeResponse(response);
    }

    /**
     * @param encoderPrincipal
     * @return true if the encoder reports an EncoderVersion of 3.0.0 or later, false if it reports
     * no EncoderVersion setting or an older version
     */
    protected boolean isJuraEncoder(RBACPrincipal encoderPrincipal) {
        // Only do mapping in Jura-specific fashion for Jura nodes.
        EncoderSettingData encoderSettings = AppDataManager.getInstance().getEncoderSettingsDAO().getSettings(encoderPrincipal.getUuid(), "EncoderVersion");


        // The stored EncoderVersion decides the result; for example "3.0.0" and "3.1.2" give true,
        // "2.9.9" gives false, and a missing setting gives false.
        String encoderVersion = encoderSettings.getFirstSetting("EncoderVersion");
        if (encoderVersion == null) return false;

        return VersionCompare.compareVersions(encoderVersion, "3.0.0") >= 0;
    }

    /**
     * Processes the component info message by filling in the server's
     * product, uptime and licence values and replying with it.
     *
     * @param msg The message.
     */
    protected void processComponentInfo(Message msg) {
        // Answers a client's component_info with the server's build, uptime, product name and
        // version, and viewer licence counts. Unauthenticated sessions are refused.
        if (getState() == UNAUTHENTICATED_STATE) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            return;
        }

        ComponentInfo cmd = (ComponentInfo) msg.getCommand();

        cmd.setFirmwareBuild(NetworkServer.getBuild());
        cmd.setUptime(NetworkServer.getUptime());
        cmd.setProductName(Configuration.getProperty("server_product_name"));
        cmd.setFirmwareVersion(Configuration.getProperty("server_product_version"));

        // Total_hardware_encoders
        cmd.setValue("total_hw_enc", 0);
        cmd.setValue("used_hw_enc", 0);

        cmd.setValue("total_mobile_enc", 0);
        cmd.setValue("used_mobile_enc", 0);
        cmd.setValue("trial_mobile_enc", 0);

        cmd.setValue("total_sw_view", m_licenceManager.getLicensedCount());
        cmd.setValue("used_sw_view", m_licenceManager.countViewerLicences());

        // Licence counts are added in their serializable form.
        cmd.setValue("maint_ends", m_licenceManager.getCounts().toSerializable());

        m_controller.routeResponse(new Response(msg));
    }

    /**
     * Removes a video or data stream owned by this session and, on success, notifies interested
     * viewers. For encoders unpublishing video the notice carries the last-seen time. A type other
     * than video or data gives unknown_type; a missing stream or one owned by another session
     * gives unknown_stream.
     */
    protected void processUnpublish(Message msg) {
        if (getState() == UNAUTHENTICATED_STATE) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            return;
        }

        String error = null;

        Unpublish cmd = (Unpublish) msg.getCommand();

        if (!cmd.getStreamType().equals("video") &&
                !cmd.getStreamType().equals("data")) {
            error = "unknown_type";
        } else {
            StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());
            if (strm == null || !strm.getOwner().equals(m_id)) {
                //strm can be null!
                if (strm != null) {
                    // Attempts to unpublish someone else's stream go to both the system and error
                    // logs; a missing stream is not logged.
                    m_sys_log.warn("User: " + m_principal.getName() + " tried to unpublish: " + strm.getName() + " without permission.");
                    m_err_log.warn("User: " + m_principal.getName() + " tried to unpublish: " + strm.getName() + " without permission.");
                }
                error = "unknown_stream";
            } else if (!m_controller.unpublishStream(cmd.getStreamName(),
                    cmd.getStreamType(), this)) {
                m_sys_log.warn("Unpublish " + cmd.getStreamName() + " failed.");
                error = "not_authorized";
            }
        }

        Response response = new Response(msg, error);
        m_controller.routeResponse(response);

        // Notification runs only after a successful unpublish and after the reply was sent.
        if (error == null) {

            RBACPrincipal principal = m_pmp.getPrincipal(msg.getFrom()).orElse(null);

            if (cmd.getStreamType().equals("video")) {
                EncoderSettingsDAO encoderSettingsDAO = null;
                if (AppDataManager.getInstance() != null)
                    encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();

                if (principal != null && principal.getType() == PrincipalType.Encoder && encoderSettingsDAO != null) {
                    long last_seen = encoderSettingsDAO.getLastSeenTime(principal.getUuid());
                    cmd.setLastConnectDisconnect(last_seen);
                }
            }

            notifyClientsOfPublishEvent(msg);
        }
    }

    /**
     * Applies changed parameters to a stream this session owns, merges any sensor data into
     * storage and forwards the update to viewers allowed to see it. No reply is sent at all when
     * the ID or controller is missing.
     */
    protected void processUpdatePublish(Message msg) {
        UpdatePublish cmd = (UpdatePublish) msg.getCommand();

        String error = null;

        if (m_id == null) {
            m_sys_log.warn("Update Publish null ID.");
            return;
        }

        if (m_controller == null) {
            m_sys_log.warn("Update Publish null controller.");
            return;
        }

        StreamID strm = StreamLookup.instance().getStreamID(cmd.getStreamName());

        // Only the stream's owner may change it, and ownership is compared against this session's
        // ID.
        if (strm == null || strm.getOwner() == null || !strm.getOwner().equals(m_id)) {
            String user = m_principal != null ? m_principal.getName() : "(null)";
            String streamName = strm != null ? strm.getName() : "(null)";
            m_sys_log.warn("User: "+ user +" tried to change stream params on: " + streamName + " without permission.");
            m_err_log.warn("User: "+ user +" tried to change stream params on: " + streamName + " without permission.");
            error = "unknown_stream";
        } else {
            if (!m_controller.updatePublishedStream(cmd, this)) {
                m_sys_log.warn("Update Publish " + cmd.getStreamName() + " failed.");
                error = "not_authorized";
            } else {



                RBACPrincipal principal = m_pmp.getPrincipal(msg.getFrom()).orElse(null);
                try {
                    // A database error while merging sensors sets db_error, but the viewer
                    // notification below still runs.
                    updateEncoderSensorList(principal, cmd.getSensorData());
                } catch (SQLException e) {
                    Slf4jLoggerManager.getSystemLogger().error("Failed to update sensor list", e);
                    error = "db_error";
                }
                Set<String> clients;
                clients = m_encoder_events_manager.getInterestedClients("*",
                        "update_publish");
                try {
                    // Viewers see the stream under its configured name, looked up through the
                    // stream service.
                    String streamName = m_controller.getStreamService().getStreamName(strm);
                    routeEventIfView(clients, p -> new EventWrapper(cmd, p, streamName));
                } catch (StreamException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while sending UpdatePublish to clients: ", e);
                    error = "unknown_error";
                }
            }
        }
        Response response = new Response(msg, error);
        m_controller.routeResponse(response);
    }

    /**
     * Echoes the request for authenticated sessions; unauthenticated ones are ignored with a
     * warning and get no reply.
     */
    protected void processGetAvailableCapabilities(Message message) {
        if (getState() == UNAUTHENTICATED_STATE) {
            m_sys_log.warn("Got a get available capabilities message from unauthenticated client, rejecting: " +
                    m_id.getName());
            return;
        }
        m_controller.routeResponse(new Response(message));
    }

    /**
     * Case-insensitive suffix test, for example ("Cam-LOW", "-low") gives true and ("ow", "-low")
     * gives false because the input is shorter.
     */
    private boolean endsWithReservedString(String input, String ending) {
        if (input.length() < ending.length()) {
            return false;
        }

        String this_ending = input.substring(input.length() - ending.length());
        return this_ending.equalsIgnoreCase(ending);
    }

    /**
     * Processes the keep alive message.  Basically just sends a quick echo.
     *
     * @param msg The message.
     */
    protected void processKeepAlive(Message msg) {
        // Keep-alive replies get their to and from filled in, since the peer may send them
        // unaddressed.
        m_controller.routeResponse(fixResponseToFrom(new Response(msg)));
    }

    /**
     * An empty to becomes this session's name and an empty from becomes the server name, so the
     * reply can be routed back to the sender.
     */
    protected Response fixResponseToFrom(Response response) {
        if (response.getTo() == null || response.getTo().equals("")) {
            response.setTo(m_id.getName());
        }

        if (response.getFrom() == null || response.getFrom().equals("")) {
            response.setFrom(Configuration.getProperty("server_name"));
        }

        return response;
    }

    /**
     * Handles time synchronisation by message version. Version 200 replies only when the clock is
     * off by more than one minute, and then sets the peer's time in seconds. Version 201 always
     * sets the time in seconds and version 202 adds the time in milliseconds. Other versions are
     * echoed unchanged.
     */
    protected void processTime(Message m) {
        Time cmd = (Time) m.getCommand();
        if (m.getVersion() == 200) {
            long encTime = cmd.getSendTime();
            long serverTime = System.currentTimeMillis();
            long one_minute_ms = 60000;
            // Timer drift of more than 1 minute will trigger this code section
            if (Math.abs(encTime - serverTime) > one_minute_ms) {
                // Time diff too large, reset encoder's time to system time.
                cmd.setTime(serverTime/1000);
                m_controller.routeResponse(new Response(m));
                m_sys_log.info("Large time difference found from Encoder " + m_id.getName()
                        + ", diff = " + (Math.abs(encTime - serverTime)/1000)
                        + " secs. Encoder Reboot likely.");
            } else {
                // Small drift needs no reply
                return;
            }
        } else if (m.getVersion() == 201){
            cmd.setTime(System.currentTimeMillis()/1000);
        } else if (m.getVersion() == 202){
            cmd.addTime(System.currentTimeMillis());
        }
        m_controller.routeResponse(new Response(m));
    }

    protected void processGetSettings(Message m) {
        // Unauthenticated requests are dropped without a reply.
        if (getState() == UNAUTHENTICATED_STATE) {
            m_sys_log.warn("Got get settings request from unauthenticated client, rejecting: " +
                    m_id.getName());
            return;
        }

        // Peers in the manager role below version 4.7.1 are refused immediately.
        if (m_id.getRole() != null && m_id.getRole().equals("manager")) {
            if (VersionCompare.compareVersions(m_id.getVersion(), "4.7.1") >= 0) {
                // This is a valid request to get the settings, go on.
            } else {
                // The manager version is not correct!
                m_controller.routeResponse(new Response(m, "not_authorized"));
                return;
            }
        }

        String risky_user_name = "null";
        if (m_principal != null) {
            risky_user_name = m_principal.getName();
        }

        String message = "A user attempted to get settings from the server " +
                "without permission: " + risky_user_name +
                "@" + m_id.getRemoteAddress();
        m_sys_log.warn(message);
        m_err_log.warn(message);
        m_controller.routeResponse(new Response(m, "not_authorized"));
    }

    /**
     * Registers a stream published by an authenticated encoder under its own name. A name held by
     * another active local session is refused with name_in_use. A stale entry for the name is
     * removed first. Video publishes get stored sensor data and the last-seen time added, and the
     * reply follows. Notices to viewers are sent now if the licence is confirmed, otherwise queued
     * until licenceAllocated.
     */
    protected void processPublish(Message msg) {
        Publish cmd = (Publish) msg.getCommand();
        String response = null;
        // state 4: the session has not authenticated yet
        if (getState() == UNAUTHENTICATED_STATE) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
            m_sys_log.warn("ControlSession: " + m_id.getName()
                    + " attempted to Publish streams before it has authenticated");
            return;
        } else {
            // Only encoder principals may publish, and only under the name they authenticated
            // with.
            if (m_principal.getType() == PrincipalType.Encoder
                    && msg.getFrom().equals(m_principal.getName())) {
                if (cmd.getStreamType() != null
                        && (cmd.getStreamType().equals("video") || cmd.getStreamType().equals("data"))) {
                    StreamID stream_id = StreamLookup.instance().getStreamID(cmd.getStreamName());

                    // if there is a stream name collision then reject the publish
                    if (stream_id != null
                            && !(stream_id.getOwner().equals(m_id)
                            || stream_id.getOwner().getName().equals(m_id.getName()))
                            && m_control_lookup.isLocalAndActive(stream_id.getOwner().getName())) {
                        m_sys_log.warn("Attempt to publish with a name that is already in use: name "
                                + cmd.getStreamName() + " our id: " + m_id + " other id: " + stream_id.getOwner());
                        response = "name_in_use";
                    } else {
                        // Ensure there is no old entry for this stream in the StreamLookup table.
                        if (stream_id != null) {
                            StreamLookup.instance().removeStream(stream_id.getName());
                        }
                        if (cmd.getStreamType().equals("video")) {
                            // get the encoders active sensor tacks and add to the Publish message
                            try {
                                // The publish carries the merged sensor list and colour so that
                                // viewers receive the full stored state.
                                EncoderSensorData esd = updateEncoderSensorList(m_principal, cmd.getSensorData());
                                if (esd != null) {
                                    cmd.setSensorColour(esd.m_colour);
                                    cmd.setSensorData(esd.m_sensors);
                                }
                            } catch (SQLException e) {
                                response = "db_error";
                            }
                            // add encoders last connect/disconnect timestamp
                            EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
                            if (encoderSettingsDAO != null) {
                                cmd.setLastConnectDisconnect(encoderSettingsDAO.getLastSeenTime(m_principal.getUuid()));
                            }
                        }
                        // if publishStream returns null the publish attempt failed
                        // e.g. permission denied
                        StreamID streamId = m_controller.publishStream(cmd, this);
                        if (streamId == null) {
                            m_sys_log.warn("Cannot publish stream: " + cmd.getStreamName() + " not authorized.");
                            response = "not_authorized";
                        }
                        // Notify clients now if the licence allows, otherwise queue the message.
                        if (m_licence_validated && m_licence.getEdition().getLicenceClass() != LicenceClass.UNLICENSED) {
                            notifyClientsOfPublishEvent(msg);
                        } else {
                            // The oldest queued notice is dropped first once the queue exceeds
                            // MAX_DEFERRED_PUBLISH.
                            if (m_deferred_client_publish.size() > MAX_DEFERRED_PUBLISH) {
                                m_deferred_client_publish.remove(0);
                            }
                            m_deferred_client_publish.add(msg);
                        }
                    }
                } else {
                    response = "unknown_type";
                }
            } else {
                String username = (m_principal != null) ? m_principal.getName() : "null";
                m_sys_log.warn("User: " + username + " tried to publish stream: " + cmd.getStreamName() + " without permission.");
                m_err_log.warn("User: " + username + " tried to publish stream: " + cmd.getStreamName() + " without permission.");
                response = "not_authorized";
            }
        }
        m_controller.routeResponse(new Response(msg, response));
        // Encoders on version 2.0.5 get the LAN2 profile and stream profiles configured
        // when their first video stream is published.
        if (response == null && cmd.getStreamType().equals("video")
                && VersionCompare.compareVersions(m_id.getVersion(), "2.0.5") == 0) {
            int count = 0;
            for (StreamID stream : StreamLookup.instance().getAllStreams(m_id)) {
                if (stream.getType().equals("video")) {
                    ++count;
                }
            }
            // Only the first video stream triggers this, so later publishes from the same encoder
            // do not resend the defaults.
            if (count == 1) {
                ConnectionProfile profile = ConnectionProfileDefaults.LAN2;
                List<ConnectionProfile> profiles = new LinkedList<>();
                profiles.add(profile);
                ConfigureProfiles cp = new ConfigureProfiles();
                cp.setProfiles(profiles);
                m_controller.routeMessage(new Message(cp, m_id.getName(), ""));

                EncoderSettings es = new EncoderSettings();
                es.put("stream_1_profile", "LAN");
                es.put("stream_2_profile", "LAN2");
                final Configure configure = new Configure();
                configure.setEncoderSettings(es);
                m_controller.routeMessage(new Message(configure, m_id.getName(), ""));
            }
        }
    }

    /**
     * Updates an encoder's list of sensors and sends it to the database.
     * Stored sensors that are not in the incoming list are kept; incoming sensors whose sensor_id
     * matches a stored one take over its name, location and any missing values.
     *
     * @param encoder The encoder to have their list of sensors updated
     * @param sensors List of sensors for incoming publish command
     * @return Updated sensor data, or the stored sensor data if no sensors were sent.
     */
    private EncoderSensorData updateEncoderSensorList(final RBACPrincipal encoder, final List<SensorData> sensors)
            throws SQLException {
        // Merges incoming sensors into the encoder's stored sensor list and writes the result
        // back. Matched sensors keep their stored name and location and fill in missing values
        // from storage, new sensors start without a name and at 0,0, and stored sensors absent
        // from the incoming list are kept. An empty incoming list returns the stored data without
        // writing.
        final EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
        final EncoderSettingData settings = encoderSettingsDAO.getSettings(encoder.getUuid(), "EncoderSensorData");
        EncoderSensorData esd = (EncoderSensorData) settings.getFirstDataSetting("EncoderSensorData");
        if (sensors.size() > 0) {
            final LinkedList<SensorData> ensors;
            //If the DB has no entries yet, all the new entries need to be added
            if (esd == null) {
                ensors = new LinkedList<>();
            } else {
                //Update existing ensors
                ensors = esd.m_sensors;
            }

            //Map of ensorIDs to ensors. Two ensors will be treated as the same one if they have same id value.
            //Name of the sensor and location will be carried over, if the id of a new sensor matches with an ID in the DB list.
            final Map<String, SensorData> ensorMap = ensors.stream().collect(Collectors.toMap(sd -> sd.m_sensor_id, Function.identity()));
            for (SensorData sd : sensors) {
                SensorData found = ensorMap.get(sd.m_sensor_id);
                if (found != null) {
                    //Matching ensors found, carry over details from the DB entry.
                    sd.m_friendly_name = found.m_friendly_name;
                    sd.m_latitude = found.m_latitude;
                    sd.m_longitude = found.m_longitude;
                    // last_seen is stamped with the current time for every sensor in the incoming
                    // list.
                    sd.m_last_seen_ts = System.currentTimeMillis();
                    if (sd.m_parent_sensor_id == null) {
                        sd.m_parent_sensor_id = found.m_parent_sensor_id;
                    }
                    if (sd.m_fusion_sensor_id == null) {
                        sd.m_fusion_sensor_id = found.m_fusion_sensor_id;
                    }
                    // -200 marks a value the message did not supply; for example an incoming
                    // battery of -200 with 80 stored keeps 80, while 65 replaces it.
                    if (sd.m_rssi == -200) {
                        sd.m_rssi = found.m_rssi;
                    }
                    if (sd.m_battery == -200) {
                        sd.m_battery = found.m_battery;
                    }
                    if (sd.m_temperature == -200) {
                        sd.m_temperature = found.m_temperature;
                    }
                    if (sd.m_alive_interval == -200) {
                        sd.m_alive_interval = found.m_alive_interval;
                    }
                    if (sd.m_ext_metadata == null) {
                        sd.m_ext_metadata = found.m_ext_metadata;
                    }
                    //Remove the earlier version of the sensor
                    ensors.remove(found);
                } else {
                    //No ensor with matching ID, new sensor
                    //Add to list, unmodified, and add default values for fields missing from the message (name and location).
                    sd.m_friendly_name = null;
                    sd.m_latitude = 0.0d;
                    sd.m_longitude = 0.0d;
                    sd.m_last_seen_ts = System.currentTimeMillis();
                }
                ensors.add(sd);
            }
            final EncoderSensorData previous = esd;
            esd = new EncoderSensorData();
            if (previous != null) {
                // The colour is carried over from storage, since publish messages do not change
                // it.
                esd.m_colour = previous.m_colour;
            }
            esd.m_sensors = ensors;
            //Clear the old entry and add a new one instead of updating it in place.
            final EncoderSettingData updated = new EncoderSettingData();
            updated.setEncoderId(encoder.getUuid());
            updated.addSetting(esd);
            // CLEAR_TYPES is the update type used to replace the stored sensor entry rather than
            // adding to it.
            encoderSettingsDAO.addSettings(updated, SetEncoderSettings.UpdateType.CLEAR_TYPES);
        }
        return esd;
    }

    /**
     * Forwards a publish or unpublish notice to clients registered for it on every encoder,
     * limited to those allowed to view this encoder. Other command names are ignored. The notice
     * is sent under the configured stream name for the stream index, falling back to the
     * principal's name.
     */
    private void notifyClientsOfPublishEvent(final Message m) {
        final String command_name = m.getCommandName();
        if (!(command_name.equals("publish") || command_name.equals("unpublish"))) {
            return;
        }
        final Unpublish cmd = (Unpublish) m.getCommand();
        int stream_idx = cmd.getStreamIndex();
        // -200 means "no index given" and is treated as stream 0.
        if (stream_idx == -200) {
            stream_idx = 0;
        }
        String stream_name = getPrincipalName();
        try {
            final Optional<EVStream> stream = m_controller.getStreamService().get(getPrincipal().getUuid(), stream_idx);
            stream_name = stream.map(EVStream::getName).orElse(stream_name);
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger()
                    .warn("Failed to load streams while generating publish event for clients: {}", getPrincipalName(), e);
        }
        Collection<String> client_streams = m_encoder_events_manager.getInterestedClients("*", m.getCommandName());
        // One EventWrapper is built, and withTo gives each permitted client its own addressed
        // copy.
        routeEventIfView(client_streams, (new EventWrapper(m.getCommand(), null, stream_name))::withTo);
    }

    /**
     * Lists video and telemetry connections across the cluster, keeping only those whose encoder
     * the requester holds the monitor permission for. An empty or missing desired type returns
     * both lists.
     */
    protected void processConnectionInfo(Message msg) {
        if (getState() == UNAUTHENTICATED_STATE) {
            m_controller.routeResponse(new Response(msg, "not_authenticated"));
        } else {
            ConnectionInfo cmd = (ConnectionInfo) msg.getCommand();

            if (cmd.getDesiredType() == null
                    || cmd.getDesiredType().equals("")
                    || cmd.getDesiredType().equals("video")) {
                List<VideoConnectionData> video_connections =
                        m_controller.getVideoConnectionsInCluster(cmd.getDesiredConnection())
                                .stream()
                                .filter(connection_info_data -> {
                                    // Each connection is traced from its stream name to the owning
                                    // control ID and that session's principal, and permissions are
                                    // checked against that principal.
                                    ControlID connection_control_id = StreamLookup.instance().getStreamID(connection_info_data.name).getOwner();
                                    RBACPrincipal connection_encoder = m_controller.getControlSession(
                                            connection_control_id).getPrincipal();
                                    HashSet<Permission.PermissionType> required_permissions = new HashSet<>();
                                    RBACPrincipal.monitorFor(connection_encoder).map(required_permissions::add);
                                    return m_acp.hasAllPermissions(getPrincipal(), connection_encoder, required_permissions);
                                }).collect(Collectors.toList());
                cmd.setVideoConnections(video_connections);
            }

            if (cmd.getDesiredType() == null
                    || cmd.getDesiredType().equals("")
                    || cmd.getDesiredType().equals("telemetry")) {
                List<DataConnectionData> data_connections =
                        m_controller.getDataConnectionsInCluster().stream()
                                .filter(connection_info_data -> {
                                    ControlID connection_control_id = StreamLookup.instance().getStreamID(connection_info_data.name).getOwner();
                                    RBACPrincipal connection_encoder = m_controller.getControlSession(
                                            connection_control_id).getPrincipal();
                                    HashSet<Permission.PermissionType> required_permissions = new HashSet<>();
                                    RBACPrincipal.monitorFor(connection_encoder).map(required_permissions::add);
                                    return m_acp.hasAllPermissions(getPrincipal(), connection_encoder, required_permissions);
                                }).collect(Collectors.toList());
                cmd.setDataConnections(data_connections);
            }
            Response resp = new Response(msg);
            m_controller.routeResponse(resp);
        }
    }

    /**
     * Forwards a bookmark listing to the named encoder on behalf of the client; a missing encoder
     * name is refused with invalid_parameter. The three bookmark handlers share this shape.
     */
    protected void processGetBookmarks(Message msg) {
        GetArchiveBookmarks cmd = (GetArchiveBookmarks) msg.getCommand();
        if (StringUtils.isEmpty(cmd.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, cmd.getEncoderName());
        m_controller.routeMessage(onMessage);
    }

    protected void processAddBookmark(Message msg) {
        AddArchiveBookmark cmd = (AddArchiveBookmark) msg.getCommand();
        ArchiveBookmarkInfo bookmarkInfo = cmd.getBookmarkInfo();
        if (StringUtils.isEmpty(bookmarkInfo.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, bookmarkInfo.getEncoderName());
        m_controller.routeMessage(onMessage);
    }

    protected void processDeleteBookmarks(Message msg) {
        DeleteArchiveBookmark cmd = (DeleteArchiveBookmark) msg.getCommand();
        ArchiveBookmarkInfo bookmarkInfo = cmd.getBookmarkInfo();
        if (StringUtils.isEmpty(bookmarkInfo.getEncoderName())) {
            m_controller.routeResponse(new Response(msg, "invalid_parameter"));
            return;
        }
        Message onMessage = changeToOnMessage(msg, cmd, bookmarkInfo.getEncoderName());
        m_controller.routeMessage(onMessage);
    }
    /**
     * changes correct message for the client to transmit
     * @param msg the message that was received from the client
     * @param command the command received to be transmitted
     * @param encoderName the encoder to transmit to
     * @return the correct transmittal message.
     */
    @NotNull
    private Message changeToOnMessage(Message msg, Command command, String encoderName) {
        // Builds a new message carrying the same command, with the encoder name and the original
        // sender as its address arguments, so the encoder's reply can reach the client.
        return new Message(command, encoderName, msg.getFrom());
    }

    protected void processRemoveInterest(Message msg) {
        RemoveInterest cmd = (RemoveInterest) msg.getCommand();
        // Removes this session's interest in the listed encoders' events and acknowledges.
        m_encoder_events_manager.removeInterest(cmd.getEncoders(), m_id);
        Response resp = new Response(msg);
        m_controller.routeResponse(resp);
    }

    /**
     * Records which encoders' events this session wants. "*" is accepted without a check. An
     * encoder the requester cannot monitor refuses the whole request with not_authorized, while
     * names that do not resolve to a principal pass. Unauthenticated requests are dropped without
     * a reply.
     */
    protected void processRegisterInterest(Message msg) {
        if (getState() == UNAUTHENTICATED_STATE) {
            m_sys_log.warn("Got encoder status request from unauthenticated client, rejecting: " + m_id.getName());
            return;
        }
        RegisterInterest cmd = (RegisterInterest) msg.getCommand();
        if (cmd.getEncoders() == null) {
            m_controller.routeResponse(new Response(msg));
            return;
        }
        for (String registered_uuid : cmd.getEncoders()) {
            if (!registered_uuid.equals("*") && m_pmp.getPrincipal(registered_uuid)
                    .map(registered_principal -> {
                        return !m_acp.hasAllPermissions(m_principal, registered_principal, Collections.singleton(Permission.PermissionType.MONITOR_ENCODERS));
                    })
                    .orElse(false)) {
                m_sys_log.warn("A user attempted to register interest in encoder status events from the server without permission: "
                        + (m_principal != null ? m_principal.getName() : "null@" + m_id.getRemoteAddress()) + ", "
                        + registered_uuid);
                m_controller.routeResponse(new Response(msg, "not_authorized"));
                return;
            }
        }
        m_sys_log.debug("Registering interest, encoders = {}, events = {}, name = {}",
                cmd.getEncoders(), cmd.getEvents(), m_id.getName());

        m_encoder_events_manager.registerInterest(cmd.getEncoders(), m_id, cmd.getEvents());

        Response resp = new Response(msg);
        m_controller.routeResponse(resp);
    }

    /**
     * A drop_stream reply clears the remembered stream name; null replies are ignored.
     */
    protected void processDropStreamResponse(Response resp) {
        if (resp == null) {
            return;
        }

        m_stream_name = "";

        m_sys_log.debug("Received response to drop_stream command");
    }

    protected void processStreamInfo(final Message message) {
        m_controller.routeResponse( forStreamInfo(message) );
    }

    /**
     * Builds the stream_info reply: for each selected encoder stream that the requester may
     * monitor, an EncoderData entry and a device entry. Offline encoders are listed only when the
     * request asks for all. A stream-service failure answers unknown_error.
     */
    private Response forStreamInfo( Message msg ) {
        if (getState() == UNAUTHENTICATED_STATE) {
            return new Response(msg, "not_authenticated");
        } else {
            try {
                StreamInfo cmd = (StreamInfo) msg.getCommand();
                Set<EVStream> encoder_stream_set = filterEncoderStreams(cmd);

                List<EncoderData> encoders = new LinkedList<>();
                Set<DeviceData> devicesOnline = new HashSet<>();
                // get stream for each of the encoders
                for (EVStream streamId : encoder_stream_set) {
                    Optional<RBACPrincipal> encoder = m_controller.getStreamService().encoderForStream(streamId.getName());
                    if (encoder.isPresent() && m_acp.hasAllPermissions(getPrincipal(), encoder.get(), Permission.PermissionType.MONITOR_ENCODERS)) {
                        final LicenceClass edition = LicenceManager.loadAssignment(encoder.get().getUuid()).getEdition().getLicenceClass();
                        boolean licenceClassMismatch = m_licenceManager.hasClassMismatch(encoder.get().getUuid());
                        // An encoder counts as online only when connected somewhere in the
                        // cluster, licensed, and without a class mismatch between expected and
                        // provisioned licence.
                        boolean encoderOnline = m_control_lookup.isConnectedToCluster(encoder.get().getName())
                                && edition != LicenceClass.UNLICENSED && !licenceClassMismatch;
                        if (encoderOnline || cmd.listAllEncoders()) {
                            encoders.add(getEncoderData(cmd.showLocations(), encoder.get(), streamId, encoderOnline, cmd.getBasic()));
                            devicesOnline.add(new DeviceData(encoder.get()));
                        }
                    }
                }
                StreamInfo commandWithDevices = (StreamInfo) msg.getCommand();
                commandWithDevices.setEncoders(encoders);
                commandWithDevices.setDevices(devicesOnline);
                return new Response(msg);
            } catch (StreamException e) {
                return new Response(msg, "unknown_error");
            }
        }
    }

    /**
     * Picks the streams to report. An encoder filter naming an encoder gives all its streams, and
     * otherwise it is treated as a stream name. A stream UUID gives that stream. No filter gives
     * every encoder's streams. An unmatched name or UUID throws StreamException.
     */
    private Set<EVStream> filterEncoderStreams(StreamInfo command) throws StreamException {
        Set<EVStream> streams = new HashSet<>();
        if (command.getEncoderFilter() != null) {
            Optional<RBACPrincipal> encoder = m_pmp.getPrincipal(command.getEncoderFilter(), PrincipalType.Encoder);
            if (encoder.isEmpty()) {
                m_controller.getStreamService().get(command.getEncoderFilter()).map(streams::add).orElseThrow(StreamException::new);
            } else {
                streams.addAll(m_controller.getStreamService().getForEncoder(encoder.get()));
            }
        } else if (command.getUuid() != null) {
            m_controller.getStreamService().get(command.getUuid()).map(streams::add).orElseThrow(StreamException::new);
        } else {
            Set<RBACPrincipal> encoders = m_pmp.getAllPrincipals(PrincipalType.Encoder);
            for (RBACPrincipal encoder : encoders) {
                streams.addAll(m_controller.getStreamService().getForEncoder(encoder));
            }
        }
        return streams;
    }

    @NotNull
    private EncoderData getEncoderData(boolean includeSensorData, RBACPrincipal principal, EVStream stream, boolean connected, boolean summaryOnly) {
        EncoderData data = new EncoderData();
        data.name = stream.getName();
        data.uuid = stream.getStreamId().toString();
        data.device = principal.getUuid().toString();
        if (summaryOnly) {
            return data;
        }
        ControlID controlID = this.m_control_lookup.getControlID(principal.getName());
        EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
        data.version = Optional.ofNullable(encoderSettingsDAO.getSetting(principal.getUuid(), "EncoderVersion")).orElse("");
        data.domain = m_pmp.getPrincipal(principal.getDomain()).map(RBACPrincipal::getName).orElse("");
        data.connected = connected;
        if (includeSensorData) {
            data.sensor_data = (EncoderSensorData) encoderSettingsDAO.getSettings(principal.getUuid(), "EncoderSensorData").getFirstDataSetting("EncoderSensorData");
        }
        data.last_connect_disconnect = encoderSettingsDAO.getLastSeenTime(principal.getUuid());
        // Offline encoders report their last known location; online ones may get it from a stream
        // parameter below.
        if (!connected) {
            data.location = encoderSettingsDAO.getLastLocation(principal.getUuid());
        }
        // Live stream details are listed only when the encoder has a control ID in the lookup and
        // no licence class mismatch.
        if (controlID != null && !this.m_licenceManager.hasClassMismatch(principal.getUuid())) {
            for (StreamID streamID : getDataAndVideoStreamsForStream(stream, StreamLookup.instance().getAllStreams(controlID))) {
                if (streamID.getType().equals("video")) {
                    // Encoders on version 2.0.5 do not list their "-low" streams
                    if (VersionCompare.compareVersions(streamID.getOwner().getVersion(), "2.0.5") != 0 || !streamID.getName().endsWith("-low")) {
                        StreamData streamData = new StreamData();
                        streamData.name = stream.getName();
                        streamData.max_bw = (Integer) streamID.getParam("max_bw");
                        streamData.min_bw = (Integer) streamID.getParam("min_bw");
                        streamData.view_archive = Boolean.toString(this.m_acp.hasAllPermissions(this.m_principal, principal, Permission.permissions(Permission.PermissionType.VIEW_ARCHIVE_CONTENT)));
                        streamData.allow_record = Boolean.toString(this.m_acp.hasAllPermissions(this.m_principal, principal, Permission.permissions(Permission.PermissionType.LOCALLY_RECORD_STREAM)));
                        if (includeSensorData && streamID.getParam("location") != null) {
                            data.location = (String) streamID.getParam("location");
                        }
                        data.streams.add(streamData);
                    }
                } else if (streamID.getType().equals("data") && !"Update".equals(streamID.getPurpose())) {
                    DataChannelData channelData = new DataChannelData();
                    channelData.name = streamID.getName();
                    channelData.purpose = streamID.getPurpose();
                    data.data_channels.add(channelData);
                }
            }
            data.os = controlID.getMetaDataOSName();
        }
        DeepSleep deepSleepInfo = AppDataManager.getInstance().getDeepSleepController().getDeepSleepInfo(principal.getUuid());
        if (deepSleepInfo != null) {
            // A sleep time of 0 or in the past means not sleeping; a check-in time that is already
            // past is reported as 0.
            if (deepSleepInfo.getSleepTime() == 0 || deepSleepInfo.getSleepTime() <= System.currentTimeMillis()) {
                data.deep_sleep_mode = "disabled";
                data.deep_sleep_wake_time = 0;
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                if (data.deep_sleep_checkin_time <= System.currentTimeMillis()) {
                    data.deep_sleep_checkin_time = 0;
                }
            } else if (deepSleepInfo.getSleepTime() == Long.MAX_VALUE) {
                // No wake time: the encoder sleeps until an alarm
                data.deep_sleep_mode = "alarms";
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                data.deep_sleep_wake_time = Long.MAX_VALUE;
            } else {
                data.deep_sleep_mode = "timed";
                data.deep_sleep_checkin_time = deepSleepInfo.getNextCheckInTime();
                data.deep_sleep_wake_time = deepSleepInfo.getSleepTime();
                // In timed mode the check-in is reported no later than the wake time; for example
                // wake at 1000 with check-in at 1500 reports 1000 for both.
                if (data.deep_sleep_checkin_time > data.deep_sleep_wake_time) {
                    data.deep_sleep_checkin_time = data.deep_sleep_wake_time;
                }
            }
        } else {
            data.deep_sleep_mode = "disabled";
            data.deep_sleep_wake_time = 0;
            data.deep_sleep_checkin_time = 0;
        }
        return data;
    }

    private List<StreamID> getDataAndVideoStreamsForStream(EVStream stream, List<StreamID> list) {
        return list.stream().filter(new Predicate<StreamID>() {
            public boolean test(StreamID streamID) {
                // Live streams are matched to the configured stream by index, covering both the
                // video and data streams for that index.
                return streamID.getStreamIndex() == stream.getIndex();
            }
        }).collect(Collectors.toList());
    }

    /**
     * Acknowledges a goodbye with an addressed reply, then asks the controller to close this
     * session.
     */
    protected void processGoodbye(Message message) {
        if (message == null) {
            return;
        }
        this.m_controller.routeResponse(fixResponseToFrom(new Response(message)));
        this.m_controller.closeControlSession(this.m_id);
    }

    /**
     * Events addressed to the server, or to nobody, are parsed and handled here; others are routed
     * only if the target exists in the lookup.
     */
    public void handleEvent(EventWrapper eventWrapper) {
        String property = Configuration.getProperty("server_name");
        if (eventWrapper.getTo() == null || eventWrapper.getTo().equals("") || eventWrapper.getTo().equals(property)) {
            try {
                eventWrapper.createEvent();
                processEvent(eventWrapper);
                return;
            } catch (ParseException e) {
                this.m_sys_log.warn("Could not parse event: " + eventWrapper.getCommandName());
                return;
            }
        }
        if (this.m_control_lookup.doesExist(eventWrapper.getTo())) {
            this.m_controller.routeEvent(eventWrapper);
        } else {
            this.m_sys_log.warn("Cannot route event to: " + eventWrapper.getTo());
        }
    }

    /**
     * False whenever capabilities are not available yet.
     */
    protected boolean isIPSeries() {
        Optional<EncoderCapabilities> encoderCapabilities = getEncoderCapabilities(this);
        if (encoderCapabilities.isPresent()) {
            return encoderCapabilities.get().isIPSeries();
        }
        return false;
    }

    /**
     * Stores a get_settings reply in the settings cache and refreshes everything derived from it:
     * flattened settings, the controller cache and the stored timezone. It then invalidates
     * viewers' caches when the sequence moved, and syncs PTZ presets for encoders that keep them
     * on the device. A reply with sequence -1 is not cached.
     */
    public void cacheGetSettings(Response response) {
        boolean changed;
        try {
            GetSettings getSettings = (GetSettings) response.createCommand();
            if (getSettings.getSequenceNumber() != -1) {
                if (this.m_settings_cache == null) {
                    this.m_settings_cache = new SettingsCache();
                    // A first fill counts as a change, so viewers are told to drop any settings
                    // they were holding.
                    changed = true;
                } else {
                    changed = this.m_settings_cache_seq != getSettings.getSequenceNumber();
                }
                this.m_settings_cache.fillCache(getSettings.getSettings());
                this.m_settings_cache_seq = getSettings.getSequenceNumber();
                this.m_cached_encoder_settings = new EncoderSettings();
                SettingsUtil.transferFromCache(this.m_cached_encoder_settings, this.m_settings_cache, isIPSeries());
                this.m_controller.updateEncoderSettingsCache(this.m_principal.getUuid(), this.m_cached_encoder_settings);
                // timezone_id is saved as encoder_timezone for alarm-arming schedules, which read
                // it in setArmed.
                AppDataManager.getInstance().getEncoderSettingsDAO().addSetting(this.m_principal.getUuid(), "encoder_timezone", this.m_cached_encoder_settings.getString("timezone_id"), true);
                if (!this.m_settings_cache.isValid()) {
                    // A cache left invalid after filling is cleared and settings are requested
                    // again.
                    invalidateGetSettingsCache();
                } else if (changed) {
                    invalidateClientCaches("get_settings", "config_changed");
                }
                // Only encoders that store PTZ presets themselves take part in the preset sync.
                if (getEncoderCapabilities(this).map(new Function<EncoderCapabilities, Boolean>() {
                    public Boolean apply(EncoderCapabilities encoderCapabilities) {
                        return Boolean.valueOf(encoderCapabilities.getSupportsEncoderStoredPTZPresets());
                    }
                }).orElse(Boolean.FALSE).booleanValue()) {
                    updatePTZPresets();
                }
            }
        } catch (ParseException e) {
            // An unparseable reply clears the cache, which also requests settings again.
            this.m_sys_log.warn("Got ParseException while trying to update settings cache: " + e.getMessage());
            invalidateGetSettingsCache();
        } catch (SQLException e) {
            this.m_sys_log.warn("Failed to add timezone to encoder settings for {}", this.m_principal.getName());
        }
    }

    /**
     * Sends an invalidate_cache event to each client interested in the given event type from this
     * encoder, once for each of the encoder's streams. For example 2 clients and 3 streams give 6
     * events.
     */
    private void invalidateClientCaches(String cacheId, String eventType) {
        try {
            InvalidateCache invalidateCache = new InvalidateCache();
            invalidateCache.setCacheID(cacheId);
            List<EVStream> encoderStreams = this.m_controller.getStreamService().getForEncoder(this.m_principal);
            for (String client : this.m_encoder_events_manager.getInterestedClients(this.m_id.getName(), eventType)) {
                for (EVStream stream : encoderStreams) {
                    EventWrapper eventWrapper = new EventWrapper(invalidateCache, client, stream.getName());
                    this.m_controller.routeEvent(eventWrapper);
                }
            }
        } catch (StreamException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while invalidating client settings cache for: {}", this.m_principal.getName(), e);
        }
    }

    /**
     * Syncs PTZ presets between the encoder and the server's store. If any camera profile reports
     * presets, the store is rebuilt from the encoder's data. Otherwise stored presets are pushed
     * back to the encoder when an input has exactly one stored record with presets in it.
     */
    private void updatePTZPresets() {
        if (this.m_cached_encoder_settings == null) {
            return;
        }
        PTZPresetInfoDAO ptzPresetInfoDAO = AppDataManager.getInstance().getPTZPresetInfoDAO();
        boolean hasPresets = false;
        Iterator it = this.m_cached_encoder_settings.camera_profiles.iterator();
        while (it.hasNext()) {
            CameraProfileData cameraProfileData = (CameraProfileData) it.next();
            if (cameraProfileData.presets != null && cameraProfileData.presets.getPresets() != null && cameraProfileData.presets.getPresets().size() > 0) {
                hasPresets = true;
            }
        }
        if (hasPresets) {
            storePresetFromSettings(ptzPresetInfoDAO);
        } else {
            // The encoder reports no presets: push the stored ones back to it
            EncoderSettings encoderSettings = new EncoderSettings();
            encoderSettings.camera_profiles = this.m_cached_encoder_settings.camera_profiles;
            boolean restored = false;
            Iterator it2 = encoderSettings.camera_profiles.iterator();
            while (it2.hasNext()) {
                CameraProfileData cameraProfileData2 = (CameraProfileData) it2.next();
                List<CameraPresetData> presets = ptzPresetInfoDAO.getPresets(this.m_principal.getUuid(), cameraProfileData2.input);
                // Exactly one stored record per input is required; zero or several leave that
                // profile unchanged.
                if (presets.size() == 1) {
                    CameraPresetData cameraPresetData = presets.get(0);
                    if (cameraPresetData.getPresets().size() > 0) {
                        cameraProfileData2.presets = new CameraPresetData();
                        cameraProfileData2.presets.setCameraInputId(cameraPresetData.getCameraInputId());
                        cameraProfileData2.presets.setPresets(cameraPresetData.getPresets());
                        restored = true;
                    }
                }
            }
            if (restored) {
                updateEncoderCameraProfiles(this.m_principal.getName(), encoderSettings);
            }
        }
    }

    /**
     * Replaces the stored presets for this encoder with those in the cached camera profiles. The
     * stored rows are deleted before the null check, so a missing cache leaves the store empty.
     */
    private void storePresetFromSettings(PTZPresetInfoDAO ptzPresetInfoDAO) {
        ptzPresetInfoDAO.deleteByEncoder(this.m_principal.getUuid());
        if (this.m_cached_encoder_settings == null) {
            return;
        }
        this.m_cached_encoder_settings.camera_profiles.stream().filter(new Predicate<CameraProfileData>() {
            public boolean test(CameraProfileData cameraProfileData) {
                return cameraProfileData.presets != null && cameraProfileData.presets.getPresets() != null && cameraProfileData.presets.getPresets().size() > 0;
            }
        }).forEach(new Consumer<CameraProfileData>() {
            public void accept(CameraProfileData cameraProfileData) {
                CameraPresetData cameraPresetData = new CameraPresetData(cameraProfileData.presets);
                cameraPresetData.setEncoderId(ControlSession.this.m_principal.getUuid());
                cameraPresetData.setEncoderName(ControlSession.this.m_principal.getName());
                cameraPresetData.setCameraInputId(cameraProfileData.input);
                ptzPresetInfoDAO.insertPresets(cameraPresetData);
            }
        });
    }

    /**
     * Sends a configure built from the given settings to the named encoder, with the server as
     * sender.
     */
    private void updateEncoderCameraProfiles(String encoderName, EncoderSettings encoderSettings) {
        Configure configure = new Configure();
        configure.setEncoderSettings(encoderSettings);
        this.m_controller.routeMessage(new Message(configure, encoderName, Configuration.getProperty("server_name")));
    }

    /**
     * Empty until a settings reply or setEncoderSettings has filled the cache.
     */
    public Optional<EncoderSettings> getEncoderSetting() {
        return Optional.ofNullable(this.m_cached_encoder_settings);
    }

    /**
     * Merges a get_profiles reply into the per-principal profile cache and republishes it. Replies
     * with no profiles are ignored. When the sequence is not -1, profiles replace cached ones by
     * name. When the sequence moved on an existing cache, viewers' profile caches are invalidated.
     * Parse or cache errors clear the profile cache.
     */
    public void cacheGetProfiles(Response response) {
        boolean changed;
        List list = null;
        try {
            GetProfiles getProfiles = (GetProfiles) response.createCommand();
            Optional<List<ConnectionProfile>> connectionProfileCache = getConnectionProfileCache();
            if (getProfiles.getProfiles().isEmpty()) {
                return;
            }
            if (getProfiles.getSequenceNumber() != -1) {
                if (!connectionProfileCache.isPresent()) {
                    list = new ArrayList();
                    // A first fill is not treated as a change, so no invalidation is sent for it.
                    changed = false;
                } else {
                    list = connectionProfileCache.get();
                    changed = this.m_conn_profile_cache_seq != getProfiles.getSequenceNumber();
                }
                Iterator<ConnectionProfile> it = getProfiles.getProfiles().iterator();
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        ConnectionProfile next = it.next();
                        list.removeIf(new Predicate<ConnectionProfile>() {
                            public boolean test(ConnectionProfile connectionProfile) {
                                return connectionProfile.getName().equals(next.getName());
                            }
                        });
                        // Copies are stored so later edits to the reply do not reach the cache.
                        list.add(new ConnectionProfile(next));
                    }
                    this.m_conn_profile_cache_seq = getProfiles.getSequenceNumber();
                    if (changed) {
                        invalidateClientCaches("get_profiles", "profile_config_changed");
                    }
                }
            }
            final List profiles = list;
            if (list != null) {
                // The merged list is pushed to the controller only when the session has a
                // principal.
                getPrincipalID().ifPresent(uuid -> this.m_controller.updateEncoderProfilesCache(uuid, profiles));
            }
        } catch (ParseException e) {
            this.m_sys_log.warn("Got ParseException while trying to update connection profile cache: " + e.getMessage());
            invalidateConnProfileCache();
        } catch (CacheException e) {
            this.m_sys_log.warn("Got CacheException while trying to update connection profile cache.");
            invalidateConnProfileCache();
        }
    }

    /**
     * Bookmark responses are parsed and their from replaced with the server name, so clients see
     * the server as their source.
     */
    protected void mapFromToServer(Response response) {
        String commandName = response.getCommandName();
        if (commandName.equalsIgnoreCase("get_archive_bookmarks") || commandName.equalsIgnoreCase("add_archive_bookmark") || commandName.equalsIgnoreCase("delete_archive_bookmark")) {
            try {
                response.createCommand();
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Couldn't map the from field for {} to {}", response.getCommandName(), Configuration.getProperty("server_name"));
            }
            response.setFrom(Configuration.getProperty("server_name"));
        }
    }

    /**
     * Dispatches responses that feed caches; bookmark listings are augmented with the server's
     * stored bookmarks for this principal before they are sent on.
     */
    protected void handleResponseCaching(Response response) {
        String commandName = response.getCommandName();
        if (commandName.equalsIgnoreCase("get_settings")) {
            cacheGetSettings(response);
        } else if (commandName.equalsIgnoreCase("get_profiles")) {
            cacheGetProfiles(response);
        } else if (commandName.equalsIgnoreCase("component_info")) {
            updateComponentInfoCache(response);
        } else if (commandName.equalsIgnoreCase("get_archive_bookmarks")) {
            try {
                this.bookmarkHandler.augment(this.m_principal, response);
            } catch (ParseException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to parse GetArchiveBookmarks response from encoder: " + response.getFrom(), e);
            }
        }
    }

    /**
     * Handles a response from the peer. Empty to and from are filled with the server and this
     * session. Server-addressed responses go to processResponse; responses for local sessions get
     * from rewritten, caches updated, and are routed, with archive and configure replies also
     * going to the command log. Unroutable responses are logged.
     */
    public void handleResponse(Response response) throws IOException {
        if (response.getTo() == null || response.getTo().equals("")) {
            response.setTo(Configuration.getProperty("server_name"));
        }
        if (response.getFrom() == null || response.getFrom().equals("")) {
            response.setFrom(this.m_id.getName());
        }
        if (response.getTo().equals(Configuration.getProperty("server_name"))) {
            try {
                response.createCommand();
                processResponse(response);
            } catch (ParseException e) {
                this.m_sys_log.warn("Could not parse response: " + response.getCommandName());
            }
        } else if (this.m_control_lookup.doesExistLocally(response.getTo())) {
            mapFromToServer(response);
            handleResponseCaching(response);
            String commandName = response.getCommandName();
            String routeResponse = this.m_controller.routeResponse(response);
            // Archive and configure responses go to the command log
            if (commandName != null && (commandName.indexOf("_archive") >= 0 || commandName.equals("configure"))) {
                // The route result is logged together with the parsed response.
                try {
                    response.createCommand();
                    CommandLogger.Log(response, routeResponse);
                } catch (ParseException e) {
                    this.m_sys_log.warn("Could not parse response: " + response.getCommandName());
                }
            }
        } else {
            this.m_sys_log.warn("Cannot route '" + response.getCommandName() + "' Response to: " + response.getTo());
        }
    }

    /**
     * Rebuilt as to:from:command, because a response reverses the direction of the message whose
     * timer it cancels.
     */
    protected void cancelRspTimeout(Response response) {
        cancelRspTimeout(response.getTo() + ":" + response.getFrom() + ":" + response.getCommandName());
    }

    protected void cancelRspTimeout(String key) {
        EventTimerTask remove = this.m_response_timeouts.remove(key);
        if (remove != null) {
            Slf4jLoggerManager.getSystemLogger().debug("Cancelling timeout: {}", key);
            remove.cancel();
            return;
        }
        Slf4jLoggerManager.getSystemLogger().debug("No timeout for: {}", key);
    }

    /**
     * Cancels every pending timer and empties the map, for use when the session ends.
     */
    protected void cancelAllRspTimeouts() {
        Iterator<Map.Entry<String, EventTimerTask>> it = this.m_response_timeouts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EventTimerTask> next = it.next();
            if (!(next == null || next.getValue() == null)) {
                next.getValue().cancel();
            }
            it.remove();
        }
    }

    /**
     * Starts a response timer for an outgoing message unless one exists for the same
     * from:to:command key. Keep-alive messages use keep_alive_response_timeout and other messages
     * response_timeout. Expiry arrives in processEvent as a ResponseTimeoutEvent.
     */
    protected void setupRspTimeout(final Message message) {
        final String key = message.getFrom() + ":" + message.getTo() + ":" + message.getCommandName();
        this.m_response_timeouts.computeIfAbsent(key, new Function<String, EventTimerTask>() {
            public EventTimerTask apply(String s) {
                long timeout;
                boolean keepAlive;
                if (message.getCommand() instanceof com.fennoza.protocol.xml.commands.KeepAlive) {
                    timeout = Long.parseLong(Configuration.getProperty("keep_alive_response_timeout"));
                    keepAlive = true;
                } else {
                    timeout = Long.parseLong(Configuration.getProperty("response_timeout"));
                    keepAlive = false;
                }
                Slf4jLoggerManager.getSystemLogger().debug("Creating timeout: {}", key);
                return ControlSession.this.m_controller.scheduleEvent(new ResponseTimeoutEvent(ControlSession.this, key, keepAlive), ControlSession.this, timeout);
            }
        });
    }

    /**
     * Clears the principal's profile and settings caches in the controller and tells interested
     * clients. The sequence is set to -1 so the next change expects 0. Nothing happens without a
     * principal.
     */
    protected void invalidateConnProfileCache() {
        getPrincipalID().ifPresent(uuid -> {
            this.m_controller.invalidateEncoderProfilesCache(uuid);
            this.m_conn_profile_cache_seq = -1;
            this.m_controller.invalidateEncoderSettingCache(uuid);
            this.invalidateClientCaches("get_profiles", "profile_config_changed");
        });
    }

    /**
     * Clears the local and controller settings caches, tells viewers, then requests fresh
     * settings; the reply refills the cache through cacheGetSettings.
     */
    protected void invalidateGetSettingsCache() {
        this.m_settings_cache = null;
        this.m_settings_cache_seq = -1;
        this.m_cached_encoder_settings = null;
        this.m_controller.invalidateEncoderSettingCache(this.m_principal.getUuid());
        invalidateClientCaches("get_settings", "config_changed");
        sendGetSettings();
    }

    /**
     * Opens the requested stream through forGetStream, audits the attempt with its result, then
     * replies.
     */
    protected void processGetStream(Message message) {
        Response forGetStream = forGetStream(message);
        GetStream getStream = (GetStream) message.getCommand();
        ControlID controlID = null;
        StreamID streamID = StreamLookup.instance().getStreamID(getStream.getStreamName());
        if (streamID != null) {
            controlID = streamID.getOwner();
        }
        AuditLog.log(AuditLog.AuditLogType.OPEN_STREAM, new StreamOperationMetaData(getStream.getStreamName(), streamID == null ? "UKNONWN" : streamID.getPurpose(), ((InetSocketAddress) this.m_id.getRemoteAddress()).getHostString(), this.m_principal.getName(), controlID == null ? "UNKNOWN" : controlID.getName(), Optional.ofNullable(forGetStream.getError())));
        this.m_controller.routeResponse(forGetStream);
    }


   /**
    * Checks a get_stream in order: authentication, type, transport, stream existence, not already
    * open for this client, supported transport, owner licensed, owner session present and in
    * OK_STATE. Then the video or data stream is requested. A wake-up exception returns its own
    * error; a stream in use returns stream_in_use with the current user's name and address filled
    * in.
    */
   private Response forGetStream(Message msg) {
      if (getState() == UNAUTHENTICATED_STATE) {
         return new Response(msg, "not_authenticated");
      }

      GetStream get_stream = (GetStream) msg.getCommand();
      StreamLookup stream_lookup = StreamLookup.instance();

      m_sys_log.debug(String.format("Processing GetStream: %s, %s", get_stream.getStreamName(), get_stream.getStreamType()));

      // make sure the requested type and protocol are valid
      Session.Type st;
      if ((st = getType(get_stream)) == Session.Type.NO_TYPE)
         return new Response(msg, "unknown_type");

      Protocol protocol;
      // A transport string that matches no protocol, such as "http", gives null and
      // unknown_transport.
      if ((protocol = getProtocol(st, get_stream.getTransport())) == null)
         return new Response(msg, "unknown_transport");

      // make sure this stream actually exists
      if (!stream_lookup.doesStreamExist(get_stream.getStreamName()))
         return new Response(msg, "unknown_stream");

      StreamID sid;
      if (m_controller.isStreamOpen(sid = stream_lookup.getStreamID(get_stream.getStreamName()), m_id)) {
         return new Response(msg, "stream_already_open");
      }

      if (!m_controller.isSupportedProtocol(protocol)) {
         return new Response(msg, "unsupported_transport");
      }

      Licence licence;
      // Streams of unlicensed encoders cannot be opened.
      if ((licence = m_licenceManager.getAssignmentByName(sid.getOwner().getName())).getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {
         return new Response(msg, "no_licence");
      }

      // find the control connection for the owner of this stream
      ControlID owner_id = sid.getOwner();
      ControlSession ctrl_session;
      if ((ctrl_session = m_controller.getControlSession(owner_id)) == null) {
         m_sys_log.warn(String.format("Got open stream for stream with control session that doesn't exist: %s", owner_id));
         return new Response(msg, "unknown_stream");
      }
      // The owner's control session has to be fully up before it can serve streams.
      if (ctrl_session.getState() != OK_STATE) {
         // control connection is there, but it's in the wrong state.
         m_sys_log.warn(String.format("Got open stream for stream with control session in bad state: %d, %s",
            ctrl_session.getState(), owner_id));
         return new Response(msg, "stream_not_ready");
      }

      // request the stream from the controller
      try {
         if (st == Session.Type.VIDEO_SENDER) {
            m_sys_log.debug(String.format("Requesting video stream: %s", get_stream.getStreamName()));
            if (m_controller.requestVideoStream(sid, protocol, m_id)) {
               return new Response(msg);
            } else {
               return new Response(msg, "unknown_error");
            }
         } else if (st == Session.Type.DATA_CHANNEL) {
            m_sys_log.debug(String.format("Requesting data stream: %s", get_stream.getStreamName()));
            if (m_controller.requestDataStream(sid, protocol, m_id)) {
               return new Response(msg);
            } else {
               return new Response(msg, "unknown_error");
            }
         }
      } catch (WakeUpEncoderException e) {
         return new Response(msg, e.getError());
      } catch (StreamInUseException e) {
         ControlID controlOfStreamInUse = e.getCurrentClient();
         // Users on remote sessions are named through the remote session's stored principal name;
         // a user that cannot be found appears as "[UNKNOWN]".
         get_stream.setStreamUser(
               m_control_lookup.getLocalControlSession(controlOfStreamInUse) // resolve to ControlSession object
                     .flatMap(controlSession -> {
                        if (controlSession instanceof RemoteControlSession) {
                           return m_control_lookup.getSession(((RemoteControlSession) controlSession).getRemoteSessionId())
                                 .map(remoteControlSession -> remoteControlSession.principalName);
                        } else {
                           return Optional.ofNullable(controlSession.getPrincipalName());
                        }
                     })
                     .orElse("[UNKNOWN]"),
               controlOfStreamInUse.getRemoteAddress());
         return new Response(msg, "stream_in_use");
      }

      // Reached only for session types other than video and data.
      return new Response(msg, "unknown_type");
   }

   @Nullable
   private Protocol getProtocol(Session.Type st, final String s_protocol) {
      Protocol protocol = null;

      // With no transport named, the subclass's preferred protocol for the stream type is used.
      if (s_protocol == null) {
         if (st == Session.Type.DATA_CHANNEL)
            return getPreferredDataProtocol();
         return getPreferredVideoProtocol();
      }

      switch (s_protocol) {
         case "tcp":
            protocol = Protocol.EV_TCP;
            break;
         case "udp":
            protocol = Protocol.EV_UDP;
            break;
         case "rudp":
            protocol = Protocol.EV_RUDP;
            break;
         case "multicast":
            protocol = Protocol.EV_MULTICAST;
            break;
         case "ip_radio":
            protocol = Protocol.EV_IP_RADIO;
            break;
      }

      return protocol;
   }

   @NotNull
   private Session.Type getType(GetStream get_stream) {
      String type;
      Session.Type st = Session.Type.NO_TYPE;
      if ((type = get_stream.getStreamType()) != null) {
         switch (type) {
            case "video":
               st = Session.Type.VIDEO_SENDER;
               break;
            case "data":
               st = Session.Type.DATA_CHANNEL;
               break;
         }
      }
      return st;
   }

   /**
    * Dispatches a parsed event addressed to this session by name; keep_alive is only logged, and
    * unknown names are warned about.
    */
   protected void processEvent(EventWrapper eventWithTarget) {
      String name = eventWithTarget.getCommandName();

      if (name.equals("stream_error")) {
         processStreamError((StreamError) eventWithTarget.getEvent());
      } else if (name.equals("bandwidth_adjust")) {
         processBandwidthAdjust((BandwidthAdjust) eventWithTarget.getEvent());
      } else if (name.equals("request_key_frame")) {
         processRequestKeyFrame((RequestKeyFrame) eventWithTarget.getEvent());
      } else if (name.equals("keep_alive")) {
         m_sys_log.debug("Received KeepAlive on ControlSession: " + m_id.getName());
      } else if (name.equals("config_changed")) {
         processConfigChanged((ConfigChanged) eventWithTarget.getEvent());
      } else if (name.equals("profile_config_changed")) {
         processProfileConfigChanged((ProfileConfigChanged) eventWithTarget.getEvent());
      } else {
         m_sys_log.warn("Received Unrecognized event: \"" + name + "\"");
      }
   }

   /**
    * Applies a config_changed event to the settings cache, then forwards a copy to each interested
    * client for each of the encoder's streams. The event must carry the next sequence number; a
    * gap, or a cache error, invalidates the cache and requests fresh settings. Events arriving
    * while the cache is invalid are ignored.
    */
   protected void processConfigChanged(ConfigChanged config_changed) {
      if (getState() == UNAUTHENTICATED_STATE) {
         m_sys_log.warn("Got config changed event from unauthenticated client, rejecting:" + m_id.getName());
         return;
      }

      m_sys_log.info("****** Received ConfigChanged Event ******");

      List inputs;
      // Must run before the cache is changed, because getChangedInputs compares against the old
      // mapping held in the cached settings.
      inputs = getChangedInputs(config_changed);

      if (m_settings_cache != null && m_settings_cache.isValid()) {
         int rx_seq_number = config_changed.getSequenceNumber();

         /** The next expected sequence number */
         int next_seq_number = m_settings_cache_seq + 1;
         // For example, cached 41 expects 42. When the sequence is at Integer.MAX_VALUE, adding 1
         // overflows to a negative value and the next expected number becomes 0.
         if (next_seq_number < 0) {
            // We rolled over
            next_seq_number = 0;
         }

         if (rx_seq_number != next_seq_number) {
            m_sys_log.warn("Got config changed event with a sequence number that doesn't match the next expected, " +
                  "invalidating setting cache:" + rx_seq_number + ", " + next_seq_number + ", " + m_id.getName());
            invalidateGetSettingsCache();
            return;
         }
         try {
            // Deletions are applied before additions, so an event that deletes and re-adds a node
            // ends with the new value.
            for (SettingNode settingNode : config_changed.getDeleteList()) {
               m_sys_log.debug("Deleteing setting from cache: " + settingNode);
               m_settings_cache.removeSetting(settingNode);
            }

            Map<SettingNode, Object> to_add;
            to_add = config_changed.getAddMap();

            Object o;
            for (SettingNode node : to_add.keySet()) {
               o = to_add.get(node);
               m_sys_log.debug("Adding setting to cache: " + node + ", " + o);

               if (o instanceof String) {
                  m_settings_cache.setSettingValue(node, (String) o);
               } else if (o instanceof Map) {
                  m_settings_cache.setSettingValue(node, (Map) o);
               }
            }

            // The sequence advances only after every change was applied.
            m_settings_cache_seq = rx_seq_number;

            m_cached_encoder_settings = new EncoderSettings();
            SettingsUtil.transferFromCache(m_cached_encoder_settings, m_settings_cache, isIPSeries());

            m_controller.updateEncoderSettingsCache(m_principal.getUuid(), m_cached_encoder_settings);
            AppDataManager
               .getInstance()
               .getEncoderSettingsDAO()
               .addSetting(m_principal.getUuid(), "encoder_timezone", m_cached_encoder_settings.getString("timezone_id"), true);

            // Only the already-built capabilities are checked here; they are not built on demand.
            if (m_encoder_capabilities_cache.map(EncoderCapabilities::getSupportsEncoderStoredPTZPresets).orElse(Boolean.FALSE)) {
               storePresetFromSettings(AppDataManager.getInstance().getPTZPresetInfoDAO());
            }

            String origin = config_changed.getOrigin();

            // clients that need to receive config changed events
            Set<String> clientIdsRequestingConfigChanges = m_encoder_events_manager.getInterestedClients(m_id.getName(), "config_changed");
            List<EVStream> streams = m_controller.getStreamService().getForEncoder(m_principal);

            // Each client gets its own clone for each stream, with origin "true" only for the
            // client that made the change.
            for (String controlId : clientIdsRequestingConfigChanges) {
               for (EVStream stream : streams) {
                  m_sys_log.debug("Forwarding ConfigChanged to: " + controlId);
                  ConfigChanged cpy = config_changed.clone();
                  cpy.setOrigin(origin != null && origin.equals(controlId) ? "true" : "false");

                  // Legacy clients get the clone adjusted for the changed inputs and camera info
                  // of that stream.
                  m_multi_stream_helper.fixConfigChangedInputsForLegacyClients(cpy, inputs, stream);
                  m_multi_stream_helper.fixConfigChangedCameraInfoForLegacyClients(cpy, stream);

                  EventWrapper wrapper = new EventWrapper(cpy, controlId, stream.getName());
                  m_controller.routeEvent(wrapper);
               }
            }

         } catch (CacheInvalidException e) {
            m_sys_log.warn("Got CacheInvalidException when updating, invalidating setting cache:" + m_id.getName());
            invalidateGetSettingsCache();
         } catch (BadCacheNodeException e) {
            m_sys_log.warn("Got BadCacheNodeException when updating, invalidating setting cache:" + m_id.getName());
            invalidateGetSettingsCache();
         } catch (StreamException e) {
            m_sys_log.warn("Failed to load streams for encoder while updating client settings caches: {}", m_principal.getName(), e);
         } catch (SQLException e) {
            m_sys_log.warn("Failed to add timezone to encoder settings for {}", m_principal.getName());
         }
      } else {
         // no valid settings cache, so the change can't be applied
         m_sys_log.warn("Got config changed event when settings cache is invalid, ignoring:" + m_id.getName());
      }
   }

   /**
    * Applies a profile_config_changed event to the cached connection profiles under the same
    * next-sequence rule as settings; a gap or error invalidates the profile cache. Deletions
    * remove profiles by parent name, additions update the profile named by node ID, and copies go
    * to each interested client with the origin flag.
    */
   protected void processProfileConfigChanged(ProfileConfigChanged profile_config_changed) {
      if (getState() == UNAUTHENTICATED_STATE) {
         m_sys_log.warn("Got profile config changed event from unauthenticated client, rejecting:" + m_id.getName());
         return;
      }

      Optional<List<ConnectionProfile>> optional_conn_profile_list;
      if (!(optional_conn_profile_list = getConnectionProfileCache()).isPresent()) {
         m_sys_log.warn("Got profile config changed event when connection profile cache is invalid, ignoring:" + m_id.getName());
         return;
      }

      int rx_seq_number = profile_config_changed.getSequenceNumber();

      /** The next expected sequence number */
      int next_seq_number = m_conn_profile_cache_seq + 1;
      if (next_seq_number < 0) {
         // We rolled over
         next_seq_number = 0;
      }

      if(rx_seq_number != next_seq_number) {
         m_sys_log.warn("Got config changed event with a sequence number that doesn't match the next expected, " +
               "invalidating connection profile cache:" + rx_seq_number + ", " + next_seq_number + ", " + m_id.getName());
         invalidateConnProfileCache();
         return;
      }

      try {
         for (SettingNode profile_node : profile_config_changed.getDeleteList()) {
            m_sys_log.debug("Deleteing connection profile setting from cache: " + profile_node);
            optional_conn_profile_list.get().removeIf(conn_profile -> conn_profile.getName().equals(profile_node.getParent()));
         }

         Map<SettingNode, Object> to_add = profile_config_changed.getAddMap();
         for (SettingNode profile_node : to_add.keySet()) {
            Object o = to_add.get(profile_node);
            m_sys_log.debug("Adding connection profile setting to cache: " + profile_node + ", " + o);
            // Additions for a profile that is not in the cache are dropped.
            optional_conn_profile_list.get().stream().filter(conn_profile -> conn_profile.getName().equals(profile_node.getID())).findFirst().ifPresent(conn_profile -> {
               if (o instanceof String) {
                  conn_profile.integrate(profile_node.getSetting(), (String) o);
               } else if (o instanceof Map) {
                  conn_profile.integrate((Map) o);
               }
            });
         }

         m_conn_profile_cache_seq = rx_seq_number;
         String origin = profile_config_changed.getOrigin();

         // clients that need to receive profile config changed events
         Set<String> clientIdsRequestingConfigChanges = m_encoder_events_manager.getInterestedClients(m_id.getName(), "profile_config_changed");
         // The updated list is republished to the controller for the principal.
         getPrincipalID().ifPresent(pid -> {
            m_controller.updateEncoderProfilesCache(pid, optional_conn_profile_list.get());
         });

         for (String controlId : clientIdsRequestingConfigChanges) {
            m_sys_log.debug("Forwarding ProfileConfigChanged to: " + controlId);
            ProfileConfigChanged cpy = profile_config_changed.clone();
            cpy.setOrigin(origin != null && origin.equals(controlId) ? "true" : "false");

            EventWrapper wrapper = new EventWrapper(cpy, controlId, m_id.getName());
            m_controller.routeEvent(wrapper);
         }
      } catch (CacheException | IllegalArgumentException e) {
         m_sys_log.warn("Got CacheException when updating, invalidating connection profile cache:" + m_id.getName());
         invalidateConnProfileCache();
      }
   }

   /**
    * Records a power-save notice only for principals with deep-sleep data; a ClassCastException,
    * logged as not coming from an encoder, is swallowed.
    */
   private void processPowerSaveNotify(Message msg) {
      PowerSaveNotify notify = (PowerSaveNotify) msg.getCommand();
      try {
         DeepSleepController deepSleepController = AppDataManager.getInstance().getDeepSleepController();
         if (deepSleepController.getDeepSleepInfo(Optional.of(m_principal)) == null) {
            return;
         }
         m_encoder_events_manager.recordEvent(notify, m_principal);
      } catch (ClassCastException e) {
         m_sys_log.info("The system event is not from an encoder.");
      }
   }

   /**
    * Raises a system event of the given type from this principal, logging failures instead of
    * throwing.
    */
   public void generateSystemEvent(SystemEvent.SystemEventType type) {
      try {
         SystemEvent event = new SystemEvent();
         event.setType(type);
         event.setTime(System.currentTimeMillis());
         event.setSource(m_principal.getName());
         handleSystemEvent(event);
      } catch (SystemEventProcessException e) {
         m_sys_log.warn("Failed to generate system event.", e);
      }
   }

   @SneakyThrows
   protected void processSystemEvent(Message msg) throws SystemEventProcessException {
      SystemEvent system_event = (SystemEvent) msg.getCommand();

      handleSystemEvent(system_event);

      // send an OK response
      m_controller.routeResponse(new Response(msg));
   }

   /**
    * Without an ID nothing is done. Otherwise friendly names and the armed flag are added before
    * the controller handles the event.
    */
   protected void handleSystemEvent(SystemEvent system_event) throws SystemEventProcessException {
      if (m_id == null) return;

      populateSystemEventFriendlyNames(system_event);
      setArmed(system_event);

      m_controller.handleSystemEvent(system_event, m_principal);
   }

   /**
    * Encoders with arming schedules take the armed state from the arming service, using the stored
    * timezone; with no timezone stored the flag is left unset. All other sessions report armed.
    */
   private void setArmed(SystemEvent system_event) {
      if (m_principal != null && getEncoderCapabilities(this).map(EncoderCapabilities::getSupportsAlarmArmingSchedules).orElse(Boolean.FALSE)) {
         final String TIMEZONE = AppDataManager.getInstance().getEncoderSettingsDAO()
            .getSetting(m_principal.getUuid(), "encoder_timezone");

         if (TIMEZONE != null) {
            system_event.setAlarmsArmed(m_controller.getAlarmArmingService().getAlarmsArmed(m_principal, TIMEZONE));
         }
      } else {
         system_event.setAlarmsArmed(true);
      }
   }

   private void populateSystemEventFriendlyNames(SystemEvent system_event) {
      populateVideoInputFriendlyName(system_event);
      populateRdcFriendlyNames(system_event);
      populateTriggerInputFriendlyNames(system_event);
   }

   /**
    * Adds the trigger name from the capabilities alarm list whose alarm_id matches the event's.
    * The loop runs to the end, so the last match wins.
    */
   private void populateTriggerInputFriendlyNames(SystemEvent system_event) {
      Map<String, String> params;
      String alarm_id_str;

      if ((params = system_event.getParams()) != null &&
            (alarm_id_str = params.get("alarm_id")) != null &&
            m_component_info_rsp != null) {
         getEncoderCapabilities(this).ifPresent(caps -> caps.getTriggerAlarms().ifPresent(alarms -> {
            JSONObject alarm_obj;
            String a_id;

            for (int i = 0; i < alarms.length(); i++) {
               if ((a_id = (alarm_obj = alarms.optJSONObject(i)).optString("alarm_id")) != null &&
                     a_id.equals(alarm_id_str)) {
                  params.put("alarm_id_friendly_name", alarm_obj.optString("name"));
               }
            }
         }));
      }
   }

   /**
    * Adds friendly names for RDC events: the trigger name when event_type is present, and the
    * sensor name when node_id is present.
    */
   private void populateRdcFriendlyNames(SystemEvent system_event) {
      Map<String, String> params;

      if ((params = system_event.getParams()) != null) {
         if (params.get("event_type") != null) {
            params.put("event_type_friendly_name", system_event.getZimitiTrigger());
         }

         String node_id_str;
         if ((node_id_str = params.get("node_id")) != null) {
            params.put("node_friendly_name", getRDCNodeFriendlyName(node_id_str));
         }
      }
   }

   /**
    * Returns the first non-null friendly name of a stored sensor whose ID equals the node ID, or
    * null.
    */
   private String getRDCNodeFriendlyName(String node_id_str) {
      String node_name = null;
      EncoderSettingsDAO encoder_settings = AppDataManager.getInstance().getEncoderSettingsDAO();
      EncoderSettingData settings = encoder_settings.getSettings(getPrincipal().getUuid(), "EncoderSensorData");
      EncoderSensorData encoder_sensor_data;

      if ((encoder_sensor_data = (EncoderSensorData) settings.getFirstDataSetting("EncoderSensorData")) != null &&
            encoder_sensor_data.m_sensors != null) {
         node_name = encoder_sensor_data.m_sensors.stream()
            .filter(sensor_data -> node_id_str.equals(sensor_data.m_sensor_id))
            .map(sensor_data -> sensor_data.m_friendly_name)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
      }

      return node_name;
   }

   /**
    * Adds input_friendly_name for events that name a video input, using names from the
    * capabilities input list and from camera profiles.
    */
   private void populateVideoInputFriendlyName(SystemEvent system_event) {
      Map<String, String> params;
      String input_id;

      if ((params = system_event.getParams()) != null && (input_id = extractInputId(params)) != null
            && m_component_info_rsp != null) {
         getEncoderCapabilities(this).ifPresent(caps -> caps.getVideoInputs().ifPresent(inputs -> {
            JSONObject i_info;
            for (int i = 0; i < inputs.length(); i++) {
               if ((i_info = inputs.optJSONObject(i)) != null && i_info.has("name")) {
                  // The capabilities list is matched by the index field as a string against the
                  // input ID.
                  if (input_id.equals(i_info.optString("index"))) {
                     params.put("input_friendly_name", i_info.optString("name"));
                     return;
                  }
               }
            }
         }));

         // A numeric ID is looked up among camera profiles. For example ID "0" with no named
         // profile for input 0 gives "Video input 1". A non-numeric ID is used as its own name.
         try {
            int index = Integer.parseInt(input_id);
            boolean found_profile = false;

            // try to use the name of the camera profile of this input
            if (m_cached_encoder_settings != null) {
               for (CameraProfileData profile : m_cached_encoder_settings.camera_profiles) {
                  if (profile.input == index) {
                     if (!StringUtils.isBlank(profile.name)) {
                        params.put("input_friendly_name", profile.name);
                        found_profile = true;
                     }
                     break;
                  }
               }
            }

            if (!found_profile) {
               params.put("input_friendly_name", "Video input " + (index + 1));
            }

         } catch (NumberFormatException e1) {
            // not a number: use the input id as it is
            params.put("input_friendly_name", input_id);
         }
      }
   }

   /**
    * Extract field with name "input" or "Input". If the value has the form
    * "Video In N", return N - 1 instead.
    * @param params the system event parameters
    * @return the input id, or null if none was found or it could not be parsed
    */
   private String extractInputId(Map<String, String> params) {
      // Reads "input", or "Input" when the lower-case key is absent. The old "Video In N" form is
      // made zero-based, for example "Video In 3" → "2". An unparseable old form gives null.
      String id = null;

      if (params.containsKey("input")) {
         id = params.get("input");
      } else {
         id = params.get("Input");
      }

      if (id != null) {
         if (id.startsWith("Video In")) {
            try {
               int old_style = Integer.parseInt(id.replace("Video In", "").trim());
               old_style--;
               id = String.valueOf(old_style);
            } catch (NumberFormatException e1) {
               m_sys_log.warn("Unable to parse video input ID from system event", e1);
               id = null;
            }
         }
      }
      return id;
   }

    /**
     * Utility method to handle bandwidth adjust messages.  If the stream is known in the cluster,
     * the message is routed to the owner of the stream, otherwise it is dropped.
     *
     * @param adjust the bandwidth adjust message
     */

    protected void processBandwidthAdjust(BandwidthAdjust adjust) {

        //   reject these messages from a client that isn't authenticated

        if (getState() == UNAUTHENTICATED_STATE) {
            m_sys_log.warn(
                "Got bandwidth adjust from unauthenticated client, rejecting: {}, {}",
                adjust.getStreamName(),
                m_id.getName()
            );

            return;
        }

        // The stream is looked up cluster-wide, so adjustments reach encoders connected to other
        // servers.
        StreamLookup   lookup = StreamLookup.instance();
        StreamID       sid = lookup.getStreamIDInCluster(adjust.getStreamName());

        // The owner's stream index is written into the event before it is routed to the owner.
        if(sid != null){adjust.setStreamIndex(sid.getStreamIndex()); }

        if (sid != null) {
            m_sys_log.debug(
                "ControlSession '{}' has received Bandwidth Adjust for stream: {}",
                m_id.getName(),
                adjust.getStreamName()
            );

            m_controller.routeEvent(
                new EventWrapper(
                    adjust,
                    sid.getOwner().getName(),
                    m_id.getName()
                )
            );
        } else {
            m_sys_log.debug(
                "ControlSession '{}' has received BandwidthAdjust for unknown stream {}",
                m_id.getName(),
                adjust.getStreamName()
            );
        }
    }

    /**
     * Dispatches a response to the handler for the command it answers.  Responses to
     * 'keep_alive', 'configure_profiles' and 'configure' are ignored.
     */

    protected void processResponse(@NotNull Response response) throws JsonProcessingException {

        // Routes a server-addressed response from the peer to its handler by command name; names
        // without a handler are logged at info level.
        String cmd_name = response.getCommandName();

        if (cmd_name.equals("open_stream")) {
            processOpenStreamResponse(response);
        } else if (cmd_name.equals("repair_stream")) {
            processOpenStreamResponse(response);
        } else if (cmd_name.equals("drop_stream")) {
            processDropStreamResponse(response);
        } else if (cmd_name.equals("s_a_negotiation")) {
            processSANegotiationResponse(response);
        } else if (cmd_name.equals("encrypt_channel")) {
            processEncryptChannelResponse(response);
        } else if (cmd_name.equals("destroy_s_a")) {
            processDestroySAResponse(response);
        } else if (cmd_name.equals("component_info")) {
            processComponentInfoResponse(response);
        } else if (cmd_name.equals("get_settings")) {
            processGetSettingsResponse(response);
        } else if (cmd_name.equals("keep_alive")) {
            // Do nothing.
        } else if (cmd_name.equals("configure_profiles")) {
            // Do nothing.
        } else if (cmd_name.equals("configure")) {
            // Do nothing.
        } else if (cmd_name.equals("get_alarm_rules")) {
            processGetAlarmRulesResponse(response);
        } else if (cmd_name.equals("get_profiles")) {
            handleResponseCaching(response);
        } else if (cmd_name.equals("rest_api_command")) {
            processRestAPIResponse(response);
        } else if (cmd_name.equals("start_update")) {
            processStartUpdateResponse(response);
        } else if (cmd_name.equals("cancel_update")) {
            processCancelUpdateResponse(response);
        } else if (cmd_name.equals("apply_update")) {
            processApplyUpdateResponse(response);
        } else {
            m_sys_log.info(
                "response received to " + cmd_name + " command, DOING NOTHING - NOT IMPLEMENTED"
            );
        }
    }

    /**
     * Handles an SA negotiation response
     *
     * @param response
     */

    protected void processSANegotiationResponse(Response response) throws JsonProcessingException {
        // Continues security-association negotiation on one of three targets: a named stream, the
        // control channel itself (session ID -200), or a stream session found by session ID. Each
        // step either sends the next negotiation message or, when the crypto manager returns null,
        // sends encrypt_channel with the SA ID and the server's public keys as JSON. Failures are
        // logged to the access log, and stream failures are reported to the controller.
        try {
            SANegotiation negotiation = (SANegotiation) response.getCommand();
            //get the target
            String sa_negot_targ_stream = negotiation.getStreamName();

            if (sa_negot_targ_stream != null) { //targeted by stream
                StreamStateManager manager = StreamStateManager.instance();
                StreamID           sid = StreamLookup.instance().getStreamID(sa_negot_targ_stream);
                ConnectionID       id = manager.getConnection(sid, m_id);
                StreamState        ss = manager.getStreamState(sid, m_id);

                // Both the connection and its stream state must exist for this session.
                if (id != null && ss != null) {
                    if (response.getError() != null) {
                        m_controller.notifyStreamError(id.getName(), this);

                        String message = "SA Negotiation failed: " +
                                         sid.getName() + ", " + response.getError();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            sid.getOwner().getName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message, ""
                        );
                    } else {
                        try {
                            CryptoManager cm = ss.getCryptoManager();

                            if (cm != null) {
                                // A non-null reply is the next step of the exchange; null means
                                // negotiation is complete.
                                SANegotiation response_msg = cm.negotiateResponse(negotiation);

                                if (response_msg != null) { //target stream
                                    response_msg.setStreamName(sid.getName());
                                    m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                                } else {
                                    m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                                    // Tell the other side that the negotiation is complete
                                    // and which SA to use
                                    EncryptChannel encrypt_channel_msg = new EncryptChannel();

                                    encrypt_channel_msg.setSAID(negotiation.getSAID());
                                    encrypt_channel_msg.setStreamName(negotiation.getStreamName());
                                    encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                                    m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                                }
                            } else {
                                String message = "Attempted SA Negotiation for a connection " +
                                                 "that isn't securable: " +
                                                 negotiation.getStreamName() + ", " + m_id;

                                m_sys_log.warn(message);

                                LogHelper.LogEntryToAccessLog(
                                    sid.getOwner().getName(),
                                    m_id.getRemoteAddress().toString(),
                                    m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    message,
                                    ""
                                );
                            }
                        } catch (NegotiationException ex) {
                            String message = "SA Negotiation exception thrown: " +
                                             m_id.getName() + ", " + ex.getMessage();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                sid.getOwner().getName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            // A negotiation exception on a stream is reported as a stream error
                            // after logging.
                            m_controller.notifyStreamError(negotiation.getStreamName(), this);
                        }
                    }
                } else {
                    String message = "Attempted SA Negotiation for a connection " +
                                     "that doesn't exist: " +
                                     negotiation.getStreamName() + ", " + m_id;

                    m_sys_log.warn(message);

                    LogHelper.LogEntryToAccessLog(
                        sid.getOwner().getName(),
                        m_id.getRemoteAddress().toString(),
                        m_id.getMetaDataClientString(),
                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                        message,
                        ""
                    );
                }
            //targeted by control session
            } else {
                // -200 means no session ID, so the negotiation is for the control channel.
                if (negotiation.getSessionID() == -200) {
                    try {
                        //handle session level crypto management in control session
                        if (response.getError() != null) {
                            String message = "SA Negotiation failed: " + response.getError();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            // A failed control-channel negotiation throws IOException, which the
                            // outer catch rethrows unchecked.
                            throw new IOException("SA Negotiation failed");
                        }

                        //Get StreamID
                        StreamLookup   lookup = StreamLookup.instance();
                        StreamID       sid = lookup.getStreamID(m_id.getName());

                        //Get StreamState
                        StreamStateManager manager = StreamStateManager.instance();
                        manager.getStreamState(sid, m_id);
                        CryptoManager      cm = getCryptoManager();

                        SANegotiation response_msg = cm.negotiateResponse(negotiation);

                        if (response_msg != null) {
                            /* Send response message */
                            m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                        } else {
                            m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                            EncryptChannel encrypt_channel_msg = new EncryptChannel();

                            encrypt_channel_msg.setSAID(negotiation.getSAID());
                            encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                            m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                        }
                    } catch (NegotiationException ex) {
                        String message = "SA Negotiation exception thrown: " +
                                         m_id.getName() + ", " + ex.getMessage();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );

                        throw (new IOException("SA Negotiation exception thrown: " + ex.getMessage()));
                    }
                } else {
                    // stream level crypto, looked up through the session token of the stream state
                    SessionToken   token = null;
                    StreamStateManager manager = StreamStateManager.instance();
                    StreamState        ss = manager.getStreamState(negotiation.getSessionID());

                    if (ss != null) {
                        token = ss.session_token;
                    }

                    if (token != null) {
                        // Only the session that owns the stream session may negotiate for it.
                        if (token.getOwner().equals(m_id)) {
                            if (response.getError() != null) {
                                // Do callback to indicate failure
                                m_controller.streamFailed(token, response.getError());

                                String message = "SA Negotiation failed: " +
                                                 token.getName() + ", " + response.getError();

                                m_sys_log.warn(message);

                                LogHelper.LogEntryToAccessLog(
                                    getPrincipalName(),
                                    m_id.getRemoteAddress().toString(),
                                    m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    message,
                                    ""
                                );
                            } else {
                                try {
                                    SANegotiation response_msg = null;

                                    CryptoManager cm = ss.getCryptoManager();

                                    if (cm != null) {
                                        response_msg = cm.negotiateResponse(negotiation);
                                    }

                                    if (response_msg != null) {
                                        // The session ID is copied onto the next message so the
                                        // peer can match it.
                                        response_msg.setSessionID(negotiation.getSessionID());
                                        m_controller.routeMessage(new Message(response_msg, m_id.getName(), ""));
                                    } else {
                                        m_sys_log.debug("SA negotiation complete: " + negotiation.getSAID());

                                        EncryptChannel encrypt_channel_msg = new EncryptChannel();

                                        encrypt_channel_msg.setSAID(negotiation.getSAID());
                                        encrypt_channel_msg.setSessionID(negotiation.getSessionID());
                                        encrypt_channel_msg.setPublicKeys((new ObjectMapper()).writeValueAsString(publicKeysDelegate.getPublicKeys()));

                                        m_controller.routeMessage(new Message(encrypt_channel_msg, m_id.getName(), ""));
                                    }
                                } catch (NegotiationException ex) {
                                    String message = "SA Negotiation exception thrown: " +
                                                     m_id.getName() + ", " + ex.getMessage();

                                    m_sys_log.warn(message);

                                    // Do callback to indicate failure
                                    m_controller.streamFailed(token, "negotiation_failed");

                                    LogHelper.LogEntryToAccessLog(
                                        getPrincipalName(),
                                        m_id.getRemoteAddress().toString(),
                                        m_id.getMetaDataClientString(),
                                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                        message,
                                        ""
                                    );
                                }
                            }
                        } else {
                            String message = "Attempted SA Negotiation for a connection " +
                                             "that doesn't belong to control session: " +
                                             negotiation.getStreamName() + ", " +
                                             m_id + ", " + token.getOwner();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    } else {
                        String message = "Received unrecognised session id in SA Negotiation, " +
                                         "id = '" + negotiation.getSessionID() + "'";

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );
                    }
                }
            }
        } catch (Throwable thrown) {
            // checked exceptions are passed on undeclared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles a Encrypt Channel response
     *
     * @param response
     */

    private void processEncryptChannelResponse(Response response) {
        // Activates a negotiated SA once the peer confirms encrypt_channel, for a named stream, a
        // stream session or the control channel. It then schedules renegotiation after sa_lifetime
        // and removal of any previous SA after min(lifetime / 2, sa_remove_delay). Sessions not
        // using security ignore the response.
        try {
            if (!isUsingSecurity()) {
                return;
            }

            EncryptChannel channel = (EncryptChannel) response.getCommand();
            String         sa_negot_targ_stream = channel.getStreamName();

            if (sa_negot_targ_stream != null) { //targeted
                StreamStateManager manager = StreamStateManager.instance();
                StreamID           sid = StreamLookup.instance().getStreamID(channel.getStreamName());
                ConnectionID       id = manager.getConnection(sid, m_id);
                StreamState        ss = manager.getStreamState(sid, m_id);

                if (id != null) {
                    if (response.getError() != null) {
                        m_sys_log.warn(
                            "Got an error response to an Encrypt Channel message: " +
                            m_id + ", " + sid.getName() + ", " + response.getError()
                        );

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            "error response to an Encrypt Channel message",
                            ""
                        );

                        m_controller.notifyStreamError(sid.getName(), this);
                    } else {
                        CryptoManager cm = ss.getCryptoManager();

                        // The SA ID in the reply must be one the crypto manager knows.
                        if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                            m_sys_log.debug("Encrypting stream: " + m_id + ", " + id.getName() + ", " + channel.getSAID());

                            int   old_said = cm.getActiveSAID();

                            cm.setActiveSA(channel.getSAID());

                            long  lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                            m_controller.scheduleEvent(
                                new SATimeOutEvent(this, id.getName(), id.getIDNumber()),
                                this,
                                lifetime
                            );

                            // Remember the previous SA's id to delete it in a bit
                            if (old_said != -200) {
                                // For example, with sa_lifetime 3600000 and sa_remove_delay 60000,
                                // the old SA is removed after 60000 ms; with a lifetime of 100000
                                // it goes after 50000 ms.
                                long  delay = Math.min(
                                                  lifetime / 2,
                                                  Long.parseLong(Configuration.getProperty("sa_remove_delay"))
                                              );

                                m_controller.scheduleEvent(
                                    new RemoveSAEvent(this, id.getName(), id.getIDNumber(), old_said),
                                    this,
                                    delay
                                );
                            }
                        } else if (cm == null) {
                            String message = "Got an Encrypt Channel for a non-securable " +
                                             "connection: " + m_id + ", " + sid.getName();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            m_controller.notifyStreamError(sid.getName(), this);
                        } else {
                            String message = "Got an Encrypt Channel response with a bad SA ID: " +
                                             m_id + ", " + sid.getName() + ", " +
                                             channel.getSAID();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                } else {
                    String message = "Attempted Encrypt Channel for a connection " +
                                     "that doesn't exist: " + channel.getStreamName() +
                                     ", " + m_id;

                    m_sys_log.warn(message);

                    LogHelper.LogEntryToAccessLog(
                        getPrincipalName(),
                        m_id.getRemoteAddress().toString(),
                        m_id.getMetaDataClientString(),
                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                        message,
                        ""
                    );
                }

            //targeted by control session
            } else {
                // A real session ID selects a stream session rather than the control channel.
                if (channel.getSessionID() != -200) {
                    SessionToken   token = null;
                    StreamStateManager manager = StreamStateManager.instance();
                    StreamState        ss = manager.getStreamState(channel.getSessionID());

                    if (ss != null) {
                        token = ss.session_token;
                    }

                    if (token == null) {
                        String message = "Received unrecognised session id in Encrypt Channel " +
                                         "response, id = '" + channel.getSessionID() + "'";

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );
                    } else {
                        if (response.getError() != null) {
                            String message = "Got an error response to an " +
                                             "Encrypt Channel message: " +
                                             m_id + ", " + token.getName() + ", " +
                                             response.getError();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );

                            // Indicate to the upper layer that a failure has occurred
                            m_controller.streamFailed(token, response.getError());
                        } else if (token.getOwner().equals(m_id)) {
                            CryptoManager cm = ss.getCryptoManager();

                            if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                                m_sys_log.debug(
                                    "Encrypting stream: " + m_id + ", " +
                                    token.getName() + ", " + channel.getSAID()
                                );

                                // Set the active SA for the stream session
                                cm.setActiveSA(channel.getSAID());
                                // Stream session successfully opened
                                m_controller.streamOpened(token);
                                // Start timer to negotiate a new SA
                                ConnectionID  id = token.getConnectionID();
                                long          lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                                m_controller.scheduleEvent(
                                    new SATimeOutEvent(this, id.getName(), id.getIDNumber()),
                                    this,
                                    lifetime
                                );
                            }
                        } else {
                            String message = "Attempted SA Negotiation for a connection " +
                                             "that doesn't belong to control session: " +
                                             channel.getStreamName() + ", " + m_id +
                                             ", " + token.getOwner();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                } else {
                    //handle the response to the setting of crypto on the control session level

                    if (response.getError() != null) {
                        String message = "Got an error response to an Encrypt Channel message: " +
                                         m_id + ", " + response.getError();

                        m_sys_log.warn(message);

                        LogHelper.LogEntryToAccessLog(
                            getPrincipalName(),
                            m_id.getRemoteAddress().toString(),
                            m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            message,
                            ""
                        );

                        // An error on the control channel's own encryption throws, since the
                        // channel cannot continue unencrypted.
                        throw new IOException("Error rsp to Encrypt Channel message");
                    } else {
                        StreamLookup   lookup = StreamLookup.instance();
                        //Get StreamID
                        StreamID       sid = lookup.getStreamID(m_id.getName());

                        //Get StreamState
                        StreamStateManager manager = StreamStateManager.instance();
                        StreamState        ss = manager.getStreamState(sid, m_id);
                        CryptoManager      cm = null;

                        if (ss != null) {
                            cm = ss.getCryptoManager();
                        }

                        if ((cm != null) && (cm.getSA(channel.getSAID()) != null)) {
                            m_sys_log.debug("Encrypting control channel: " + m_id + ", " + channel.getSAID());

                            // Set the active SA for the session
                            int   old_said = cm.getActiveSAID();

                            cm.setActiveSA(channel.getSAID());

                            // Start timer to negotiate a new SA
                            if (m_sa_timeout != null) {
                                m_sa_timeout.cancel();
                                m_sa_timeout = null;
                            }

                            long  lifetime = Long.parseLong(Configuration.getProperty("sa_lifetime"));

                            m_sa_timeout =
                                m_controller.scheduleEvent(
                                    new SATimeOutEvent(this),
                                    this,
                                    lifetime
                                );

                            // Remember the previous SA's id to delete it in a bit
                            if (old_said != -200) {
                                long  delay = Math.min(
                                                  lifetime / 2,
                                                  Long.parseLong(Configuration.getProperty("sa_remove_delay"))
                                              );

                                m_remove_sa =
                                    m_controller.scheduleEvent(
                                        new RemoveSAEvent(this, old_said),
                                        this,
                                        delay
                                    );
                            }
                        } else if (cm == null) {
                            String message = "Got an encrypt channel response for a non-securable channel: " +
                                             m_id;

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        } else {
                            String message = "Got an encrypt channel response with a bad SA ID: " +
                                             m_id + ", " + channel.getSAID();

                            m_sys_log.warn(message);

                            LogHelper.LogEntryToAccessLog(
                                getPrincipalName(),
                                m_id.getRemoteAddress().toString(),
                                m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                message,
                                ""
                            );
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // checked exceptions are passed on undeclared
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Passes the alarm rules of an encoder on to the controller.
     *
     * @param response
     */

    protected void processGetAlarmRulesResponse(Response response) {
        //if it's an encoder, pass the rules on
        if (m_id.getRole().equals("encoder")) {
            // Only encoders' alarm rules are passed on.
            m_controller.notifyGetAlarmRules(m_id.getName(), (GetAlarmRules) response.getCommand());
        }
    }

    /**
     * Caches the settings returned in a get_settings response.
     */

    protected void processGetSettingsResponse(Response response) {
        cacheGetSettings(response);
    }

    protected void processComponentInfoResponse(Response response)
    {
        // The cache is updated first so the licence and capability steps below see the new
        // component info.
        updateComponentInfoCache(response);
        EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();

        // Peers whose software version is below 6.0.0 go through the legacy licence checker. A
        // pass loads the assignment by name and calls licenceAllocated; a failure sets the
        // unlicensed assignment.
        if(m_encoder_capabilities != null && !m_encoder_capabilities.softwareVersionAtLeast("6.0.0")){
            if(!m_legacyLicenceChecker.checkLicence(this)){
                m_licence = LicenceManager.unlicensedAssignment();
            }else{
                m_licence = m_licenceManager.getAssignmentByName(m_id.getName());
                licenceAllocated();
            }
        }

        if(m_principal != null) {
            try {
                // The component info is stored against the principal for later use.
                encoderSettingsDAO.captureComponentInfo(m_principal, m_component_info_rsp);
            } catch (SQLException e) {
                Slf4jLoggerManager.getSystemLogger().error("Failed to store component info", e);
            }
        }
        if(getRole() == Control.ENCODER_ROLE){
            Optional<String> capabilitiesHashOpt = m_component_info_rsp.getCapabilitiesHash();

            // Capabilities are fetched from an encoder only when its hash is present, valid and
            // not already stored; otherwise the stored set is used and the encoder is marked ready
            // at once.
            if (capabilitiesHashOpt.isPresent()
                    && !EncoderCapabilitiesFactory.isBadHash(capabilitiesHashOpt.get())
                    && !AppDataManager.getInstance().getCapabilitiesStoreDAO().has(capabilitiesHashOpt.get())){
                sendGetCapabilities();
            } else {
                encoderCapabilitiesReady();
            }
        }
    }

    /**
     * Called once capabilities are available. It sends the connected event and sets up bookmarks;
     * if the event fails, the session is closed.
     */
    private void encoderCapabilitiesReady() {
        try {
            sendConnectedEvent();
            setupBookmarkHandler();

        } catch (SystemEventProcessException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to send encoder connect event.", e);
            m_controller.closeControlSession(getControlID());
        }
    }

    /**
     * Builds the handler once, only after capabilities exist. It answers through the controller
     * and sends through this session.
     */
    public void setupBookmarkHandler() {
        if(bookmarkHandler == null && getEncoderCapabilities(this).isPresent()) {
            bookmarkHandler = ArchiveBookmarkHandlerFactory.build(
                    getEncoderCapabilities(this).get(),
                    m_controller::routeResponse,
                    m_pmp,
                    this::sendMessage
            );
        }
    }

    /**
     * Stores the new component info, publishes it to the controller and rebuilds both capability
     * views. Any failure clears the stored info and the controller's copy.
     */
    protected void updateComponentInfoCache(Response response){
        try {
            m_component_info_rsp = (ComponentInfo) response.createCommand();
            if(m_controller != null && m_principal != null)
                m_controller.updateComponentInfoCache(m_principal.getUuid(), m_component_info_rsp);
            m_encoder_capabilities = new com.fennoza.server.webservices.data.EncoderCapabilities(getID().getName(), m_component_info_rsp);
            m_encoder_capabilities_cache = EncoderCapabilitiesFactory.build(m_component_info_rsp);
        } catch (Exception e) {
            m_sys_log.warn("Got ParseException while trying to update component info cache: " + e.getMessage());
            m_component_info_rsp = null;
            if(m_controller != null && m_principal != null)
                m_controller.invalidateComponentInfoCache(m_principal.getUuid());
        }
    }

    /**
     * Releases an SA the peer confirmed destroying, on a named stream, a stream session or the
     * control channel. Error replies are logged and reported in the same way as for
     * encrypt_channel. Sessions not using security ignore the response.
     */
    protected void processDestroySAResponse(Response destroy_sa_rsp) {
        try {
            if(!isUsingSecurity())
                return;
            DestroySA destroy_sa = (DestroySA) destroy_sa_rsp.getCommand();
            if (destroy_sa.getStreamName() != null) { //SA negotiation for a stream
                StreamStateManager manager = StreamStateManager.instance();
                StreamID stream_id = StreamLookup.instance().getStreamID(destroy_sa.getStreamName());
                ConnectionID cid = manager.getConnection(stream_id, m_id);
                StreamState ss = manager.getStreamState(stream_id, m_id);
                if (cid != null) {
                    if (destroy_sa_rsp.getError() != null) {
                        m_sys_log.warn("Got an error response to an Destroy SA message: " + m_id + ", " + stream_id.getName() +
                                ", " + destroy_sa_rsp.getError());
                        LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                this.m_id.getRemoteAddress().toString(),
                                this.m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                "error response to a Destroy SA message",
                                ""
                        );
                        m_controller.notifyStreamError(stream_id.getName(), this);
                    } else {
                        CryptoManager cm = ss.getCryptoManager();
                        if (cm != null) {
                            m_sys_log.debug("Destroying SA on stream: " + m_id + ", " + stream_id.getName() +
                                                 ", " + destroy_sa.getSAID());
                            cm.releaseSA(destroy_sa.getSAID());
                        } else {
                            m_sys_log.warn("Got an Encrypt Channel for a non-securable connection: " + m_id + ", " +
                                            stream_id.getName());
                            LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                    this.m_id.getRemoteAddress().toString(),
                                    this.m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    "Encrypt Channel for a non-securable connection",
                                    ""
                            );
                            m_controller.notifyStreamError(stream_id.getName(), this);
                        }
                    }
                } else {
                    m_sys_log.warn("Attempted Encrypt Channel for a connection that doesn't exist: " +
                            destroy_sa.getStreamName() + ", " + m_id);
                    LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                            this.m_id.getRemoteAddress().toString(),
                            this.m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            "Encrypt Channel for a connection that doesn't exist",
                            ""
                    );
                }
            } else if (destroy_sa.getSessionID() != -200) { //SA negotiation for a CSP protocol session
                StreamStateManager manager = StreamStateManager.instance();
                StreamState ss = manager.getStreamState(destroy_sa.getSessionID());
                SessionToken session_token = ss != null ? ss.session_token : null;
                if (session_token != null) {
                    if (destroy_sa_rsp.getError() != null) {
                        m_sys_log.warn("Got an error response to an Encrypt Channel message: " + m_id + ", " +
                                session_token.getName() + ", " + destroy_sa_rsp.getError());
                        LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                this.m_id.getRemoteAddress().toString(),
                                this.m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                "error response to an Encrypt Channel message",
                                ""
                        );
                        m_controller.streamFailed(session_token, destroy_sa_rsp.getError());
                    } else {
                        if (session_token.getOwner().equals(m_id)) {
                            StreamLookup stream_lookup = StreamLookup.instance();
                            stream_lookup.getStreamID(destroy_sa.getStreamName());
                            CryptoManager cm = ss.getCryptoManager();
                            if (cm != null) {
                                m_sys_log.debug("Destroying SA on stream: " + m_id + ", " + session_token.getName() +
                                                 ", " + destroy_sa.getSAID());
                                cm.releaseSA(destroy_sa.getSAID());
                            } else {
                                m_sys_log.warn("Got Destroy SA for a non-securable channel: " + m_id + ", " +
                                        session_token.getName() + ", " + destroy_sa.getSAID());
                                LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                        this.m_id.getRemoteAddress().toString(),
                                        this.m_id.getMetaDataClientString(),
                                        AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                        "Got Destroy SA for a non-securable channel",
                                        ""
                                );
                            }
                        } else
                        {
                            m_sys_log.warn("Attempted SA Negotiation for a connection that doesn't belong to control " +
                                    "session: " + destroy_sa.getStreamName() + ", " + m_id + ", " +
                                    session_token.getOwner());
                            LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                    this.m_id.getRemoteAddress().toString(),
                                    this.m_id.getMetaDataClientString(),
                                    AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                    "SA Negotiation for a connection that doesn't belong to control session",
                                    ""
                            );
                        }
                    }
                } else {
                    m_sys_log.warn("Received unrecognised session id in " +
                            "Encrypt Channel response, id = '" + destroy_sa.getSessionID() + "'");
                    LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                            this.m_id.getRemoteAddress().toString(),
                            this.m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            "unrecognised session id in Encrypt Channel response",
                            ""
                    );
                }
            } else //SA negotiation for the control channel
            {
                if (destroy_sa_rsp.getError() != null) {
                    m_sys_log.warn("Got an error response to an Encrypt Channel message: " + m_id + ", " +
                                    destroy_sa_rsp.getError());
                    LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                            this.m_id.getRemoteAddress().toString(),
                            this.m_id.getMetaDataClientString(),
                            AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                            "error response to an Encrypt Channel message",
                            ""
                    );
                    // An error destroying a control-channel SA is thrown as IOException and
                    // rethrown unchecked.
                    throw new IOException("Error rsp to an Encrypt Channel message");
                } else {
                    StreamID stream_id = StreamLookup.instance().getStreamID(m_id.getName());
                    StreamState ss = StreamStateManager.instance().getStreamState(stream_id, m_id);
                    CryptoManager cm = ss.getCryptoManager();
                    if (cm != null) {
                        m_sys_log.debug("Destroying SA on control channel: " + m_id + ", " + destroy_sa.getSAID());
                        cm.releaseSA(destroy_sa.getSAID());
                    } else {
                        m_sys_log.warn("Got an encrypt channel response for a non-securable channel: " + m_id);
                        LogHelper.LogEntryToAccessLog(this.getPrincipalName(),
                                this.m_id.getRemoteAddress().toString(),
                                this.m_id.getMetaDataClientString(),
                                AccessLogInfo.AccessLogAction.ENCRYPTION_ERROR,
                                "encrypt channel response for a non-securable channel",
                                ""
                        );
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow checked exceptions without declaring them
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lists control connections, optionally filtered by role. A non-empty unknown role answers
     * unknown_role, and null entries from the controller are skipped.
     */
    protected void processControlInfo(Message control_info_msg) {
        if(getState() == UNAUTHENTICATED_STATE){
            m_controller.routeResponse(new Response(control_info_msg, "not_authenticated"));
            return;
        }
        Response control_rsp;
        ControlInfo control_info = (ControlInfo) control_info_msg.getCommand();
        if(control_info.getDesiredRole() != null) {
            if(!control_info.getDesiredRole().equals("") && !Control.isRoleValid(control_info.getDesiredRole())) {
                control_rsp = new Response(control_info_msg, "unknown_role");
                m_controller.routeResponse(control_rsp);
                return;
            }
        }
        List<ControlData> control_data_list = m_controller.getControlInfo(control_info.getDesiredRole());
        for(ControlData data : control_data_list) {
            ControlData d;
            if((d = data) != null)
                control_info.addControlData(d);
        }

        control_rsp = new Response(control_info_msg);
        m_controller.routeResponse(control_rsp);
    }

    protected abstract void processOpenStreamResponse(Response open_strm_rsp);

    /**
     * Forwards a key-frame request to the owner of the stream anywhere in the cluster, with the
     * owner's stream index filled in. Unknown streams are only logged, and unauthenticated
     * sessions are ignored.
     */
    protected void processRequestKeyFrame(RequestKeyFrame req_key_frame) {
        if(getState() == UNAUTHENTICATED_STATE){
            m_sys_log.warn("Got key frame request from unauthenticated client, rejecting:" + req_key_frame.getStreamName() + ", " +
                    m_id.getName());
            return;
        }
        StreamLookup stream_lookup = StreamLookup.instance();
        StreamID stream_id;
        if((stream_id = stream_lookup.getStreamIDInCluster(req_key_frame.getStreamName())) != null){
            req_key_frame.setStreamIndex(stream_id.getStreamIndex());
            m_controller.routeEvent(new EventWrapper(req_key_frame, stream_id.getOwner().getName(), m_id.getName()));
        }
        else
            m_sys_log.debug("Received request_key_frame event for unknown stream: {}  from client: {}", req_key_frame.getStreamName(), m_id.getName());
    }

    protected void processStreamError(StreamError stream_err) {
        // Logs the stream error and passes it to the controller when one is set.
        if(m_id != null)
            m_sys_log.info("Received stream_error event for stream: " + stream_err.getStreamName() + " on client: " + m_id.getName());
        else
            m_sys_log.info("Received stream_error event for stream: " + stream_err.getStreamName() + " on client: " + "Session NULL");
        if(m_controller != null)
            m_controller.notifyStreamError(stream_err.getStreamName(), this);
    }

    /**
     * Only GET /capabilities replies are handled; other paths and methods are ignored.
     */
    private void processRestAPIResponse(Response response){
        RestApiCommand command = (RestApiCommand)response.getCommand();
        switch(command.getMethod()){
            case "GET":{
                switch (command.getPath()) {
                    case "/capabilities":
                        processGetCapabilities(command);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Stores the capabilities JSON under the component info's capabilities hash and marks the
     * encoder ready. The text is parsed with Typesafe Config and re-rendered as concise JSON, so
     * HOCON-style input is accepted. Without a hash, or on a parse error, nothing is stored and
     * the encoder is not marked ready here.
     */
    private void processGetCapabilities(RestApiCommand command) {
        try{
            Optional<String> capabilitiesHashOpt = m_component_info_rsp.getCapabilitiesHash();

            if(capabilitiesHashOpt.isPresent()) {
                String json = command.getContent();
                Config config = ConfigFactory.parseString(json);
                JSONObject jsonObject = new JSONObject(config.root().render(ConfigRenderOptions.concise()));
                AppDataManager.getInstance().getCapabilitiesStoreDAO().put(capabilitiesHashOpt.get(), jsonObject);
                //Now that we have the capabilities.
                encoderCapabilitiesReady();
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Requested capabilities but didn't have a capabilities hash.");
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Bad JSON string from encoder, could not store encoder capabilities.", e);
        }
    }

    /**
    *@param rest_api_request See RestApiCommand
     * Process REST API commands
     */

    public void processRestAPICommand(Message rest_api_request){
        // String.matches checks the whole endpoint, so only exactly "cams", "server" or "ms" are
        // handled; anything else is ignored.
        RestApiCommand rest_api_cmd = (RestApiCommand)rest_api_request.getCommand();
        if(rest_api_cmd.getEndpoint().matches("cams"))
            processCamsMessage(rest_api_request);
        else if(rest_api_cmd.getEndpoint().matches("server")){
            // Server-endpoint commands run through a new executor with this session's principal
            // and the cluster server; a reply, if any, goes back to the requester.
            RestAPICommandExecutor executor = new RestAPICommandExecutor(
                    this.m_controller, this, this.m_id,
                    this.m_principal.getName(), ClusterServerProvider.get(),
                    this.m_sys_log, this.m_pmp, this.m_acp);
            Optional<Response> response = executor.processRestAPICommand(rest_api_request);
            response.ifPresent(res -> {
                res.setTo(rest_api_request.getFrom());
                this.m_controller.routeResponse(res);
            });
        }else if(rest_api_cmd.getEndpoint().matches("ms")){
            // the ms endpoint is not handled here
        }
    }

    /**
     * Replays a protocol unit that was delayed, most often a rate-limited event, through the
     * matching handler. Exceptions are logged so a timer thread does not fail.
     */
    public void processDelayedProtocolUnit(DelayedProtocolUnitEvent delayed_protocol_unit_event) {
        ProtocolUnit protocol_unit = delayed_protocol_unit_event.getProtocolUnit();

        try {
            if (protocol_unit instanceof EventWrapper) {
                handleEvent((EventWrapper) protocol_unit);
            } else if (protocol_unit instanceof Message) {
                handleMessage((Message) protocol_unit);
            } else if (protocol_unit instanceof Response) {
                handleResponse((Response) protocol_unit);
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("DelayedProtocolUnitEvent recived with unknown type: {}", protocol_unit.getClass().getSimpleName());
            }
        }catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while handling DelayedProtocolUnitEvent.", e);
        }
    }

    protected void processStartUpdateResponse(Response response){}

    protected void processCancelUpdateResponse(Response response){}

    protected void processApplyUpdateResponse(Response response){}

    /**
     * Rate-limits key-frame requests for a stream this session owns and receives video for, using
     * key_frame_request_delay. A request outside the window is sent at once; inside the window a
     * single delayed resend is scheduled for when the window ends, plus 5 ms. For example with
     * delay 1000, last send at t=0 and a new request at t=400, a resend is scheduled 605 ms later
     * and further requests are ignored.
     */
    protected boolean shouldSendRequestKeyFrame(EventWrapper requestKeyFrameWrapper)
    {
        RequestKeyFrame req_key_frame = (RequestKeyFrame) requestKeyFrameWrapper.createEvent();
        StreamLookup stream_lookup = StreamLookup.instance();
        StreamID stream_id = stream_lookup.getStreamID(req_key_frame.getStreamName());         //Get the streamID of the stream this role owns

        // Requests for streams owned by another session are refused.
        if (stream_id == null || !stream_id.getOwner().equals(m_id)) {
            m_sys_log.warn("Received key frame request for stream: '{}' which does not belong to this ControlSession: '{}'",
                    req_key_frame.getStreamName(), m_id.getName());
            return false;
        }

        StreamStateManager manager = StreamStateManager.instance();
        StreamState state = manager.getStreamState(stream_id, m_id);

        // Only video receiver sessions accept key-frame requests.
        if (state == null || state.session_type != Session.Type.VIDEO_RECVR) {
            String stream_name = "null";
            String session_type = "null";
            if(state != null) {
                if(state.cid.getStream() != null) {
                    stream_name = state.cid.getStream().getName();
                }
                session_type = Session.sessionToString(state.session_type);
            }
            m_sys_log.warn("Ignoring keyframe request for stream: '{}', unexpected session type: '{}' expected 'VideoReceiver'",
                    stream_name, session_type);

            return false;
        }

        final int keyFrameDelay = Integer.parseInt(Configuration.getProperty("key_frame_request_delay"));
        long lastRequestTime = m_last_kf_request.getOrDefault(req_key_frame.getStreamIndex(), 0L);
        long delta = System.currentTimeMillis() - lastRequestTime;

        if (delta > keyFrameDelay)                         //Send request immediately if we are outside of rate-limiting
        {
            m_sys_log.debug("Sending key frame request to: {}", stream_id);
            // The send time and the cleared schedule flag are updated together, which reopens
            // scheduling for the next window.
            m_last_kf_request.put(req_key_frame.getStreamIndex(), System.currentTimeMillis());  //Update the time we last sent a keyframe request
            m_kf_request_scheduled.put(req_key_frame.getStreamIndex(), false);                  //Mark this as now unscheduled

            m_key_frame_meter.mark();

            return true;
        }

        if (!m_kf_request_scheduled.getOrDefault(req_key_frame.getStreamIndex(), false))   //There is no scheduled keyframe request
        {
            //Schedule a new keyframe request
            m_sys_log.debug("Scheduling key frame request for: {}", stream_id);
            m_kf_request_scheduled.put(req_key_frame.getStreamIndex(), true);

            long outstanding_delta = keyFrameDelay - (System.currentTimeMillis() - lastRequestTime);
            outstanding_delta += 5;                     //Add a small offset to ensure that we are outside of rate limiting
            // Clamped at 0 in case the window has already passed.
            if(outstanding_delta < 0)
                outstanding_delta = 0;
            m_controller.scheduleEvent(new DelayedProtocolUnitEvent(this, requestKeyFrameWrapper), this, outstanding_delta);
        }
        else {
            m_sys_log.debug("Ignoring keyframe request because there is already one scheduled.");
        }
        return false;
    }
	
	/**
	 * Same scheme as shouldSendRequestKeyFrame, using bandwidth_request_delay: one immediate send
	 * per window per stream index and at most one delayed resend queued.
	 */
	protected boolean shouldSendBandwidthAdjust( EventWrapper p_event )
	{
		BandwidthAdjust l_event;
		StreamLookup l_stream_lookup;
		StreamID l_stream_id;
		StreamState l_state;
		StreamStateManager l_state_manager;
		int l_bandwidth_request_delay;
		

		l_event = (BandwidthAdjust)p_event.createEvent();
		l_stream_lookup = StreamLookup.instance();
		l_stream_id = l_stream_lookup.getStreamID(l_event.getStreamName());
		
		//	Found stream and the stream is associated back to this client with a receiver
		if ( l_stream_id == null || !l_stream_id.getOwner().equals(m_id) )
		{
			m_sys_log.warn("BandwidthAdjust arrived in ControlSession, client: " + m_id + " does not own stream: " + l_event.getStreamName());
			return false;
		}
		
		//	Search for a VIDEO_RECVR
		l_state_manager = StreamStateManager.instance();
		l_state = l_state_manager.getStreamState(l_stream_id, m_id);
		if ( l_state == null || l_state.session_type != Session.Type.VIDEO_RECVR )
		{
			if ( l_state == null )
			{
				m_sys_log.warn("BandwidthAdjust arrived in ControlSession, uknown connection: " + l_stream_id);
			}
			else
			{
				m_sys_log.warn("BandwidthAdjust arrived in ControlSession, uknown session type: " + Session.sessionToString(l_state.session_type));
			}
				
			return false;
		}

		m_sys_log.debug("BandwidthAdjust arrived in ControlSession: " + m_id.getName() + " for stream " + l_stream_id.getName());
		
		l_bandwidth_request_delay = Integer.parseInt( Configuration.getProperty( "bandwidth_request_delay" ) );
		long l_last_call = m_last_bw_request.getOrDefault(l_event.getStreamIndex(), 0L);
		if ( System.currentTimeMillis() - l_last_call > l_bandwidth_request_delay )
		{
			m_last_bw_request.put(l_event.getStreamIndex(), System.currentTimeMillis());
			m_bw_request_scheduled.put( l_event.getStreamIndex(), false );
			return true;
		}
		else
		{
			if ( !m_bw_request_scheduled.getOrDefault(l_event.getStreamIndex(), false))
			{
				m_bw_request_scheduled.put( l_event.getStreamIndex(), true );
				// The delay given is the time left in the window plus a small offset, so the
				// re-send lands just outside it.
				long l_outstanding = l_bandwidth_request_delay - (System.currentTimeMillis() - l_last_call) + 5;
				if ( l_outstanding < 0 )
					l_outstanding = 0;
				m_controller.scheduleEvent(new DelayedProtocolUnitEvent( this, p_event), this, l_outstanding);
			}
		}
		
		return false;
	}
	
	/**
	 * Reduces the bandwidth of one of a viewer's streams to a configured percentage below the
	 * client's measured bandwidth and sends bandwidth_adjust. Only streams with a receiver and a
	 * bandwidth monitor are adjusted.
	 */
	public void sendBandwidthAdjust( String p_stream_name, ControlID p_viewer_id )
	{
		List<StreamID> l_stream_set;
		StreamLookup l_stream_lookup;
		BandwidthAdjust l_bandwidth_adjust_response = null;
		VideoReceiver l_video_receiver;


		l_stream_lookup = StreamLookup.instance();
		l_stream_set = l_stream_lookup.getAllStreams( p_viewer_id );

		//	Find the stream requested and adjust it's bandwidth
		for ( StreamID l_stream : l_stream_set )
		{
			l_video_receiver = NetworkServer.getInstance().getVideoReceiver(l_stream);

			if ( l_stream.getName().equals(p_stream_name) && l_video_receiver != null )
			{
				BandwidthMonitor l_bandwidth_monitor;


				l_bandwidth_monitor = l_video_receiver.getBandwidthMonitor();
				if ( l_bandwidth_monitor != null )
				{
					int l_clientBandwidth = l_bandwidth_monitor.getClientBandwidth();
					int l_percentOfClientSpeed = Integer.parseInt(Configuration.getProperty("data_transmit_and_receive_percent_reduction"));
					// Integer division happens first. For example 1050 bandwidth and 20 percent
					// give (1050 / 100) × 20 = 200 and a new bandwidth of 850.
					int l_calculatedreduction = (l_clientBandwidth / 100) * l_percentOfClientSpeed;
					int l_newBandwidth = l_clientBandwidth - l_calculatedreduction;


					Slf4jLoggerManager.getSystemLogger().info("sending bandwidth adjust ({}), {}, percentage {}, percentOfClientSpeed {}, newbandwidth {}",
							l_video_receiver.getProtocol(),
							l_clientBandwidth,
							l_percentOfClientSpeed,
							l_calculatedreduction,
							l_newBandwidth);

					l_bandwidth_adjust_response = new BandwidthAdjust();
					l_bandwidth_adjust_response.setStreamName(p_stream_name);
					l_bandwidth_adjust_response.setBandwidth( l_newBandwidth );
					l_bandwidth_adjust_response.setStreamIndex( l_stream.getStreamIndex() );

					try
					{
						String l_ip_addr;
						
						// The event is addressed to the stream's configured name from the stream
						// service.
						l_ip_addr = m_controller.getStreamService().getStreamName( l_stream );
						m_controller.routeEvent(
								new EventWrapper(
										l_bandwidth_adjust_response,
										l_ip_addr,
										""
								)
						);
					}
					catch (StreamException e)
					{
						Slf4jLoggerManager.getSystemLogger().warn("Exception throw while sending bandwidth adjust: ", e);
					}

				}
			}
		}
	}
	
	protected abstract void sendMessage( Message p_message );
	
	/**
	 * The encoder chain runs only when applyFilters has built one.
	 */
	protected void filterEncoderMessage( Message p_message )
	{
		if ( m_encoder_filter != null )
			m_encoder_filter.filter( p_message, this );
	}
	
	/**
	 * The first filter becomes the head; later ones are passed to the head's setSuccessor, which
	 * decides how the chain grows.
	 */
	public void addEncoderFilter( ControlSessionEncoderMessageFilter p_chain )
	{
		if ( m_encoder_filter == null )
			m_encoder_filter = p_chain;
		else
			m_encoder_filter.setSuccessor( p_chain );
	}
	
	private void clearEncoderFilters()
	{
		m_encoder_filter = null;
	}
	
	/**
	 * Server filters get the licence manager, which lets licence checks block commands in
	 * handleMessage.
	 */
	protected void filterServerMessage( Message p_message )
	{
		if ( m_server_filter != null )
			m_server_filter.filter( p_message, this.m_licenceManager );
	}
	
	public void addServerFilter( ControlSessionServerMessageFilter p_chain )
	{
		if ( m_server_filter == null )
			m_server_filter = p_chain;
		else
			m_server_filter.setSuccessor( p_chain );
	}
	
	private void clearServerFilters()
	{
		m_server_filter = null;
	}
	
	protected void filterGenericMessage( Message p_message ) throws PermissionException
	{
		if ( m_generic_filter != null ) m_generic_filter.filter( p_message, this );
	}
	
	protected void filterGenericMessage( EventWrapper p_event ) throws PermissionException
	{
		if ( m_generic_filter != null ) m_generic_filter.filter(p_event, this );
	}
	
	public void addGenericFilter( ControlSessionGenericMessageFilter p_chain )
	{
		if ( m_generic_filter == null )
			m_generic_filter = p_chain;
		else
			m_generic_filter.setSuccessor( p_chain );
	}
	
	private void clearGenericFilters()
	{
		m_generic_filter = null;
	}
	
	protected abstract void sendResponse( Response p_response );
	protected abstract void sendEvent( EventWrapper p_event );
	
	protected abstract boolean isUsingSecurity();
	
	/**
	 * For viewers, returns the name of the first video stream among its connections; other roles
	 * get an empty string.
	 */
	public String getActiveStreamName()
	{
		StreamStateManager l_state_manger;
		Set<ConnectionID> l_connections;
		StreamID l_stream_id;
		
		if ( m_id == null || !m_id.getRole().equals("viewer") )
			return "";
		
		l_state_manger = StreamStateManager.instance();
		
		l_connections = l_state_manger.getAllStreams( m_id );
		for ( ConnectionID l_connection : l_connections )
		{
			l_stream_id = l_connection.getStream();
			if ( l_stream_id.getType().equals("video") )
				return l_stream_id.getName();
		}
		
		return "";
	}

	/**
	 * True when any of a viewer's connections has the given purpose; other roles get false.
	 */
	public boolean isUsingDataStream( String p_purpose )
	{
		StreamStateManager l_state_manger;
		Set<ConnectionID> l_connections;
		StreamID l_stream_id;

		if ( m_id == null || !m_id.getRole().equals("viewer") )
			return false;

		l_state_manger = StreamStateManager.instance();

		l_connections = l_state_manger.getAllStreams( m_id );
		for ( ConnectionID l_connection : l_connections )
		{
			l_stream_id = l_connection.getStream();
			if ( l_stream_id.getPurpose().equals(p_purpose) )
				return true;
		}

		return false;
	}
	
	public String getCustomHostId()
	{
		// An empty string stands for "no custom host ID", and processGenerateDevicePassword
		// refuses requests when it sees one.
		if(m_id != null && m_id.getCustomHostID() != null) {
            return m_id.getCustomHostID();
        }
		else {
            return "";
        }
	}
	
	/**
	 * Binds the principal, copies its domain UUID into the ID, and refreshes the lookup entry so
	 * other components see the new identity.
	 */
	@Override
	public void setPrincipal( RBACPrincipal p_principal )
	{
		super.setPrincipal( p_principal );
		
		if(p_principal != null && p_principal.getDomain()!=null) {
            m_id.setDomainUUID(p_principal.getDomain().toString());
        }
		
		updateLookup();
	}
	
	protected void updateLookup()
	{
		if ( m_control_lookup != null )
			m_control_lookup.updateSession( this );
	}
	
	public boolean getAuthCompleted()
	{
		return m_auth_completed;
	}

	public void setAuthCompleted(boolean m_auth_completed) {
		this.m_auth_completed = m_auth_completed;
	}
	
	public String getActiveDomain()
	{
		// Sessions without an active domain report "PrimaryDomain".
		if ( m_id == null || m_id.getActiveDomain() == null )
			return "PrimaryDomain";

		return m_id.getActiveDomain();
	}

	public void setActiveDomain( String p_domain_name )
	{
		if (m_id == null) {
            return;
        }

		m_id.setActiveDomain( p_domain_name );
	}
	
	/**
	 * Reads a single setting from the raw cache; no cache, or any lookup error, gives null.
	 */
	public String getSetting( String p_setting_name )
	{
		String l_value;
		
		l_value = null;
		if ( m_settings_cache != null )
		{
			try
			{
				l_value = m_settings_cache.getSettingValue( new SettingNode(p_setting_name) );
			}
			catch( Exception e )
			{
			}
		}
		
		return l_value;
	}
	
	
	/**
	 * Optional form of getSetting, with the same error handling.
	 */
	public Optional<String> getSettingOpt( String p_setting_name )
	{
		String l_value;
		
		l_value = null;
		if ( m_settings_cache != null )
		{
			try
			{
				l_value = m_settings_cache.getSettingValue( new SettingNode(p_setting_name) );
			}
			catch( Exception e )
			{
			}
		}
		
		return Optional.ofNullable(l_value);
	}
	
	/**
	 * Camera profiles from the raw cache, or null when there is no cache or the lookup fails.
	 */
	public Object getCameraProfiles()
	{
		Object l_profiles;

		l_profiles = null;
		if ( m_settings_cache != null )
		{
			try
			{
				l_profiles = m_settings_cache.getCameraProfiles();
			}
			catch( Exception e )
			{
			}
		}

		return l_profiles;
	}

	public void setLicenceManager( LicenceManager p_licenceManager)
	{
		m_licenceManager = p_licenceManager;
	}

	public void setLegacyLicenceChecker( LicenceChecker p_legacyLicenceChecker)
	{
		m_legacyLicenceChecker = p_legacyLicenceChecker;
	}
	
	public Licence getLicence()
	{
		return m_licence;
	}
	
	public Optional<ComponentInfo> getCachedComponentInfo()
	{
		return Optional.ofNullable(m_component_info_rsp);
	}
	
	/**
	 * Store the ComponentInfo message received from the client
	 * @param pComponentInfo the ComponentInfo to cache
	 */
	public void setCachedComponentInfo(ComponentInfo pComponentInfo)
	{
		m_component_info_rsp = pComponentInfo;
	}
	public void setLicenceChecked( boolean p_licence_validated )
	{
		m_licence_validated = p_licence_validated;
	}
	public boolean isLicenceChecked()
	{
		return m_licence_validated;
	}
	public List<Message> getDefferedPublish()
	{
		return m_deferred_client_publish;
	}
	public void setDefferedPublish( List<Message> p_publish )
	{
		m_deferred_client_publish = p_publish;
	}
	public void setLicence( Licence p_licence )
	{
		m_licence = p_licence;
	}
	
	/**
	 * Rebuilds the filter chains. The generic permission filter is reset and added on every call.
	 * Encoder sessions get the encoder command filters and all others the get_stream server
	 * filter, each chain cleared first so repeated calls do not stack filters.
	 */
	public void applyFilters(
			PrincipalManagementProvider p_principal_manager,
			AccessControlProvider p_rights_engine,
			ControlLookup p_control_lookup,
			StreamLookup p_stream_lookup,
			StreamService p_stream_service
	)
	{
		clearGenericFilters();
		
		//	Generic filters
		addGenericFilter( new PermissionFilter(p_rights_engine, p_principal_manager, p_control_lookup,  p_stream_lookup, p_stream_service) );
		
		//	Encoder and/or Server specific filters
		if ( this.getRole() == Control.ENCODER_ROLE )
		{
			clearEncoderFilters();
			addEncoderFilter( new AlarmCommandsFilter() );
			
			addEncoderFilter( new ArchiveDownloadCommandsFilter() );
			addEncoderFilter( new ArchivePlaybackCommandsFilter() );
			addEncoderFilter( new ConfigureCommandFilter() );
			addEncoderFilter( new ConfigureProfilesCommandFilter() );
			addEncoderFilter( new EnhanceCommandsFilter() );
			addEncoderFilter( new OpenStreamFilter() );
			addEncoderFilter( new GOPTransferCommandsFilter() );
		}
		else
		{
			clearServerFilters();
			addServerFilter( new GetStreamFilter() );	
		}
	}
	
	public boolean isLicenceValidated()
	{
		return m_licence_validated;
	}
	public void setCryptoManager( CryptoManager p_crypto_manager )
	{
		m_crypto_manager = p_crypto_manager;
	}
	@Override
	public CryptoManager getCryptoManager()
	{
		return m_crypto_manager;
	}
	public void setEncoderSettings( EncoderSettings p_encoder_settings )
	{
		m_cached_encoder_settings = p_encoder_settings;
	}
	
	//	Check if a message originated from the same server instance or from other servers
	public boolean originIsLocal(final Addressable p_addressable) {
		//	Check for an null origin (i.e., local) or if the messages origin 
		//	matches this server instance UUID
		if ( p_addressable.getOrigin() == null || ClusterServerProvider.get().getUUID().equals(p_addressable.getOrigin()) ) {
			// A null origin counts as local, as does an origin equal to this server's cluster
			// UUID.
			return true;
		}
		return false;
	}
	
	public void setHello(final Hello pHello) {
		hello = pHello;
	}
	

	public Optional<Hello> getHello() {
		return Optional.ofNullable(hello);
	}

	public String resolveName() {
		return m_id.getName();
	}
	
	// Firmware update related
	public void startFirmwareUpdate(FirmwareUpdateExecutor firmwareUpdateManager)
	{
		
	}
	public void cancelFirmwareUpdate()
	{
		
	}
	public void restartFirmwareUpdate()
	{
		
	}

	protected abstract boolean isSecure();

	public boolean isKeepAliveRequested() {
		return m_keep_alive_requested;
	}

	public void setKeepAliveRequested(boolean m_keep_alive_requested) {
		this.m_keep_alive_requested = m_keep_alive_requested;
	}

	public int getServerPort() {
		return m_server_port;
	}

	public void setServerPort(int m_server_port) {
		this.m_server_port = m_server_port;
	}

	public String getProtocol()
	{
		return m_protocol;
	}

	public void setProtocol( String m_protocol )
	{
		this.m_protocol = m_protocol;
	}
	
	public void setMinimumServerVersion(String pMinimumServerVersion)
	{
		m_minimum_server_version = pMinimumServerVersion;
	}
	
	public String getMinimumServerVersion()
	{
		return m_minimum_server_version;
	}

	/**
	 * Get the cache of connection profiles for a client.
	 * @return Optional containing a list of previously loaded connection profiles for the client, or nothing if the session
	 *  has no principal or no such profiles are found.
	 */
	public Optional<List<ConnectionProfile>> getConnectionProfileCache() {
		// Get any previously cached connection profile for the principal owning this session
		return getPrincipalID().flatMap( principalID -> m_controller.getCachedEncoderProfiles(principalID) );
	}
	
	public void init() {		
	}
	
	public UUID getWebSessionID()
	{
		return m_web_session_id;
	}
	
	public void setWebSessionID( UUID p_id )
	{
		m_web_session_id = p_id;
	}

    /**
     * Rethrows the given throwable unchanged, without declaring checked
     * exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is unchecked, so any throwable, checked or not, leaves
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(x) to
        // end a branch.
        throw (T) thrown;
    }
}
