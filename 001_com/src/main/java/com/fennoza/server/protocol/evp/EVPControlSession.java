/*
 * Runs the server side of one control connection by wrapping a Control object, which frames and
 * parses messages, events and responses, and bridging it to the controller and to either a
 * selector or, for RUDP links, a socket controller. setController wires the Control's listeners so
 * that incoming traffic is permission-filtered before the controller sees it. Outgoing
 * sendMessage, sendResponse and sendEvent fill in default addresses, hand the data to the Control,
 * and then either request write interest or flush packets directly. Stream opening turns session
 * tokens into OpenStream or RepairStream commands, and processOpenStreamResponse switches
 * transports after failures. Security association lifetimes are driven by scheduled SATimeOutEvent
 * and RemoveSAEvent objects that processEvent checks against the timers currently held.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.utils.selector.RegisterChannelException;
import com.codahale.metrics.Meter;
import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.Channel;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.security.access_control.PermissionException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.udp.RUDPListener;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.DestroySA;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.protocol.xml.commands.RepairStream;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.events.KeepAlive;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamState;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.controller.events.ScheduledControlSessionEvent;
import com.fennoza.server.logging.model.beans.FailedConnectionMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.crypto.SATimeOutEvent;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements RUDPListener in addition to the selector-driven path; the RUDP path relies on
 * setSocketController, queueRead, processPendingReads and sendChannelPackets rather than selector
 * registration.
 */
public class EVPControlSession extends ControlSession implements RUDPListener
{

    /**
     * Set to null by closeSession and by repairSession on the superseded session, so most methods
     * here test it first and quietly do nothing once the session is torn down.
     */
    protected Control m_control = null;
    /**
     * Assigned in registerChannels; while it is null, addWriteOps flushes packets directly instead
     * of raising write interest.
     */
    protected SelectorInterface m_selector;

    /**
     * Kept alongside the value pushed into the Control by the base constructor.
     */
    private String m_compression = null;

    /**
     * Receives RUDPTimeoutCheckEvent objects from schedulePktTimeoutCheck, so it should be set
     * before any packet timeout is scheduled.
     */
    private EventTimerTaskListener m_task_listener = null;
    /**
     * Counts consecutive UDP-family open failures across every stream of this session; it resets
     * on any successful open and whenever the limit triggers a switch to TCP.
     */
    private int m_failed_udp_opens;

    /**
     * Only non-null for sessions carried over a socket controller; closeSession and repairSession
     * use it together with m_remote_addr as the key.
     */
    private SocketController m_socket_ctrlr = null;
    private SocketAddress m_remote_addr = null;
    /**
     * Synchronized so that queueRead can append buffers while processPendingReads removes them
     * from the head.
     */
    private List<ByteBuffer> m_incoming_queue = null;

    /**
     * Starts as standalone meters so that mark() always has a target; setMetrics swaps in the
     * shared registry meters.
     */
    private Meter m_cs_event_meter = new Meter();
    private Meter m_cs_message_meter = new Meter();
    private Meter m_cs_response_meter = new Meter();

    /**
     * Read once per instance from the LOG_XML system property; when it is true, sendHelloResponse
     * logs the full hello XML.
     */
    private boolean m_log_xml = Boolean.parseBoolean(System.getProperty("LOG_XML"));

    /*****************************************************************************************************************
     * Constructors
     ****************************************************************************************************************/

    public EVPControlSession(LoginManager loginManager, PrincipalManagementProvider principalProvider,
                             AccessControlProvider accessControlProvider, PolicyManager policyManager,
                             PublicKeysDelegate publicKeysDelegate)
    {
        super(loginManager, principalProvider, accessControlProvider, policyManager, publicKeysDelegate);
    }

    /**
     * Calls the base method first, then replaces the three local meters with the named rates from
     * the supplied Metrics, so marks made before this call go to the discarded meters.
     */
    public void setMetrics(Metrics m)
    {
        super.setMetrics(m);
        m_cs_event_meter = m.getMetric(Metrics.CS_EVENT_RATE);
        m_cs_message_meter = m.getMetric(Metrics.CS_MESSAGE_RATE);
        m_cs_response_meter = m.getMetric(Metrics.CS_RESPONSE_RATE);
    }

    /**
     * Wraps the raw channel in a new Control and delegates to the Control-based constructor below.
     */
    public EVPControlSession(LoginManager loginManager, PrincipalManagementProvider principalProvider,
                             AccessControlProvider accessControlProvider, String name, String role,
                             String version, int idNumber, Map<String, String> customParams, String customHostId,
                             String metaData, String licenceType, String compression, Channel channel,
                             PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        this(loginManager, principalProvider, accessControlProvider, name, role, version, idNumber, customParams, customHostId, metaData,
                licenceType, compression, new Control(channel), policyManager, publicKeysDelegate);
    }

    public EVPControlSession(LoginManager loginManager, PrincipalManagementProvider principalProvider,
                             AccessControlProvider accessControlProvider, String name, String role,
                             String version, int idNumber, Map<String, String> customParams, String customHostId,
                             String metaData, String licenceType, String compression, Control control,
                             PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        // The base constructor validates the control and resets the caches before any identity is
        // built here.
        this(loginManager, principalProvider, accessControlProvider, control, compression, policyManager, publicKeysDelegate);

        // Role is mandatory because it is passed to ControlID and to the Control's role.
        if (role == null)
            throw new IllegalArgumentException("The role param was null");

        Channel chan = control.getChannel();

        // The identity records both endpoint addresses of the channel, so the channel must already
        // be connected for these getters to return meaningful values.
        m_id = new ControlID(name, role, version, idNumber, chan.getRemoteAddress(), chan.getLocalAddress());

        m_id.addCustomParams(customParams);
        m_id.addCustomHostID(customHostId);
        m_id.addMetaData(metaData);
        m_id.addLicenceType(licenceType);
        m_id.setSecure(chan.isSecure());

        // The name is read back from m_id, not from the parameter, so it reflects any
        // normalisation done by ControlID.
        m_control.setSessionName(m_id.getName());
        m_control.setRole(role);
        // The callback ID ties the Control's message callbacks to this session's ID number.
        m_control.setMesageCallbackID(m_id.getIDNumber());
    }

