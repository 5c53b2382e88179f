package com.fennoza.server.controller;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.domain.AccessLogInfo;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.ControlInfo;
import com.fennoza.protocol.xml.commands.DestroySA;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.events.RequestKeyFrame;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.cluster.ClusterServerProvider;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.events.DelayedProtocolUnitEvent;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.licensing.LicenceChecker;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.LogHelper;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class ControlSession extends Session {
    protected ControlID m_id;
    protected ControllerInterface m_controller;
    protected final PrincipalManagementProvider m_pmp;
    protected final AccessControlProvider m_acp;
    protected ComponentInfo m_component_info_rsp;
    protected Optional<EncoderCapabilities> m_encoder_capabilities_cache = Optional.empty();

    /**
     * Time in ms of the last key frame request sent, per stream index; used for rate limiting.
     */
    private Map<Integer, Long> m_last_kf_request = new HashMap<>();
    /**
     * Whether a delayed key frame request is already pending, per stream index.
     */
    private Map<Integer, Boolean> m_kf_request_scheduled = new HashMap<>();

    protected Logger m_sys_log; //system log
    protected Licence m_licence;
    protected LicenceChecker m_legacyLicenceChecker;
    private LicenceManager m_licenceManager;
    protected com.fennoza.server.webservices.data.EncoderCapabilities m_encoder_capabilities;

    private Meter m_key_frame_meter;
    protected ArchiveBookmarkHandler bookmarkHandler;

    protected void processComponentInfoResponse(Response response)
    {
        // Must run first: the licence check and the capability steps below read the fields this
        // refreshes.
        updateComponentInfoCache(response);
        EncoderSettingsDAO encoderSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();

        // The legacy licence check applies only to encoders that report a software version below
        // 6.0.0.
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
                encoderSettingsDAO.captureComponentInfo(m_principal, m_component_info_rsp);
            } catch (SQLException e) {
                Slf4jLoggerManager.getSystemLogger().error("Failed to store component info", e);
            }
        }
        // For role 2, when a usable capabilities hash is not yet in the store, the capabilities
        // are fetched first and encoderCapabilitiesReady is deferred until processGetCapabilities
        // stores them. With no hash, a bad hash or a stored one, it runs at once.
        if(getRole() == 2){
            Optional<String> capabilitiesHashOpt = m_component_info_rsp.getCapabilitiesHash();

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
     * The connected event goes out before the bookmark handler is built; if the event fails, the
     * control session is closed.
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

    public void setupBookmarkHandler() {
        // Builds the handler once; later calls do nothing while it exists or while capabilities
        // are absent.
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
     * On any failure the cached response is cleared and the controller's copy for this principal
     * is invalidated, so stale component info is not served.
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

    protected void processDestroySAResponse(Response destroy_sa_rsp) {
        try {
            // Destroy SA responses are ignored when the session is not using security.
            if(!isUsingSecurity())
                return;
            DestroySA destroy_sa = (DestroySA) destroy_sa_rsp.getCommand();
            // A stream name selects the stream branch, a session id other than -200 the CSP
            // session branch, and anything else the control channel branch.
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
                        // An error reply on a stream SA is reported as a stream error, not thrown.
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
                        // An error reply on a CSP session SA fails that stream through the
                        // controller.
                        m_controller.streamFailed(session_token, destroy_sa_rsp.getError());
                    } else {
                        // Only the control session that owns the session token may release its SA;
                        // others are only logged.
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
                    // An error on the control channel SA is the only case that ends in an
                    // exception to the caller.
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
            throw rethrow$(thrown);
        }
    }

    protected void processControlInfo(Message control_info_msg) {
        // Sessions in state 4 get a "not_authenticated" reply and no control data.
        if(getState() == 4){
            m_controller.routeResponse(new Response(control_info_msg, "not_authenticated"));
            return;
        }
        Response control_rsp;
        ControlInfo control_info = (ControlInfo) control_info_msg.getCommand();
        if(control_info.getDesiredRole() != null) {
            // A null or empty desired role skips validation and is passed on to getControlInfo as
            // it is.
            if(!control_info.getDesiredRole().equals("") && !Control.isRoleValid(control_info.getDesiredRole())) {
                control_rsp = new Response(control_info_msg, "unknown_role");
                m_controller.routeResponse(control_rsp);
                return;
            }
        }
        List<ControlData> control_data_list = m_controller.getControlInfo(control_info.getDesiredRole());
        for(ControlData data : control_data_list) {
            ControlData d;
            // Null entries from the controller are skipped.
            if((d = data) != null)
                control_info.addControlData(d);
        }

        // The control data is added to the request's command before the reply is built from that
        // message.
        control_rsp = new Response(control_info_msg);
        m_controller.routeResponse(control_rsp);
    }

    protected abstract void processOpenStreamResponse(Response open_strm_rsp);

    protected void processRequestKeyFrame(RequestKeyFrame req_key_frame) {
        // Requests from sessions in state 4 are logged and dropped without a reply.
        if(getState() == 4){
            m_sys_log.warn("Got key frame request from unauthenticated client, rejecting:" + req_key_frame.getStreamName() + ", " +
                    m_id.getName());
            return;
        }
        StreamLookup stream_lookup = StreamLookup.instance();
        StreamID stream_id;
        // The stream is looked up across the cluster; the event gets the stream index and is
        // routed to the owning session's name.
        if((stream_id = stream_lookup.getStreamIDInCluster(req_key_frame.getStreamName())) != null){
            req_key_frame.setStreamIndex(stream_id.getStreamIndex());
            m_controller.routeEvent(new EventWrapper(req_key_frame, stream_id.getOwner().getName(), m_id.getName()));
        }
        else
            m_sys_log.debug("Received request_key_frame event for unknown stream: {}  from client: {}", req_key_frame.getStreamName(), m_id.getName());
    }

    protected void processStreamError(StreamError stream_err) {
        // m_id and m_controller may both be null here, so each is checked before use.
        if(m_id != null)
            m_sys_log.info("Received stream_error event for stream: " + stream_err.getStreamName() + " on client: " + m_id.getName());
        else
            m_sys_log.info("Received stream_error event for stream: " + stream_err.getStreamName() + " on client: " + "Session NULL");
        if(m_controller != null)
            m_controller.notifyStreamError(stream_err.getStreamName(), this);
    }

    private void processRestAPIResponse(Response response){
        RestApiCommand command = (RestApiCommand)response.getCommand();
        // Only GET "/capabilities" is acted on; any other method or path is ignored.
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

    private void processGetCapabilities(RestApiCommand command) {
        try{
            Optional<String> capabilitiesHashOpt = m_component_info_rsp.getCapabilitiesHash();

            if(capabilitiesHashOpt.isPresent()) {
                String json = command.getContent();
                // The content is parsed with Typesafe Config and rendered in concise form before
                // it is turned into a JSONObject. Any parse failure is logged and
                // encoderCapabilitiesReady is not called.
                Config config = ConfigFactory.parseString(json);
                JSONObject jsonObject = new JSONObject(config.root().render(ConfigRenderOptions.concise()));
                // Stored under the hash from the component info response, so the next connect with
                // the same hash skips the fetch.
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
        RestApiCommand rest_api_cmd = (RestApiCommand)rest_api_request.getCommand();
        // String.matches needs the whole endpoint to match, so "cams" matches only that exact
        // endpoint.
        if(rest_api_cmd.getEndpoint().matches("cams"))
            processCamsMessage(rest_api_request);
        else if(rest_api_cmd.getEndpoint().matches("server")){
            RestAPICommandExecutor executor = new RestAPICommandExecutor(
                    this.m_controller, this, this.m_id,
                    this.m_principal.getName(), ClusterServerProvider.get(),
                    this.m_sys_log, this.m_pmp, this.m_acp);
            Optional<Response> response = executor.processRestAPICommand(rest_api_request);
            response.ifPresent(res -> {
                // The reply is addressed back to the sender of the request before routing.
                res.setTo(rest_api_request.getFrom());
                this.m_controller.routeResponse(res);
            });
        }else if(rest_api_cmd.getEndpoint().matches("ms")){
            // the ms endpoint is not handled here
        }
    }

    public void processDelayedProtocolUnit(DelayedProtocolUnitEvent delayed_protocol_unit_event) {
        ProtocolUnit protocol_unit = delayed_protocol_unit_event.getProtocolUnit();

        // Exceptions from the handlers are logged and not passed on to whoever runs the delayed
        // event.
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

    protected boolean shouldSendRequestKeyFrame(EventWrapper requestKeyFrameWrapper)
    {
        RequestKeyFrame req_key_frame = (RequestKeyFrame) requestKeyFrameWrapper.createEvent();
        StreamLookup stream_lookup = StreamLookup.instance();
        StreamID stream_id = stream_lookup.getStreamID(req_key_frame.getStreamName());         //Get the streamID of the stream this role owns

        // Only the session that owns the stream may forward key frame requests for it; requests
        // for unknown or foreign streams are dropped.
        if (stream_id == null || !stream_id.getOwner().equals(m_id)) {
            m_sys_log.warn("Received key frame request for stream: '{}' which does not belong to this ControlSession: '{}'",
                    req_key_frame.getStreamName(), m_id.getName());
            return false;
        }

        StreamStateManager manager = StreamStateManager.instance();
        StreamState state = manager.getStreamState(stream_id, m_id);

        // Key frame requests are forwarded only for streams whose state here is a video receiver
        // session.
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

        // The rate-limit window is read from configuration on every call, in milliseconds. A
        // missing or non-numeric "key_frame_request_delay" makes parseInt throw here, before any
        // request is sent or scheduled.
        final int keyFrameDelay = Integer.parseInt(Configuration.getProperty("key_frame_request_delay"));
        // A stream with no earlier request defaults to 0, so delta is the whole epoch time and the
        // first request always goes out at once.
        long lastRequestTime = m_last_kf_request.getOrDefault(req_key_frame.getStreamIndex(), 0L);
        long delta = System.currentTimeMillis() - lastRequestTime;

        if (delta > keyFrameDelay)                         //Send request immediately if we are outside of rate-limiting
        {
            m_sys_log.debug("Sending key frame request to: {}", stream_id);
            m_last_kf_request.put(req_key_frame.getStreamIndex(), System.currentTimeMillis());  //Update the time we last sent a keyframe request
            // Clearing the flag here lets the next request that arrives inside the window schedule
            // a fresh delayed send.
            m_kf_request_scheduled.put(req_key_frame.getStreamIndex(), false);                  //Mark this as now unscheduled

            // The meter counts only requests that are sent, not scheduled or dropped ones.
            m_key_frame_meter.mark();

            return true;
        }

        // At most one delayed request per stream index is pending; extra requests inside the
        // window are dropped, not queued. The flag is only cleared when a request is actually
        // sent.
        if (!m_kf_request_scheduled.getOrDefault(req_key_frame.getStreamIndex(), false))   //There is no scheduled keyframe request
        {
            //Schedule a new keyframe request
            m_sys_log.debug("Scheduling key frame request for: {}", stream_id);
            m_kf_request_scheduled.put(req_key_frame.getStreamIndex(), true);

            // Time left in the window plus 5 ms, so the delayed request lands just outside it.
            // With a delay of 1000, a last send at 10000 and now at 10400, it is 1000 - 400 + 5 =
            // 605 ms.
            long outstanding_delta = keyFrameDelay - (System.currentTimeMillis() - lastRequestTime);
            outstanding_delta += 5;                     //Add a small offset to ensure that we are outside of rate limiting
            // The clock is read again here, so the value can differ from delta; the clamp keeps
            // the schedule delay from going below zero.
            if(outstanding_delta < 0)
                outstanding_delta = 0;
            // The original wrapper is queued back to this session and comes in again through
            // processDelayedProtocolUnit.
            m_controller.scheduleEvent(new DelayedProtocolUnitEvent(this, requestKeyFrameWrapper), this, outstanding_delta);
        }
        else {
            m_sys_log.debug("Ignoring keyframe request because there is already one scheduled.");
        }
        return false;
    }
}
