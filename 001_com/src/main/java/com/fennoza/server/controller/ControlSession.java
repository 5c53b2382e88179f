package com.fennoza.server.controller;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.DummyDataCounter;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.ProfileNotFound;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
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

/**
 * Base class for one control connection. routeMessage answers some commands itself from cached
 * encoder data and forwards everything else through sendMessage.
 */
public abstract class ControlSession extends Session
{
    protected EncoderEventsManager m_encoder_events_manager;
    protected String m_protocol;
    protected int m_server_port;
    private ControlLookup m_control_lookup;
    protected ControlID m_id = null;
    protected ControllerInterface m_controller = null;
    protected LoginManager m_login_manager;
    protected final PrincipalManagementProvider m_pmp;
    protected final AccessControlProvider m_acp;
    protected SettingsCache m_settings_cache;
    protected int m_settings_cache_seq;
    protected EncoderSettings m_cached_encoder_settings;
    protected int m_conn_profile_cache_seq;
    protected ComponentInfo m_component_info_rsp;
    protected Optional<EncoderCapabilities> m_encoder_capabilities_cache = Optional.empty();
    protected EventTimerTask m_sa_timeout = null;
    protected EventTimerTask m_remove_sa = null;
    private Map<Integer, Long> m_last_bw_request = new HashMap();
    private Map<Integer, Boolean> m_bw_request_scheduled = new HashMap();
    private Map<Integer, Long> m_last_kf_request = new HashMap();
    private Map<Integer, Boolean> m_kf_request_scheduled = new HashMap();
    protected Logger m_sys_log = Slf4jLoggerManager.getSystemLogger();
    protected Logger m_err_log = Slf4jLoggerManager.getErrorLogger();
    protected ConcurrentHashMap<String, EventTimerTask> m_response_timeouts;
    protected NetworkServer m_server;
    private String m_stream_name;
    protected String m_last_auth_error;
    protected ControlSessionEncoderMessageFilter m_encoder_filter;
    protected ControlSessionServerMessageFilter m_server_filter;
    protected ControlSessionGenericMessageFilter m_generic_filter;
    protected Licence m_licence;
    protected LicenceChecker m_legacyLicenceChecker;
    private LicenceManager m_licenceManager = null;
    private boolean m_licence_removed = false;
    protected com.fennoza.server.webservices.data.EncoderCapabilities m_encoder_capabilities;
    protected boolean m_licence_validated;
    private static final int MAX_DEFERRED_PUBLISH = 100;
    private List<Message> m_deferred_client_publish = new ArrayList();
    private CryptoManager m_crypto_manager;
    private boolean m_licence_released = true;
    private Hello hello;
    protected final PolicyManager policyManager;
    protected PublicKeysDelegate publicKeysDelegate;
    /**
     * Standalone meters are used until setMetrics replaces them with the shared metrics.
     */
    private Meter m_new_viewers_meter = new Meter();
    private Meter m_key_frame_meter = new Meter();
    /**
     * Counts go to a dummy counter until setDataCounter supplies a real one.
     */
    protected DataCounter m_data_counter = new DummyDataCounter();
    protected ArchiveBookmarkHandler bookmarkHandler;
    private boolean m_keep_alive_requested;
    private String m_minimum_server_version;
    private MultiStreamHelper m_multi_stream_helper;
    private UUID m_web_session_id;

    public ControlSession(LoginManager login_manager, PrincipalManagementProvider pmp, AccessControlProvider acp, PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        this.m_login_manager = login_manager;
        this.m_pmp = pmp;
        this.m_acp = acp;
        // Response timeouts are stored in a concurrent map.
        this.m_response_timeouts = new ConcurrentHashMap();

        this.policyManager = policyManager;
        this.publicKeysDelegate = publicKeysDelegate;
    }

    public void setControlID(ControlID control_id)
    {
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
        // "NULL" stands in for a missing ID so log lines can still be built.
        return null != this.m_id ? this.m_id.toString() : "NULL";
    }

    public int getRole()
    {
        return Control.stringToRole(m_id.getRole());
    }

    public void setDataCounter(DataCounter dataCounter)
    {
        this.m_data_counter = dataCounter;
    }

    public void setMetrics(Metrics metrics)
    {
        this.m_new_viewers_meter = metrics.getMetric(Metrics.VIEWERS_NEW_CONNECTIONS);
        this.m_key_frame_meter = metrics.getMetric(Metrics.KEYFRAME_REQUEST_RATE);
    }

    public abstract Protocol getPreferredVideoProtocol();

    public abstract Protocol getPreferredDataProtocol();

    /**
     * setControlID must come first. MultiStreamHelper is built with the current m_id and does not
     * see a later change.
     */
    public void setController(ControllerInterface controller)
    {
        this.m_controller = controller;
        this.m_control_lookup = this.m_controller.getControlLookup();
        this.m_encoder_events_manager = this.m_controller.getEncoderEventsManager();
        m_multi_stream_helper = new MultiStreamHelper(StreamLookup.instance(), m_id, m_controller.getStreamService());
    }