    /**
     * Reuses an existing ControlID found by ID number instead of creating one; only the remote
     * address, custom data and security flag are refreshed, and the Control gets the callback ID
     * but no name or role.
     */
    public EVPControlSession(LoginManager loginManager, PrincipalManagementProvider principalProvider,
                             AccessControlProvider accessControlProvider, int idNumber, Map<String, String> customParams, String customHostId, String metaData,
                             String compression, Channel channel, PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        this(loginManager, principalProvider, accessControlProvider, new Control(channel), compression, policyManager, publicKeysDelegate);

        m_id = ControlLookup.instance().getControlID(idNumber);

        // An unknown ID number is rejected, so the caller must register the ID in ControlLookup
        // beforehand.
        if (m_id == null)
            throw new IllegalArgumentException("Session id does not exist: " + idNumber);

        m_id.updateRemoteAddress(channel.getRemoteAddress());
        m_id.addCustomParams(customParams);
        m_id.addCustomHostID(customHostId);
        m_id.addMetaData(metaData);
        m_id.setSecure(channel.isSecure());

        m_control.setMesageCallbackID(m_id.getIDNumber());
    }

    /**
     * Base constructor shared by the public ones: it stores the Control, pushes the compression
     * setting into it, and starts every cache empty with -1 sequence numbers and null data.
     */
    protected EVPControlSession(LoginManager loginManager, PrincipalManagementProvider principalProvider,
                                AccessControlProvider accessControlProvider, Control control, String compression,
                                PolicyManager policyManager, PublicKeysDelegate publicKeysDelegate)
    {
        super(loginManager, principalProvider, accessControlProvider, policyManager, publicKeysDelegate);

        if (control == null)
            throw new IllegalArgumentException("The control was null");

        m_control = control;
        // Assigns the field and forwards the same value to the Control in a single expression.
        m_control.setCompression(m_compression = compression);

        m_failed_udp_opens = 0;
        // The server reference comes from the NetworkServer singleton, not from a parameter.
        m_server = NetworkServer.getInstance();

        m_settings_cache = null;
        m_settings_cache_seq = -1;
        m_conn_profile_cache_seq = -1;
        m_component_info_rsp = null;

        m_incoming_queue = Collections.synchronizedList(new LinkedList<ByteBuffer>());
    }

    /*****************************************************************************************************************
     * EVP Overridden Methods
     ****************************************************************************************************************/

    @Override
    public void setController(ControllerInterface controller)
    {
        // The base controller is set first because the listeners installed below and the SA timer
        // call m_controller.
        super.setController(controller);

        // Incoming events pass filterGenericMessage first; any failure, including
        // PermissionException, only logs and drops the event, so the sender never hears about a
        // rejected event.
        m_control.setEventListener((ev, seq) -> {
            try
            {
                filterGenericMessage(ev);
            }
            catch (PermissionException pe)
            {
                m_sys_log.warn("Could not process event", pe);
                return;
            }
            catch (Exception e)
            {
                m_sys_log.warn("Could not process event", e);
                return;
            }
            m_controller.handleEvent(ev, seq);
        });

        // Messages get a reply on filter failure: a PermissionException produces a not_authorized
        // response and any other exception an unknown_error response, both routed back through the
        // controller instead of reaching handleMessage.
        m_control.setMessageListener((msg, seq) -> {
            try
            {
                filterGenericMessage(msg);
            }
            catch (PermissionException pe)
            {
                m_controller.routeResponse(new Response(msg, "not_authorized"));
                return;
            }
            catch (Exception e)
            {
                m_sys_log.warn("Message filter throw an exception.", e);
                m_controller.routeResponse(new Response(msg, "unknown_error"));
                return;
            }

            m_controller.handleMessage(msg, seq);
        });

        // Responses skip the filter and go through handleResponse, which clears the matching
        // response timeout.
        m_control.setReponseListener(this::handleResponse);

        // On a secure control channel a session-wide SA timeout is armed; processEvent only
        // honours the event whose wrapper is still held in m_sa_timeout.
        if (m_control.isSecure())
        {
            // sa_lifetime is parsed on every call, so a missing or non-numeric property throws
            // NumberFormatException here.
            long sa_timeout = Long.parseLong(Configuration.getProperty("sa_lifetime"));

            // Any earlier timer is cancelled first, so calling setController again leaves a single
            // pending SA timeout.
            if (m_sa_timeout != null)
            {
                m_sa_timeout.cancel();
                m_sa_timeout = null;
            }

            m_sa_timeout = m_controller.scheduleEvent(new SATimeOutEvent(this), this, sa_timeout);
        }
    }

    /**
     * Chooses the keep-alive form by peer type. Encoders whose version compares at or below 2.0.0
     * get a KeepAlive event; for example "1.9.5" and "2.0.0" both take that branch, while "2.1.0"
     * does not. Other RUDP peers get a channel-level keep-alive, which is flushed at once.
     * Everyone else gets a KeepAlive command message.
     */
    @Override
    @SneakyThrows
    public void sendKeepAlive()
 throws SendException {
        if ((m_id.getRole() != null) && m_id.getRole().equals("encoder") &&
                (VersionCompare.compareVersions(m_id.getVersion(), "2.0.0") <= 0))
        {
            m_sys_log.debug("sending keep alive event");
            m_controller.routeEvent(new EventWrapper(new KeepAlive(), m_id.getName(), ""));
        }
        else if ((m_control != null) && (m_control.getChannel() != null) &&
                (m_control.getChannel() instanceof RUDPChannel))
        {
            try
            {
                ((RUDPChannel) (m_control.getChannel())).sendKeepAlive();
                // The keep-alive is only queued on the RUDP channel; sendChannelPackets pushes it
                // out through the socket controller.
                sendChannelPackets();
            }
            catch (IOException e)
            {
                throw new SendException(this, e);
            }
        }
        else
        {
            m_controller.routeMessage(new Message(new com.fennoza.protocol.xml.commands.KeepAlive(), m_id.getName(), ""));
        }
    }

    /**
     * Sends a message to the peer. Blank to and from fields default to this session's name and the
     * configured server_name. filterEncoderMessage can veto the message by throwing
     * CameraLicenceException, in which case nothing is sent and an exceeds_camera_license response
     * is routed back through the controller instead.
     */
    @Override
    protected void sendMessage(Message msg)
    {
        if (m_control == null || msg == null)
            return;

        try
        {
            if ((msg.getTo() == null) || msg.getTo().equals(""))
                msg.setTo(m_id.getName());

            if ((msg.getFrom() == null) || msg.getFrom().equals(""))
                msg.setFrom(Configuration.getProperty("server_name"));

            filterEncoderMessage(msg);

            // The response timeout is armed before the message goes out, so a reply that arrives
            // quickly still finds a timeout to cancel.
            setupRspTimeout(msg);

            m_cs_message_meter.mark();
            m_control.sendMessage(msg);
            // After the Control queues the bytes, write interest is raised or packets are flushed
            // so that the message actually leaves.
            addWriteOps();
        }
        catch (CameraLicenceException cle)
        {
            m_sys_log.warn("Blocked message - exceeds_camera_license. msg: " + msg.getCommandName() + " From:  " +
                    msg.getFrom() + " To: " + msg.getTo());
            // The rejection response is built from the original command with from and to in that
            // order, so it is addressed back to whoever sent the blocked message.
            Response rsp = new Response(msg.getCommand(), msg.getFrom(), msg.getTo(), "exceeds_camera_license");
            m_controller.routeResponse(rsp);
        }
    }

