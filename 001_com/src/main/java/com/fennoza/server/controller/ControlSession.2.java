package com.fennoza.server.controller;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.GetFeatures;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.ConfigChanged;
import com.fennoza.protocol.xml.events.Status;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.bean.ConnectMetadata;
import com.fennoza.server.data.model.bean.EncoderConnectMetadata;
import com.fennoza.server.data.model.bean.StreamInput;
import com.fennoza.server.data.model.bean.ViewerConnectMetadata;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.protocol.evp.IncompatibleClientControlSession;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.access_control.AccessControlException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.session.Session;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;
import com.fasterxml.jackson.core.type.TypeReference;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base for control-channel sessions. It handles login, licence admission for viewers, access and
 * audit logging, and system events. Subclasses provide the control data and the hooks run on
 * authentication success and failure.
 */
public abstract class ControlSession extends Session {

    protected ControlID m_id;
    protected ControllerInterface m_controller;
    protected LoginManager m_login_manager;
    protected final PrincipalManagementProvider m_pmp;
    protected EncoderSettings m_cached_encoder_settings;
    protected Logger m_sys_log;
    protected String m_last_auth_error;

    private ControlLookup m_control_lookup;
    private Meter m_new_viewers_meter;

    private LicenceManager m_licenceManager;

    private Hello hello;

    protected final PolicyManager policyManager;