    public void sendHelloResponse(String version) {
    }

    public abstract boolean isActive();

    public abstract long getLastReadTime();

    public abstract long getLastSendTime();

    /**
     * Encoders whose version compares at or below "2.0.0" get a KeepAlive event. All other peers
     * get a keep-alive command message, but only when the ID has a name.
     */
    public void sendKeepAlive()
    {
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

    public void sendComponentInfo()
    {
        ComponentInfo cmd = new ComponentInfo();
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    public void sendGetSettings()
    {
        GetSettings cmd = new GetSettings();
        cmd.setVersion(300);
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    public void sendGetCapabilities() {
        // Unlike the other requests, this one is sent straight through sendMessage without from/to
        // names instead of being routed via the controller.
        RestApiCommand cmd = new RestApiCommand("/capabilities", "GET", null, "encoder");
        sendMessage(new Message(cmd));
    }

    public void sendGetAlarmRules()
    {
        GetAlarmRules cmd = new GetAlarmRules();
        cmd.setVersion(300);
        Message msg = new Message(cmd, this.m_id.getName(), "");
        this.m_controller.routeMessage(msg);
    }

    public abstract void openStream(SessionToken paramSessionToken);

    public abstract void repairStream(SessionToken paramSessionToken);

    public void dropStream(StreamID sid, String reason)
    {
        m_sys_log.info("Sending Drop Stream Msg, client: " + getControlIDAsString() + " stream: " + sid + " reason: " + reason);
        DropStream ds = new DropStream();
        ds.addStream(sid.getName());
        ds.setReason(reason);

        m_controller.routeMessage(new Message(ds, m_id.getName(), ""));
    }

    public abstract void prepareForClosing();

    public void streamError(StreamID sid)
    {
        StreamError se = new StreamError();
        se.setStreamName(sid.getName());
        m_controller.routeEvent(new EventWrapper(se, m_id.getName(), ""));
    }

    /**
     * Only ResponseTimeoutEvent is handled. Its timer entry is cancelled first in every state, so
     * the task is removed even when nothing else happens.
     */
    public void processEvent(EventObject evt)
    {
        String to;
        String cmd;
        String ida[];
        if (evt instanceof ResponseTimeoutEvent) {
            ResponseTimeoutEvent rte = (ResponseTimeoutEvent) evt;
            cancelRspTimeout(rte.getKey());
            if (getState() == 2) {
                // A missed keep-alive response closes the session. Any other missed response is
                // only logged and schedules a keep-alive request.
                if (rte.isKeepAlive()) {
                    m_sys_log.warn("KeepAlive Response Timeout: " + getControlIDAsString());
                    m_controller.prepareForClosing(this);
                } else {
                    // key layout is "from:to:command"
                    ida = rte.getKey().split(":");
                    // A key that does not split into exactly three parts skips only the log line.
                    // The keep-alive request is still set.
                    if ((ida != null) && (ida.length == 3)) {
                        cmd = ida[2];
                        to = ida[1];
                        m_sys_log.warn("Response Timeout: cmd='" + cmd + "' to='" + to + "' from='" + ida[0] + "'");
                    }
                    setKeepAliveRequested(true);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and at most one branch can answer. A branch that ends with
     * return answers locally. Any branch that falls out of its try block, including after a logged
     * exception, forwards the original message unchanged through sendMessage.
     */
    public void routeMessage(Message message) {
        Optional<List<ConnectionProfile>> connectionProfileCache = getConnectionProfileCache();
        // The settings cache is used only while it reports itself valid. Otherwise get_settings
        // goes to the encoder.
        if ((null != m_settings_cache) && (m_settings_cache.isValid()) && (message.getCommandName().equalsIgnoreCase("get_settings"))) {
            try {
                GetSettings req = (GetSettings) message.createCommand();
                List<String> filter = req.getFilter();
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                Element rsp_element = document.createElement("get_settings");

                // A null or empty filter, or one holding only "EXTRA", returns the whole cache.
                // Otherwise each entry is lowercased and appended separately, so ["Video",
                // "Audio"] yields the video and audio nodes in that order.
                if ((null == filter) || (filter.size() == 0) || ((filter.size() == 1) && filter.contains("EXTRA"))) {
                    m_settings_cache.getXML(document, rsp_element);
                } else {
                    for (String s : filter) {
                        SettingNode sn = new SettingNode(s.toLowerCase());
                        m_settings_cache.getXML(sn, document, rsp_element);
                    }
                }

                // Every get_settings served from cache also rebuilds the cached EncoderSettings
                // and pushes them to the controller. get_features and configure rely on this
                // object being non-null.
                m_cached_encoder_settings = new EncoderSettings();
                SettingsUtil.transferFromCache(m_cached_encoder_settings, m_settings_cache, isIPSeries());
                m_controller.updateEncoderSettingsCache(m_principal.getUuid(), m_cached_encoder_settings);

                GetSettings rsp = new GetSettings();
                rsp.setSettings(rsp_element);
                // The response carries the sequence number of the cache it was built from, not a
                // value from the request.
                rsp.setSequenceNumber(m_settings_cache_seq);

                // Legacy-viewer adjustments are applied to the response before it is routed.
                m_multi_stream_helper.fixVideoInputSettingsForLegacyViewer(message, rsp, m_principal);
                m_multi_stream_helper.fixCameraProfilesSettingsForLegacyViewer(message, rsp);
                Response response = new Response(rsp, message.getFrom(), message.getTo());
                m_controller.routeResponse(response);
                m_sys_log.debug("GetSettings handled by cache: To: " + message.getTo() + " From: " + message.getFrom());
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

                if (null == filter) {
                    // Each cached profile is passed through the ConnectionProfile constructor
                    // rather than handing the cached instance to the response.
                    connectionProfileCache.get().forEach(profile -> filtered_profiles.add(new ConnectionProfile(profile)));
                } else {
                    // The filter is comma-separated and trimmed, and "EXTRA" is skipped. For
                    // example, "main, EXTRA" returns only the profile named "main".
                    String[] profile_names = filter.split(",");
                    for (int p = 0; p < profile_names.length; p++) {
                        Optional<ConnectionProfile> result;
                        String profile_name = profile_names[p].trim();
                        if (!profile_name.equals("EXTRA")) {
                            result = connectionProfileCache.get()
                                .stream()
                                .filter(profile -> profile.getName().equals(profile_name))
                                .findAny();
                            // One unknown name throws ProfileNotFound. That abandons the local
                            // answer and forwards the whole request to the encoder.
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
                Optional<String> principalName = m_control_lookup.getPrincipal(message.getFrom());
                String encoderName = message.getTo();
                try {
                    // The target may name a stream. It is resolved to its encoder, and the
                    // original target is kept if the lookup fails or finds nothing.
                    encoderName = m_controller.getStreamService().encoderNameForStream(message.getTo()).orElse(encoderName);
                } catch (StreamException e) {
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to load streams while processing GetFeatures: {}", encoderName, e);
                }
                if (null == m_cached_encoder_settings) {
                    m_controller.routeResponse(new Response(message.createCommand(), "not_ready"));
                    return;
                }

                if ((encoderName != null) && (principalName.isPresent())) {
                    GetFeatures cmd = handleEncoderFeatures(principalName.get(), encoderName, message);
                    Response response = new Response(cmd, message.getFrom(), message.getTo());
                    m_controller.routeResponse(response);
                    return;
                }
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
            // configure is rewritten in place and then still forwarded.
            fixConfigureFromLegacyViewers(message);
        }

        // Every command not answered above reaches the encoder here, including cache attempts that
        // failed.
        sendMessage(message);
        CommandLogger.Log(m_control_lookup.getSession(message.getFrom()), message);
    }

    /**
     * When a configure sets video_input and the cached settings hold a non-blank
     * input_stream_mapping, the value is moved into the mapping entry whose stream equals the
     * target's stream index. For example, with entries for streams 0 and 1 and a target at index
     * 1, video_input 3 sets entry 1's video input to 3. video_input is then removed and the whole
     * mapping written back.
     */
    private void fixConfigureFromLegacyViewers(Message message) {
        try {
            Configure command = (Configure) message.createCommand();
            // Without cached settings the mapping is empty and the command is left as sent.
            String inputStreamMapping = m_cached_encoder_settings != null ? m_cached_encoder_settings.get("input_stream_mapping") : "";
            if (command.getEncoderSettings().has("video_input") && StringUtils.isNotBlank(inputStreamMapping)) {
                int streamIndex = m_controller.getStreamService().getIndex(message.getTo());
                List<StreamInput> streamInputs = m_controller.getObjectMapper().readValue(inputStreamMapping, new TypeReference<List<StreamInput>>() {});
                for (final StreamInput streamInput: streamInputs) {
                    if (streamInput.getStream() == streamIndex) {
                        streamInput.setVideoInput(command.getEncoderSettings().getInteger("video_input"));
                        break;
                    }
                }
                // video_input is removed even if no entry matched the index. In that case the
                // mapping is written back unchanged.
                command.getEncoderSettings().remove("video_input");
                command.getEncoderSettings().put("input_stream_mapping", m_controller.getObjectMapper().writeValueAsString(streamInputs));
            }
        } catch(IOException | ParseException | StreamException e) {
            m_sys_log.warn("Failed to map video input to input stream mapping for {}, {} ", getPrincipalName(), e.getMessage());
        }
    }

}