    /**
     * Handles response, cancels rsp timeout, then routes the response to the
     * controller.
     *
     * @param rsp The response.
     * @param seq The sequence number.
     */
    protected void handleResponse(Response rsp, int seq)
    {
        // Settings, profiles and component info are cached first, as MuxControlSession does. The
        // timeout is cancelled before the response is routed, so a response that arrives in time
        // does not also fire its timeout.
        handleResponseCaching(rsp);
        cancelRspTimeout(rsp);
        m_controller.handleResponse(rsp, seq);
    }

    /**
     * sends a response on the wire
     *
     * @param rsp The response.
     */
    @Override
    protected void sendResponse(Response rsp)
    {
        // Unlike sendMessage, no filtering or response timeout applies to outgoing responses; only
        // the default addressing and the response meter.
        if (m_control == null || rsp == null)
            return;

        if ((rsp.getTo() == null) || rsp.getTo().equals(""))
            rsp.setTo(m_id.getName());

        if ((rsp.getFrom() == null) || rsp.getFrom().equals(""))
            rsp.setFrom(Configuration.getProperty("server_name"));

        m_cs_response_meter.mark();

        m_control.sendResponse(rsp);
        addWriteOps();
    }

    /**
     * method to put this object into a stopped state
     */
    public synchronized void closeSession()
    {
        // Teardown order matters: the selector registration is removed while m_control is still
        // set, because removeChannels needs it, and only then is the Control closed and nulled.
        m_sys_log.info("Closing EVPControlSession {}", m_id);
        // m_id is dereferenced through purgeClient before the null check on the next line.
        m_encoder_events_manager.purgeClient(m_id);

        if (m_id != null)
            m_id.release();

        removeChannels(m_selector);

        if (m_control != null)
        {
            m_control.close();
            m_control = null;
        }

        // RUDP sessions also deregister from their socket controller, keyed by the remote address
        // given in setSocketController.
        if (m_socket_ctrlr != null)
            m_socket_ctrlr.closeSession(m_remote_addr);

        // The state becomes DISCONNECTED before the timers are cancelled, so a SA timeout handled
        // in processEvent during this window is rejected by its state check.
        setState(DISCONNECTED_STATE);

        cancelAllRspTimeouts();
        if (m_sa_timeout != null)
        {
            m_sa_timeout.cancel();
            m_sa_timeout = null;
        }
    }

    /**
     * Closes the Control and cancels response timeouts but keeps the m_control reference, so a
     * later closeSession can still remove the selector registration and null it.
     */
    @Override
    public void prepareForClosing()
    {
        Slf4jLoggerManager.getSystemLogger().info("EVPControlSession preparing for close");
        if (m_control != null)
        {
            m_control.close();
        }

        cancelAllRspTimeouts();
    }

    /**
     * Writes the hello response straight to the channel, bypassing the queued send path, and
     * audit-logs a failed connection when a failure reason is given. Any exception is caught and
     * only logged, so callers never see a send failure from this method.
     */
    @Override
    public void sendHelloResponse(String failureReason)
    {
        try
        {
            if (m_control == null)
                return;

            Channel chan = m_control.getChannel();
            if (chan == null)
                return;

            Optional<Hello> hello = getHello();
            if (hello.isPresent())
            {
                Function<Hello, String> helloMapper = h -> {
                    Response rsp;

                    // Advertise the supported stream profile API levels when a failure reason is given
                    if (failureReason != null)
                    {
                        // The custom parameter is added to the peer's own Hello object before the
                        // response is built from it, so it appears in the XML sent back.
                        h.addCustomParam("stream_profiles_api_levels", "1,2");
                    }

                    rsp = new Response(h, getControlID().getName(), Configuration.getProperty("server_name"));
                    return rsp.createResponse();
                };

                String helloXml = hello.map(helloMapper).orElse(null);
                if (helloXml != null)
                {
                    if (m_log_xml)
                    {
                        Slf4jLoggerManager.getSystemLogger().info("Sending hello: \n{}", helloXml);
                    }

                    // The bytes are written synchronously: doWrite is called repeatedly until the
                    // channel reports that everything is flushed, which blocks the calling thread
                    // for as long as the write takes.
                    chan.sendBytes(helloXml.getBytes());

                    boolean sent = false;

                    while (!sent)
                    {
                        sent = chan.doWrite(chan);
                    }
                }
            }

            if (failureReason != null)
            {
                // The remote address is cast to InetSocketAddress for its host string; a null
                // address falls back to "UNKNOWN".
                String remoteHost = Optional.ofNullable(m_id.getRemoteAddress())
                        .map(addr -> (InetSocketAddress) addr)
                        .map(InetSocketAddress::getHostString)
                        .orElse("UNKNOWN");

                FailedConnectionMetaData failedConnectionMetaData =
                        new FailedConnectionMetaData(remoteHost, getServerPort(), getProtocol(), failureReason);

                AuditLog.log(AuditLog.AuditLogType.FAILED_CONNECTION, failedConnectionMetaData);
            }
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while sending hello response.", e);
        }
    }

    /**
     * A session counts as active only if its Control is connected, its state is OK or
     * UNAUTHENTICATED, and its last read is newer than control_active_timeout milliseconds. With a
     * timeout of 60000, a last read 45000 ms ago gives true, and one exactly 60000 ms ago gives
     * false because the comparison is strict.
     */
    @Override
    public boolean isActive()
    {

        if (m_control == null)
        {
            return (false);
        }

        if (!m_control.isConnected())
        {
            return (false);
        }

        if ((getState() != OK_STATE) && (getState() != UNAUTHENTICATED_STATE))
        {
            return (false);
        }

        int timeout = Integer.parseInt(Configuration.getProperty("control_active_timeout"));

        long last_read_time = m_control.getLastReadTime();
        int diff = (int) (System.currentTimeMillis() - last_read_time);

        if (diff < timeout)
        {
            return (true);
        }

        return (false);
    }