    /**
     * Returns only entries from a newly added input_stream_mapping whose stream is new or whose
     * video input differs from the cached settings. Streams dropped from the mapping are not
     * reported. Any parse failure, including a duplicate stream key in the old mapping, is logged
     * and yields an empty list.
     */
    private List<StreamInput> getChangedInputs(ConfigChanged configChanged) {
        List<StreamInput> updatedMappings = new ArrayList<>();
        Map<SettingNode, String> changedMap = configChanged.getAddMap();
        if (changedMap!=null && changedMap.containsKey(new SettingNode("input_stream_mapping"))) {
            try {
                // With no cached settings or a blank old mapping, every entry in the new mapping
                // counts as changed.
                String oldMapping = m_cached_encoder_settings==null ? "" : m_cached_encoder_settings.get("input_stream_mapping");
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
                        .readValue(changedMap.get(new SettingNode("input_stream_mapping")),
                                new TypeReference<List<StreamInput>>() {
                                });
                // Example: the old mapping is stream 1 to input 2 and stream 3 to input 4, and the
                // new one is 1 to 2, 3 to 5 and 6 to 1. The result is the entries for streams 3
                // and 6.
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
     * Both the user and the encoder must be known principals, or AccessControlException with
     * unknown_principal is thrown. The licensed height and frame step come from the encoder's
     * licence assignment. The supported height is set only when the encoder's capabilities report
     * one.
     */
    private GetFeatures handleEncoderFeatures(String userName, String encoderName, Message msg) {
        RBACPrincipal principal = m_pmp
                .getPrincipal(userName)
                .orElseThrow(() -> new AccessControlException("User principal not found",
                        "unknown_principal"));
        RBACPrincipal encoderPrincipal = m_pmp
                .getPrincipal(encoderName)
                .orElseThrow(() -> new AccessControlException("Encoder principal not found",
                        "unknown_principal"));
        Licence assignment = LicenceManager.loadAssignment(encoderPrincipal.getUuid());
        GetFeatures features = (GetFeatures) msg.createCommand();
        features.setFeatures(determineEncoderFeatures(assignment,
                principal,
                encoderPrincipal,
                m_controller.getStreamService().getIndex(msg.getTo())));
        getEncoderCapabilities(this)
                .flatMap(EncoderCapabilities::getMaxSupportedHeight)
                .ifPresent(features::setMaxSupportedHeight);
        features.setMaxLicensedHeight(assignment.getMaxHeight());
        features.setMinFrameStep(assignment.getMinFrameStep());
        m_sys_log.debug("GetFeatures handled by cache: To: " + msg.getTo() + " From: " + msg.getFrom());
        return features;
    }

    public void routeResponse(final Response response) {
        mapFromToServer(response);
        sendResponse(response);
    }

    public void routeEvent(final EventWrapper event) {
        if (preSendCheck(event)) {
            sendEvent(event);
        }
    }

    /**
     * Only request_key_frame and bandwidth_adjust events are filtered; all others pass. An event
     * whose payload fails to parse is dropped rather than sent.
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
     * The status source falls back to the stream owner's name when the stream cannot be found or
     * the lookup throws.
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
    public void registerChannels(SelectorInterface control_poller) {
    }

    protected void processAuthenticate(Message message) {
        Authenticate auth_command = (Authenticate) message.getCommand();
        m_last_auth_error = null;
        // Authentication is only processed in states 4 and 7. In any other state the command is
        // echoed back with its authentication data emptied, the login manager is not consulted,
        // and no failure is recorded.
        if (getState() == 4 || getState() == 7) {
            try {
                Authenticate authenticated = m_login_manager.processMessage(
                        (Authenticate) message.getCommand(),
                        getRole(), m_id);

                RBACPrincipal principal = m_login_manager.getPrincipal();
                if (principal != null) {
                    // Defaults to 0 when no policy element is set, which turns off clearing of the
                    // failed login count below.
                    long maxFailedLogin = policyManager
                            .getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY,
                                    principal,
                                    "account_lock_out_on_failed_login",
                                    Long.class,
                                    0L);
                    // A null role becomes UNKNOWN, so the viewer comparisons below are false for
                    // it rather than throwing.
                    String id_role = (m_id.getRole() == null) ? "UNKNOWN" : m_id.getRole().toUpperCase();
                    setPrincipal(principal);
                    // A viewer that is not an incompatible client only gets in if a viewer licence is available
                    if (id_role.equalsIgnoreCase("viewer") && !(this instanceof IncompatibleClientControlSession)) {
                        setLicenceChecked(true);
                        // When admission is refused, the viewer gets a no_licence response and
                        // this return skips the login manager reset and authFailed after the catch
                        // blocks. The principal set just above stays on the session.
                        if(!m_control_lookup.updateSessionIfAllowed(this,m_licenceManager.getLicensedCount())) {
                            Slf4jLoggerManager.getSystemLogger().warn("FAILED to get licence for: " + m_id.getName() + " role: viewer");
                            m_controller.routeResponse(new Response(message, "no_licence"));
                            return;
                        } else {
                            // Runs after this viewer has been admitted, so the viewer taking the
                            // last licence triggers the zero-remaining event.
                            checkViewerLicenceUsage();
                        }
                    }
                    else {
                        // Otherwise just update the session in the control lookup table.
                        m_control_lookup.updateSession(this);
                    }
                    UserSettingsDAO userSettingsDB = AppDataManager.getInstance().getUserSettingsDB();
                    // The failed login count is cleared only when a lock-out threshold is
                    // configured above 0 and the principal is a user, matching the condition under
                    // which incrementFailedLogin counts.
                    if (maxFailedLogin > 0 && principal.getType() == PrincipalType.User) {
                        userSettingsDB.clearFailedLoginCount(principal.getUuid());
                    }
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

                    // The active domain changes only when the principal's domain resolves to a
                    // known principal. Otherwise it keeps its previous value.
                    Optional<RBACPrincipal> domainName = m_pmp.getPrincipal(principal.getDomain());
                    domainName.map(RBACPrincipal::getName).ifPresent(m_id::setActiveDomain);
                    authComplete(authenticated);
                    // These are added after authComplete has been called with the same object, so
                    // they go out in the final response but are absent while authComplete runs.
                    authenticated.addAuthenticationData("uuid", principal.getUuid().toString());
                    authenticated.addAuthenticationData("username", principal.getName());
                    // The meter counts every viewer login, including incompatible clients that
                    // skip the licence check.
                    if (id_role.equalsIgnoreCase("viewer"))
                        m_new_viewers_meter.mark();
                    m_login_manager
                            .recordLogin(AuditLogType.SUCCESSFUL_LOGIN,
                                    new LoginMetaData(m_login_manager.getUsername().orElse("UNKNOWN"),
                                            m_login_manager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                                            "TVI",
                                            ((InetSocketAddress) m_id.getRemoteAddress()).getHostString(),
                                            m_id.getMetaDataClientString(),
                                            System.currentTimeMillis()));
                }
                // The response is sent whether or not a principal was resolved. With no principal,
                // none of the session setup, licence check or login recording above has run.
                Response response = new Response(authenticated, message.getFrom(), message.getTo());
                m_controller.routeResponse(response);
                // A successful pass returns here, so the login manager reset and authFailed below
                // run only after one of the caught exceptions.
                return;
            } catch(SystemEventProcessException e) {
                m_sys_log.warn("Authentication failed, exception thrown: " + m_id.getName() + ", " + e.getMessage());
            } catch (EVLoginException e) {
                // The name the login manager resolved comes first. If it has none, the username
                // the client sent is used for the access log and the failed login count.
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

                LogHelper.LogEntryToAccessLog( username,
                                               m_id.getRemoteAddress().toString(),
                                               userAgent,
                                               AccessLogInfo.AccessLogAction.LOGIN_FAIL,
                                               e.getMessage(),
                                               null);
                m_sys_log.warn("Authentication failed, exception thrown: {}, {}", m_id.getName(), e.getMessage());
                m_login_manager.recordLogin(AuditLogType.UNSUCCESSFUL_LOGIN,
                        new LoginMetaData(e.getResult().getCode().name(),
                                m_login_manager.getUsername().orElse("UNKNOWN"),
                                m_login_manager.getPrincipalType().map(Enum::name).orElse("UNKNOWN"),
                                "TVI",
                                ((InetSocketAddress) m_id.getRemoteAddress()).getHostString(),
                                m_id.getMetaDataClientString(),
                                System.currentTimeMillis()));

                // The branches match the exception message text exactly. If the login manager's
                // wording changes, the error falls through to the generic branch, which increments
                // the failed login count and reports the result code's error.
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
                    LoginResult result = e.getResult();
                    m_last_auth_error = (result != null) ? result.getCode().getError() : "authentication_failed";
                    // A failed additional factor counts towards lock-out only when it carries no
                    // detail or its detail contains invalid_code. The detail, if any, is sent back
                    // as CDATA authentication data on a fresh Authenticate.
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
                        incrementFailedLogin(username);
                        m_controller.routeResponse(new Response(message, m_last_auth_error));
                    }
                }
            }
            // Reached after either exception. A SystemEventProcessException sends no response to
            // the client, only the log line and this cleanup.
            m_login_manager.reset();
            authFailed();
        } else {
            ((Authenticate) message.getCommand()).setAuthenticationData(new HashMap<>());
            m_controller.routeResponse(new Response(message));
        }
    }

    /**
     * Resolves the name first as a principal name, then as an email. An email matching several
     * principals is only logged, and nothing is incremented. Only User principals are counted, and
     * the configured lock-out threshold (0 if unset) is passed along with the increment.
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
        // The maintenance event is sent on every call while viewers in use are at or above the
        // licensed count. For example, with 10 licensed and 10 in use it fires, and it fires again
        // for each further check at 10 or more.
        int licensed = m_licenceManager.getLicensedCount();
        int viewers = m_licenceManager.countViewerLicences();

        // Send the notification once the viewers in use reach the licensed count
        if(viewers >= licensed) {
            sendMaintenanceSystemEvent(SystemEvent.SystemEventType.SE_ZERO_REMAINING_VIEWER_LICENCES);
        }
    }

    protected abstract void authComplete(Authenticate auth);

    protected abstract void authFailed();

    protected void sendConnectedEvent() {
        AccessLogInfo.AccessLogAction action = null;
        ConnectMetadata metadata = null;
        // Sessions that sent no Hello are logged as not FIPS capable.
        final boolean isFipsCapable = getHello().map(h -> h.getFipsCapable()).orElse(Boolean.FALSE);
        switch(getRole()) {
        // Role 2 also raises an encoder-connected system event with the session's domain before
        // the access log entry is written.
        case 2:
            action = AccessLogInfo.AccessLogAction.CONNECT_ENCODER;
            SystemEvent ese = new SystemEvent();
            ese.setType(SystemEvent.SystemEventType.SE_ENCODER_CONNECTED);
            ese.setTime(System.currentTimeMillis());
            ese.setSource(getID().getName());
            ese.setDomain(m_id.getDomainUUID());
            handleSystemEvent(ese);
            metadata = new EncoderConnectMetadata(isFipsCapable,isSecure(),getEncryption());
            break;
        case 4:
            action = AccessLogInfo.AccessLogAction.CONNECT_USER;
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

        // Roles other than 2 and 4 write no access log entry on connect.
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

    protected void sendDisconnectEvent(){
        AccessLogInfo.AccessLogAction action = null;
        switch(getRole()) {
        case 2:
            action = AccessLogInfo.AccessLogAction.DISCONNECT_ENCODER;
            SystemEvent ese = new SystemEvent();
            ese.setType(SystemEvent.SystemEventType.SE_ENCODER_DISCONNECTED);
            ese.setTime(System.currentTimeMillis());
            ese.setSource(m_id.getName());
            // Unlike the connect event, the disconnect event is flagged as maintenance and carries
            // no domain.
            ese.addParam("maintenance", "true");
            handleSystemEvent(ese);
            break;
        case 4:
            action = AccessLogInfo.AccessLogAction.DISCONNECT_USER;
            break;
        default:
            break;
        }

        // A disconnect is logged only for sessions that got a principal, so connections that never
        // authenticated leave no disconnect entry.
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
     * Only role 2 raises a reconnect event, and no access log entry is written for any role.
     */
    protected void sendReConnectedEvent() {
        switch(getRole()) {
        case 2:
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

    protected String getEventSourceName() {
        return getID().getName();
    }

    public void sendMaintenanceSystemEvent(SystemEvent.SystemEventType eventType) {
        sendMaintenanceSystemEvent(eventType,Collections.emptyMap());
    }

    public void sendMaintenanceSystemEvent(SystemEvent.SystemEventType eventType, Map<String,String> params) {
        SystemEvent se = new SystemEvent();
        se.setType(eventType);
        se.setTime(System.currentTimeMillis());
        se.setSource(getEventSourceName());
        se.setDomain(m_id.getDomainUUID());
        se.setParams(params);
        // The maintenance flag is always added after the caller's parameters have been set.
        se.addParam("maintenance", "true");
        m_controller.sendEventToCams(se, -1, getPrincipalName());
    }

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

    protected void registerForPush() {
        if (null != m_principal) {
            // Only iOS and Android devices are registered for push notifications.
            if (m_id.getMetaDataOSName().startsWith("iOS") || m_id.getMetaDataOSName().startsWith("Android")) {
                String tp_device_token = m_id.getMetaDataValue("token");
                String tp_device_id = m_id.getMetaDataValue("deviceId");

                // Nothing is registered when the device token is empty.
                if (tp_device_token.length() > 0) {
                    // Possible device name from the control data
                    String deviceName = m_id.getMetaDataValue("devicename");

                    // If the devicename is still blank fall back to the model
                    if (StringUtils.isEmpty(deviceName)) {
                        deviceName = m_id.getMetaDataValue("model");
                    }

                    // If the device name is still blank fall back to a generic name for the OS
                    if (StringUtils.isEmpty(deviceName)) {
                        deviceName = m_id.getMetaDataOSName().startsWith("Android") ? "Android device" : "iOS device";
                    }

                    // register this user/device base on tp_device_id
                    m_controller.registerForPush(tp_device_token, deviceName, tp_device_id, m_id.getMetaDataOSName(), m_principal);
                }
            }
        }
    }

}