    /**
     * Both time getters return 0 once the Control is gone, which getControlData then turns into a
     * very large idle time.
     */
    @Override
    public long getLastReadTime()
    {
        if (m_control == null)
        {
            return (0);
        }

        return (m_control.getLastReadTime());
    }

    @Override
    public long getLastSendTime()
    {
        if (m_control == null)
        {
            return (0);
        }

        return (m_control.getLastSendTime());
    }

    /**
     * Handles the peer's reply to OpenStream or RepairStream. The stream state is found through
     * the session ID in the command, and responses for unknown IDs are dropped after a warning. On
     * error the transport may be switched for the next attempt before streamFailed is called. On
     * success security rules are checked, and then streamOpened is called.
     */
    @Override
    protected void processOpenStreamResponse(Response cmd)
    {

        if (m_controller == null)
            throw new IllegalArgumentException("ControllerInterface was null");

        OpenStream sto_cmd = (OpenStream) cmd.getCommand();

        StreamStateManager ssm = StreamStateManager.instance();
        StreamState ss = ssm.getStreamState(sto_cmd.getSessionID());
        SessionToken st = (ss != null) ? ss.session_token : null;

        if (st == null)
        {
            m_sys_log.warn("Received unrecognised session id in {} command, id = '{}'", sto_cmd.getCommandName(),
                    sto_cmd.getSessionID());
            return;
        }

        if (cmd.getError() != null)
        {
            m_sys_log.warn("Received error response to {} cmd for stream: {} client: {} error: {} protocol: {}",
                    sto_cmd.getCommandName(), st.getName(), st.getOwner().getName(), cmd.getError(), st.getProtocol());

            Protocol sess_proto = ss.session_protocol;

            // An unsupported_transport error flips transport at once: TCP to UDP, UDP to TCP,
            // EV_UDP to EV_TCP, EV_TCP to EV_UDP, and EV_RUDP to EV_TCP. Any other protocol is
            // left unchanged and a warning is logged.
            if (cmd.getError().equals("unsupported_transport"))
            {
                if (sess_proto == Protocol.TCP)
                {
                    ss.session_protocol = Protocol.UDP;
                }
                else if (sess_proto == Protocol.UDP)
                {
                    ss.session_protocol = Protocol.TCP;
                }
                else if (sess_proto == Protocol.EV_UDP)
                {
                    ss.session_protocol = Protocol.EV_TCP;
                }
                else if (sess_proto == Protocol.EV_TCP)
                {
                    ss.session_protocol = Protocol.EV_UDP;
                }
                else if (sess_proto == Protocol.EV_RUDP)
                {
                    ss.session_protocol = Protocol.EV_TCP;
                }
                else
                {
                    m_sys_log.warn("Unexpected protocol in open stream response: {}", ss.session_protocol);
                }

                m_sys_log.debug("This Session does not support the requested transport: {}, switching to {}",
                        sess_proto, ss.session_protocol);
            }
            else if ((sess_proto == Protocol.EV_UDP) || (sess_proto == Protocol.EV_RUDP) || sess_proto == Protocol.UDP)
            {
                // For any other error on a UDP-family transport, failures are counted toward
                // udp_open_failure_limit. With a limit of 3, the third consecutive failure moves
                // this stream to the TCP equivalent and resets the count, while the first two
                // leave the protocol alone.
                int fail_lim = Integer.parseInt(Configuration.getProperty("udp_open_failure_limit"));
                m_failed_udp_opens++;

                if (m_failed_udp_opens >= fail_lim)
                {

                    m_sys_log.warn("Failed to open a UDP Stream {} times, switching to TCP", m_failed_udp_opens);

                    if (sess_proto == Protocol.UDP)
                    {
                        ss.session_protocol = Protocol.TCP;
                    }
                    else if (sess_proto == Protocol.EV_UDP)
                    {
                        ss.session_protocol = Protocol.EV_TCP;
                    }
                    else if (sess_proto == Protocol.EV_RUDP)
                    {
                        ss.session_protocol = Protocol.EV_TCP;
                    }

                    m_failed_udp_opens = 0;
                }
            }

            // The stream is reported as already open, so drop it.
            if (cmd.getError().equals("stream_already_open"))
            {
                // An already-open stream is also dropped via the controller, with reason
                // open_failed, before being reported as failed.
                m_sys_log.warn("Failed to open stream: {} client: {}, the stream is already open. Dropping streams.",
                        st.getName(), m_id.getName());
                m_controller.dropStream(st.getName(), null, null, m_id, "open_failed");
            }

            // streamFailed runs for every error, including the two cases above that have already
            // changed the protocol or dropped the stream.
            m_controller.streamFailed(st, cmd.getError());
        }
        else
        {
            m_sys_log.info("** Received successful response to {} cmd for stream: {} client: {}",
                    sto_cmd.getCommandName(), st.getName(), st.getOwner().getName());

            // Any successful open clears the UDP failure count, so only unbroken runs of failures
            // reach the limit.
            m_failed_udp_opens = 0;

            // A secure control channel does not allow a plain TCP, EV_TCP or EV_RUDP child stream,
            // which fails with channel_not_secure. Other non-multicast insecure streams first get
            // an SA offer tagged with the stream's session ID and return without calling
            // streamOpened here.
            if (m_control.isSecure() && !st.isSecure())
            {
                if ((st.getProtocol() == Protocol.EV_TCP) || (st.getProtocol() == Protocol.TCP) || (st.getProtocol() == Protocol.EV_RUDP))
                {
                    m_sys_log.warn("Can't open an insecure child stream from a secure control channel.");
                    m_controller.streamFailed(st, "channel_not_secure");
                    return;
                }
                else if (st.getProtocol() != Protocol.EV_MULTICAST)
                {
                    CryptoManager cm = ss.getCryptoManager();

                    SANegotiation sa_offer = cm.getOfferMessage();

                    sa_offer.setSessionID(st.getIDNumber());

                    m_controller.routeMessage(new Message(sa_offer, m_id.getName(), ""));

                    return;
                }
            }
            else if (st.isSecure())
            {
                // Secure TCP-style streams get their own SA timeout built from the stream state's
                // connection ID; it is not stored in m_sa_timeout, so the session-wide timer is
                // not replaced.
                if ((st.getProtocol() == Protocol.EV_TCP) || (st.getProtocol() == Protocol.TCP) || (st.getProtocol() == Protocol.EV_RUDP))
                {
                    long sa_timeout = Long.parseLong(Configuration.getProperty("sa_lifetime"));
                    m_controller.scheduleEvent(new SATimeOutEvent(this, ss.cid.getName(), ss.cid.getIDNumber()), this,
                            sa_timeout);
                }
            }

            m_controller.streamOpened(st);
        }
    }

    /**
     * The counter is given to both the base session and the Control so that traffic counted at
     * either level reaches the same counter.
     */
    @Override
    public void setDataCounter(DataCounter counter)
    {
        super.setDataCounter(counter);
        m_control.setDataCounter(counter);

    }
    /**
     * Repairs the session. If the session passed back to control server is a new object,
     * then this method gets called with the old session object so that the listeners can
     * be repaired too.
     *
     * @param session - A session object with the same ID, but not necessarily the same
     *                reference as "this"
     */
    @Override
    public void repairSession(Session session)
    {
        // Only an exact class match is accepted, so a subclass instance is refused even though the
        // cast would succeed.
        if (session.getClass() != getClass())
        {
            throw new IllegalArgumentException("Cannot repair using supplied session");
        }

        EVPControlSession ecs = (EVPControlSession) session;

        // This session's remote address replaces the superseded session's address in the socket
        // controller.
        if (m_socket_ctrlr != null)
        {
            m_socket_ctrlr.repairSession(m_remote_addr, ecs.m_remote_addr);
        }

        ecs.m_control.getChannel();

        // The old session's SA and remove-SA timers are cancelled but not nulled; the old session
        // stops using them once its Control is closed below.
        if (ecs.m_sa_timeout != null)
        {
            // cancel the sa timeout of the old session
            ecs.m_sa_timeout.cancel();
        }

        if (ecs.m_remove_sa != null)
        {
            ecs.m_remove_sa.cancel();
        }

        //cancel response timeouts
        ecs.cancelAllRspTimeouts();

        //reset component info and profiles caches
        m_settings_cache_seq = -1;
        // Caches are reset because the repaired peer may report different settings, profiles or
        // component info.
        m_settings_cache = null;
        m_conn_profile_cache_seq = -1;

        // Encoder profile caches are invalidated only when a principal ID is known.
        getPrincipalID().ifPresent(uuid -> m_controller.invalidateEncoderProfilesCache(uuid));

        // The old session's ControlID is taken over so the session keeps its ID number, but the
        // address this session was built with is written back into it afterwards.
        m_component_info_rsp = null;

        // backup the remote addr of the current session m_id.
        SocketAddress oldPeerAddress = m_id.getRemoteAddress();

        //duplicate the id so we keep the same session id
        m_id = ecs.m_id;

        // restore the remote addr of the current session m_id.
        m_id.setRemoteAddress(oldPeerAddress);

        // The old session is deregistered from its own selector before its Control is closed and
        // nulled, the same order closeSession uses.
        ecs.removeChannels(ecs.m_selector);

        if (ecs.m_control != null)
        {
            ecs.m_control.close();
            ecs.m_control = null;
        }

    }

    /**
     * Sends data waiting in the write buffer.
     *
     * @param channel ignored
     */
    @Override
    @SneakyThrows
    public boolean doWrite(SelectableChannel channel)
 throws SendException {
        // The selectable-channel argument is ignored; writes go through the Control, and I/O
        // failures are rethrown as SendException tied to this session.
        if (m_control == null)
            return false;

        try
        {
            return m_control.doWrite(null);
        }
        catch (IOException ioe)
        {
            throw new SendException(this, ioe);
        }
    }

    /**
     * As with doWrite, the argument is ignored and failures become ReadException; doRead is also
     * called by processPendingReads with null.
     */
    @Override
    @SneakyThrows
    public void doRead(SelectableChannel channel)
 throws ReadException {
        if (m_control == null)
            return;

        try
        {
            m_control.doRead(null);
        }
        catch (IOException ioe)
        {
            throw new ReadException(this, ioe);
        }
    }

    /**
     * Registers only for reads, with this session as the handler; write interest is added later by
     * addWriteOps when there is something to send. The selector is stored even if the Control has
     * no selectable channel.
     */
    @Override
    public void registerChannels(SelectorInterface selector) throws RegisterChannelException
    {
        m_selector = selector;

        if (m_control.getSelectableChannel() != null)
            this.m_selector.registerChannel(m_control.getSelectableChannel(), SelectionKey.OP_READ, this);

        m_control.setSelector(m_selector);
    }

    @Override
    public void removeChannels(SelectorInterface selector)
    {
        // A null selector or an already closed Control makes this a no-op, which allows it to be
        // called from closeSession and repairSession without extra guards.
        if ((selector != null) && (m_control != null))
        {
            selector.removeChannel(m_control.getSelectableChannel());
            m_control.setSelector(null);
        }
    }

    /**************************************************************************
     * Package Methods
     *************************************************************************/

    /**
     * Open a stream.
     */
    @Override
    public void openStream(SessionToken token)
    {
        // Stream opens are refused before authentication and in the error state; the request is
        // logged and dropped, not queued.
        if (getState() == UNAUTHENTICATED_STATE)
        {
            m_sys_log.warn("Couldn't open stream: \"" + token.getName() + "\" for client: \"" +
                    token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() +
                    "\". As the client isn't authenticated.");
            return;
        }

        if (getState() == ERROR_STATE)
        {
            m_sys_log.warn("Couldn't open stream: \"" + token.getName() + "\" for client: \"" +
                    token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() +
                    "\". As the client is in the error state.");
            return;
        }

        m_sys_log.info("Opening stream: '" + token.getName() + "' for client: '" + token.getOwner().getName() +
                "' using session token: '" + token.getIDNumber() + "' protocol: '" + token.getProtocol() + "'");

        doOpenStream(token, new OpenStream());
    }

    /**
     * Repairs a stream.
     *
     * @param token The session token.
     */
    public void repairStream(SessionToken token)
    {
        if (getState() == UNAUTHENTICATED_STATE)
        {
            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() + "\" for client: \"" +
                    token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() +
                    "\". As the client isn't authenticated.");
            return;
        }

        if (getState() == ERROR_STATE)
        {
            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() + "\" for client: \"" +
                    token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() +
                    "\". As the client is in the error state.");
            return;
        }

        m_sys_log.info("Repairing stream: \"" + token.getName() + "\" for client: \"" +
                token.getOwner().getName() + "\" using session token: \"" + token.getIDNumber() + "\"");

        // RepairStream is passed where an OpenStream is expected, so it shares the same builder
        // and the same response handling.
        doOpenStream(token, new RepairStream());
    }

    /**
     * Builds an open stream or repair stream command and sends it.
     *
     * @param token  - The session token.
     * @param cmd    - The object that is either an open stream command object, or a repair stream command object.
     */
    private void doOpenStream(SessionToken token, OpenStream cmd)
    {
        // Builds the command from the token and routes it through the controller. Types other than
        // video and data, and transports other than the five handled below, abandon the open after
        // a warning without notifying anyone.
        String type;

        // set the stream type
        switch (token.getType())
        {
            // Both the video receiver and sender token types map to the same "video" stream type.
            case VIDEO_RECVR:
            case VIDEO_SENDER:
                type = "video";
                break;

            case DATA_CHANNEL:
                type = "data";
                break;

            default:
                // dont know what this stream is
                m_sys_log.warn("Cannot open stream because we dont recognise the type: " + token.getType());
                return;
        }

        cmd.setStreamName(token.getName());
        cmd.setStreamType(type);
        cmd.setSessionID(token.getIDNumber());

        // Send all addresses for a cluster capable server, according to configuration
        if (Boolean.parseBoolean(Configuration.getProperty("cluster_capable")))
        {
            // A cluster-capable server advertises both addresses joined with a comma, remote first
            // and internal second.
            cmd.setAddresses(StringUtils.join(Arrays.asList(Configuration.getProperty("remote_ip"),
                    Configuration.getProperty("internal_ip")), ","));

            if (Boolean.parseBoolean(Configuration.getProperty("client_compatibility_mode")))
            {
                // Compatibility mode also sets the single-address field to the first
                // comma-separated entry of remote_ip, trimmed; a remote_ip of "A, B" gives "A".
                cmd.setAddresss(Configuration.getProperty("remote_ip").split(",")[0].trim());
            }
        }

        // Only VIDEO_SENDER streams carry a viewer timeout, taken from the client security policy
        // for this principal, with 0 as the default.
        if (token.getType() == Session.Type.VIDEO_SENDER)
        {
            // set the viewer timeout value
            cmd.setViewerTimeout(policyManager.getEffectivePolicyElement(
                    PolicyType.CLIENT_SECURITY_POLICY,
                    getPrincipal(),
                    "viewer_timeout",
                    Long.class,
                    0L));
        }

        // set the protocol
        if ((token.getProtocol() == Protocol.EV_UDP) || (token.getProtocol() == Protocol.UDP))
        {
            cmd.setTransport("udp");
            cmd.setPortNumber(token.getPort());
        }
        else if (token.getProtocol() == Protocol.EV_IP_RADIO)
        {
            cmd.setTransport("ip_radio");
            cmd.setPortNumber(token.getPort());
        }
        else if ((token.getProtocol() == Protocol.EV_TCP) || (token.getProtocol() == Protocol.TCP))
        {
            cmd.setTransport("tcp");
            cmd.setPortNumber(token.getPort());
        }
        else if (token.getProtocol() == Protocol.EV_RUDP)
        {
            cmd.setTransport("rudp");
            cmd.setPortNumber(token.getPort());
        }
        else if (token.getProtocol() == Protocol.EV_MULTICAST)
        {
            cmd.setTransport("multicast");
            cmd.setPortNumber(token.getPort());
            // Only multicast carries a group in addition to the port.
            cmd.setMulticastGroup(token.getMulticastGroup());
        }
        else
        {
            // dont know what protocol this is
            m_sys_log.warn("Cannot open stream because we dont recognise the protocol: " + token.getProtocol());
            return;
        }

        m_controller.routeMessage(new Message(cmd, m_id.getName(), ""));
    }

    /**
     * Same addressing defaults as sendResponse, but no meter is marked here; events are counted in
     * processEvent instead.
     */
    @Override
    protected void sendEvent(EventWrapper ew)
    {
        if (m_control == null || ew == null)
            return;

        if ((ew.getTo() == null) || ew.getTo().equals(""))
            ew.setTo(m_id.getName());

        if ((ew.getFrom() == null) || ew.getFrom().equals(""))
            ew.setFrom(Configuration.getProperty("server_name"));

        m_control.sendEvent(ew);

        addWriteOps();
    }

    /**
     * Queues the channel for writing.
     *
     */
    private void addWriteOps()
    {
        // With a selector and a selectable channel, write interest is raised alongside read
        // interest so the selector calls doWrite. Without them, as on the RUDP path, packets are
        // flushed directly, and I/O errors during that flush are discarded.
        if ((m_selector != null) && (m_control != null) && (m_control.getSelectableChannel() != null))
        {
            m_selector.setInterestOps(m_control.getSelectableChannel(), SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        }
        else
        {
            try
            {
                sendChannelPackets();
            }
            catch (IOException ignore)
            {

            }
        }
    }

    /*****************************************************************************************************************
     * Accessor Methods
     ****************************************************************************************************************/

    /**
     * Returns the preferred video transport protocol.
     *
     * @return a protocol value
     */
    public Protocol getPreferredVideoProtocol()
    {
        // Both preferred protocols are fixed values, independent of the peer and of configuration.
        return Protocol.EV_UDP;
    }

    public Protocol getPreferredDataProtocol()
    {
        return Protocol.TCP;
    }

    /*****************************************************************************************************************
     * Overridden Life Cycle Methods
     ****************************************************************************************************************/

    @Override
    public void processEvent(EventObject event)
    {
        // The meter counts every controller event; the base class handles each event first, then
        // SA timeout and SA removal events get the handling below.
        m_sys_log.debug("Got event from controller: " + event);

        m_cs_event_meter.mark();

        super.processEvent(event);

        if (event instanceof SATimeOutEvent)
        {
            m_sys_log.debug("Processing SATimeOutEvent");

            // SA timeouts are ignored after disconnect or error, which covers timers that fire
            // during teardown.
            if ((getState() == DISCONNECTED_STATE) || (getState() == ERROR_STATE))
            {
                m_sys_log.warn("Got SA Timeout event on EVPControlSession in bad state: {}", m_id);
                return;
            }

            SATimeOutEvent satoe = (SATimeOutEvent) event;

            // A null stream name marks the session-wide timer armed in setController; a named one
            // belongs to a single stream connection.
            if (satoe.getStreamName() == null)
            {
                //first check out event is valid
                if ((m_sa_timeout != null) &&
                        (((ScheduledControlSessionEvent) m_sa_timeout.getEvent()).getEvent() == satoe))
                {
                    //event is ok
                    m_sa_timeout = null;
                }
                else
                {
                    //this is an old event being processed,
                    m_sys_log.warn("Got old SA Timeout Event.");
                    return;
                }

                // The offer is built from the control channel's crypto manager; with no crypto
                // manager nothing is sent, and m_sa_timeout has already been cleared.
                if (m_control != null)
                {
                    CryptoManager cm = m_control.getCryptoManager();
                    if (cm == null)
                        return;

                    SANegotiation sa_offer = m_control.getCryptoManager().getOfferMessage();
                    m_controller.routeMessage(new Message(sa_offer, m_id.getName(), ""));
                }
            }
            else
            {
                // For stream timers, the stream must still exist, this session must still hold a
                // connection to it, and that connection's ID number must match the client ID in
                // the event; otherwise only a warning is logged.
                String stream_name = satoe.getStreamName();
                StreamLookup sl = StreamLookup.instance();

                if (sl.doesStreamExist(stream_name))
                {
                    StreamID sid = sl.getStreamID(stream_name);

                    StreamStateManager ssm = StreamStateManager.instance();
                    ConnectionID cid = ssm.getConnection(sid, m_id);

                    StreamState state = null;
                    if ((cid != null) && (cid.getIDNumber() == satoe.getClientID()))
                    {
                        state = StreamStateManager.instance().getStreamState(cid);
                    }

                    if (state != null)
                    {
                        CryptoManager cm = state.getCryptoManager();

                        // The offer is tagged with the stream name so the peer applies it to that
                        // stream and not to the control channel.
                        if (cm != null)
                        {
                            SANegotiation sa_offer = cm.getOfferMessage();
                            sa_offer.setStreamName(stream_name);

                            m_controller.routeMessage(new Message(sa_offer, m_id.getName(), ""));
                        }
                        else
                        {
                            Slf4jLoggerManager.getSystemLogger().warn("Got SA Timeout a connection without encryption " +
                                    "enabled: {}, {})", m_id, stream_name);
                        }
                    }
                    else
                    {
                        if (cid == null)
                        {
                            m_sys_log.warn("Got SA timeout for a connection that doesn't exist: " + m_id + ", " +
                                    stream_name + ", " + satoe.getClientID());
                            return;
                        }

                        m_sys_log.warn("Got SA timeout for a connection with non-matching ID: " +
                                cid.getIDNumber() + ", " + stream_name + ", " + satoe.getClientID());
                    }
                }
                else
                {
                    m_sys_log.warn("Got SA timeout for a stream that doesn't exist: " + m_id + ", " + stream_name);
                }
            }
        }
        else
        if (event instanceof RemoveSAEvent)
        {
            RemoveSAEvent rsae = (RemoveSAEvent) event;

            // Unlike the SA timeout check, a null m_remove_sa also lets the event through; only a
            // mismatch with the held timer rejects it as stale.
            if (rsae.getStreamName() == null)
            {
                //first check out event is valid
                if ((m_remove_sa == null) ||
                        (((ScheduledControlSessionEvent) m_remove_sa.getEvent()).getEvent() == rsae))
                {
                    //event is ok
                    m_remove_sa = null;
                }
                else
                {
                    //this is an old event being processed,
                    m_sys_log.warn("Got old Remove SA Event.");
                    return;
                }

                // The DestroySA names the old SA carried by the event, and for stream events also
                // the stream name.
                DestroySA dsa_msg = new DestroySA();
                dsa_msg.setSAID(rsae.getOldSA());
                m_controller.routeMessage(new Message(dsa_msg, m_id.getName(), ""));
            }
            else
            {
                // Stream-level removal uses the same existence and client-ID checks as stream SA
                // timeouts.
                String stream_name = rsae.getStreamName();
                StreamLookup sl = StreamLookup.instance();

                if (sl.doesStreamExist(stream_name))
                {
                    StreamID sid = sl.getStreamID(stream_name);

                    StreamStateManager ssm = StreamStateManager.instance();
                    ConnectionID cid = ssm.getConnection(sid, m_id);

                    if ((cid != null) && (cid.getIDNumber() == rsae.getClientID()))
                    {
                        DestroySA dsa_msg = new DestroySA();
                        dsa_msg.setSAID(rsae.getOldSA());
                        dsa_msg.setStreamName(stream_name);
                        m_controller.routeMessage(new Message(dsa_msg, m_id.getName(), ""));
                    }
                    else
                    {
                        if (cid == null)
                        {
                            m_sys_log.warn("Got remove SA for a connection that doesn't exist: " + m_id + ", " +
                                    stream_name + ", " + rsae.getClientID());
                            return;
                        }

                        m_sys_log.warn("Got Remove SA for a connection with non-matching ID: " +
                                cid.getIDNumber() + ", " + stream_name + ", " + rsae.getClientID());
                    }
                }
                else
                {
                    m_sys_log.warn("Got remove SA for a stream that doesn't exist: " + m_id + ", " + stream_name);
                }
            }
        }
    }

    /*****************************************************************************************************************
     * Overridden Debugging Methods
     ****************************************************************************************************************/

    public synchronized ControlData getControlData()
    {

        // Returns null once the Control is gone, so callers must handle a closed session.
        if (m_control == null)
            return null;

        ControlData cs_data = new ControlData();
        cs_data.name = m_id.getName();
        cs_data.role = m_id.getRole();
        cs_data.version = m_id.getVersion();
        cs_data.state = stateToString(getState());
        cs_data.local_address = m_control.getLocalAddrString();
        cs_data.remote_address = m_control.getRemoteAddrString();
        // The idle time is whole seconds since the last read; a read 125400 ms ago gives 125.
        cs_data.idle_time = (int) ((System.currentTimeMillis() - getLastReadTime()) / 1000);
        cs_data.connected_time = getConnectedTime();
        cs_data.connection_timestamp = m_connected_time;
        cs_data.username = getPrincipalName();
        cs_data.stream = getActiveStreamName();
        cs_data.hi_res_open = isUsingDataStream("HiRes");
        cs_data.ptz_open = isUsingDataStream("CameraControl");
        cs_data.archive_open = isUsingDataStream("ArchiveUpload");
        cs_data.pass_thru_open = isUsingDataStream("PassThru");
        cs_data.update_open = isUsingDataStream("Update");

        // The encryption field is only filled when the channel is secure and a crypto manager has
        // an active SA; otherwise it stays at its default.
        if (m_control.isSecure() && (m_control.getCryptoManager() != null) &&
                (m_control.getCryptoManager().getActiveSA() != null))
        {
            cs_data.encryption = m_control.getCryptoManager().getActiveSA().toString();
        }

        return (cs_data);
    }

    @Override
    protected boolean isUsingSecurity()
    {
        if (m_control == null)
            return (false);

        return (m_control.isUsingSecurity());
    }

    /**
     * is the control channel secure?
     */
    @Override
    protected boolean isSecure()
    {
        if ((m_control != null) && m_control.isSecure())
            return (true);

        return (false);
    }

    /*****************************************************************************************************************
     * Implementation
     ****************************************************************************************************************/

    @Override
    public String toString()
    {
        String name = ((m_id == null) ? "" : m_id.getName());
        return ("(ControlSession: " + name + ")");
    }

    /**
     * Called when authentication is complete. Unless a password reset reason or error is reported, marks the
     * session as authenticated and, for roles other than 2, sends a connected event and registers for push.
     */
    @Override
    protected void authComplete(Authenticate cmd) throws SystemEventProcessException
    {
        // The previous auth error is cleared first so a successful authentication leaves none
        // behind.
        m_last_auth_error = null;

        Map<String, String> auth_data = cmd.getAuthenticationData();

        String reset_reason = auth_data.get("password_reset_reason");
        String auth_error = auth_data.get("password_reset_error");

        // A reset reason takes precedence over a reset error; with either, the session is not
        // marked authenticated and stays in its current state.
        if (reset_reason != null)
        {
            m_last_auth_error = reset_reason;
        }
        else if (auth_error != null)
        {
            m_last_auth_error = auth_error;
        }
        else
        {
            // everything ok
            setAuthCompleted(true);
            // State OK is what later lets openStream and isActive treat the session as usable.
            setState(OK_STATE);

            // Role 2 gets component info instead of the connected event, as on the mux.
            if (getRole() != Control.ENCODER_ROLE)
            {
                sendConnectedEvent();
                registerForPush();
            }
            else
            {
                sendComponentInfo();
            }
        }

        // The lookup is updated on every outcome, including a pending password reset.
        updateLookup();
    }

    /**
     * The close is handed to the controller with a 5000 ms delay instead of happening immediately.
     */
    @Override
    protected void authFailed()
    {
        // close asynchronously after a short delay
        m_controller.closeControlSession(m_id, TimeUnit.SECONDS.toMillis(5));
    }

    public void setTimerTaskListener(EventTimerTaskListener l)
    {
        this.m_task_listener = l;
    }

    /**
     * Schedules a RUDPTimeoutCheckEvent for the given channel and sequence number, delivered to
     * m_task_listener after the given timeout.
     */
    public void schedulePktTimeoutCheck(RUDPChannel c, int timeout, SequenceNumber sn)
    {
        TimerTaskManagerFactory.instance().scheduleEvent(m_task_listener, new RUDPTimeoutCheckEvent(this, c, sn),
                timeout);
    }

    /**
     * Switches the session to socket-controller transport and overwrites the ControlID's remote
     * address with the one given here.
     */
    public void setSocketController(SocketController sc, SocketAddress remoteAddr)
    {
        this.m_socket_ctrlr = sc;
        this.m_remote_addr = remoteAddr;

        m_id.setRemoteAddress(m_remote_addr);
    }

    /**
     * Producer side of the RUDP read path: the buffer is queued and the session controller is told
     * to call processPendingReads. Without a session controller the buffer is neither queued nor
     * returned to the pool; only a warning is logged.
     */
    public void queueRead(ByteBuffer buffer)
    {
        if (m_session_ctrl != null)
        {
            m_incoming_queue.add(buffer);
            m_session_ctrl.dataReady(this);
        }
        else
        {
            Slf4jLoggerManager.getSystemLogger().warn("SESSION CONTROLLER IS NULL!");
        }
    }

    /**
     * Closing is delegated to the session controller when there is one, otherwise it happens
     * immediately on the calling thread.
     */
    public void requestClose()
    {
        if (m_session_ctrl != null)
        {
            m_session_ctrl.requestClose(this);
        }
        else
        {
            closeSession();
        }
    }

    /**
     * Flushes the Control's pending output into its channel first; for RUDP channels it then
     * drains every packet that is ready, serialising each into a pooled buffer and sending it to
     * m_remote_addr through the socket controller.
     */
    public void sendChannelPackets() throws IOException
    {
        m_control.doWrite(m_control);
        if (m_control.getChannel() instanceof RUDPChannel)
        {
            Packet p = ((RUDPChannel) m_control.getChannel()).getNextToSend();

            while (p != null)
            {
                ByteBuffer buf = BufferPool.instance().getFromPool();
                p.getPacketBytes(buf);

                m_socket_ctrlr.sendPacket(buf, m_remote_addr);
                p = ((RUDPChannel) m_control.getChannel()).getNextToSend();
            }
        }
    }

    /**
     * Consumer side of queueRead: it feeds queued buffers into the RUDP channel, reads every
     * complete message out of it, then flushes any packets the channel queued. The channel is cast
     * to RUDPChannel, so this is only meant for RUDP sessions.
     */
    @SneakyThrows
    public void processPendingReads() throws ReadException
    {
        if ((m_control == null) || (m_control.getChannel() == null))
            return;

        // Only as many buffers as were queued at entry are processed; buffers added during the
        // loop wait for the next call.
        int size = m_incoming_queue.size();

        for (int i = 0; i < size; i++)
        {
            ByteBuffer buffer = m_incoming_queue.remove(0);
            boolean ok = ((RUDPChannel) (m_control.getChannel())).processBuffer(buffer, m_remote_addr);
            // Each buffer goes back to the pool right after the channel processes it, even when
            // processing reports failure.
            BufferPool.instance().returnToPool(buffer);
            // A false result ends the call with ReadException; buffers still queued after it are
            // left in place.
            if (!ok)
                throw new ReadException(this, "RUDP link dropped");
        }

        // process all messages waiting in the channel
        while (((RUDPChannel) m_control.getChannel()).hasDataToRead())
        {
            // doRead is repeated until the channel has no complete data left, so one call can
            // dispatch several messages.
            doRead(null);
        }

        try
        {
            // Packets the channel queued while processing input are sent before returning, and
            // send errors are reported as a ReadException.
            sendChannelPackets();
        }
        catch (IOException ioe)
        {
            throw new ReadException(this, ioe);
        }
    }
}
