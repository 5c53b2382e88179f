/*
 * Bridges one client connected over a multiplexed link to the server's controller, carrying
 * compressed or plain XML control traffic both ways and keeping the link's per-stream channels in
 * step with stream state. Incoming link messages are queued by queueMessage, drained on the
 * session controller's thread by processIncoming and handed to the listeners that setController
 * installs, so setController must run before processIncoming. Outgoing messages, responses and
 * events all pass through sendString, which serialises writes on m_mux_link. Firmware updates run
 * on a pool thread that takes queued block requests one at a time, while security association
 * renewal and removal arrive as scheduled events through processEvent.
 */
package com.fennoza.server.protocol.evp;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.control.Control;
import com.fennoza.protocol.control.EventListener;
import com.fennoza.protocol.control.MessageListener;
import com.fennoza.protocol.control.ResponseListener;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.DestroySA;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.KeepAlive;
import com.fennoza.protocol.xml.commands.OpenStream;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.commands.RepairStream;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.compression.XMLCompress;
import com.fennoza.protocol.xml.compression.XMLDecompress;
import com.fennoza.protocol.xml.data.ControlData;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.CameraLicenceException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamState;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.controller.events.ScheduledControlSessionEvent;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.firmware.FirmwareUpdateExecutor;
import com.fennoza.server.firmware.FirmwareUpdateExecutor.UpdateProgress;
import com.fennoza.server.firmware.FirmwareUpdateExecutorListener;
import com.fennoza.server.logging.model.beans.FailedConnectionMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.mux_handler.MuxDataChannel;
import com.fennoza.server.mux_handler.MuxLink;
import com.fennoza.server.mux_handler.MuxVideoReceiver;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.crypto.SATimeOutEvent;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionController;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Control session for a client connected over a MuxLink.
 */
public class MuxControlSession extends ControlSession implements FirmwareUpdateExecutorListener
{
    /**
     * Append-only log of the XML sent and received; null turns recording off, and it is set to
     * null for good after the first failed write.
     */
    private           File                      m_transaction_file;

    /**
     * Parses received XML text and queues the resulting protocol units, which processIncoming then
     * drains with getNext.
     */
    protected         XMLProcessor              m_xml_processor;
    /**
     * Both stay null until setCompression is called; while null, XML is sent and read as plain
     * bytes.
     */
    protected         XMLCompress               m_xml_compress        = null;
    protected         XMLDecompress             m_xml_decompress      = null;

    /**
     * Stored by setTimerTaskListener; nothing else in this class reads it.
     */
    private           EventTimerTaskListener    m_task_listener;

    // Apparently synchronized means the list is safe under concurrent reads and writes,
    // but not multiple operations in sequence.
    protected         List<MuxMessage>          m_incoming_msgs       = Collections.synchronizedList(new LinkedList<MuxMessage>());
    
    /**
     * Set by setController as method references to the controller; they are null until then.
     */
    protected         MessageListener           m_msg_listener;
    protected         ResponseListener          m_rsp_listener;
    protected         EventListener             m_event_listener;
    
    protected final   MuxLink                   m_mux_link;

    /**
     * Read once from the LOG_XML system property; only the exact text "true", in any case, turns
     * on logging of every sent and received XML string.
     */
    private           boolean                   m_log_xml             = Boolean.parseBoolean(System.getProperty("LOG_XML"));

    /**
     * Link address seen at the previous keep-alive, null before the first one; processKeepAlive
     * compares against it.
     */
    private           SocketAddress             m_last_keep_alive_address;


    /**
     * Current firmware update, or null when none has started or it was cancelled; requests and
     * replies arriving while null are dropped.
     */
    private FirmwareUpdateExecutor firmwareUpdate;
    /**
     * Supplied by the caller; each startFirmwareUpdate submits one long-running queue worker to
     * it.
     */
    private final ExecutorService firmwareThreadPool;
    /**
     * Handle on the running queue worker, cancelled with interruption to stop it.
     */
    Future<?> firmwareThreadFuture;
    /* Firmware update requests are queued so that they are handled one at a time on the firmware thread.
     * It is emptied when an update is started.
     */
    private LinkedBlockingQueue<Runnable> chunkRequestQueue = new LinkedBlockingQueue<>();

    /**
     * Each meter is marked once per message, response or event actually handed to sendString.
     */
    private final Meter m_mux_message_rate_metric;
    private Meter m_mux_response_rate_metric;
    private Meter m_mux_event_rate_metric;
    

    /**
     * A Hello carrying a session id above zero resumes an existing session: its ControlID is
     * fetched from ControlLookup and the state goes straight to OK_STATE, skipping authentication.
     * Otherwise a new ControlID is built from the Hello fields.
     */
    public MuxControlSession(
            LoginManager            login_manager,
            PrincipalManagementProvider principal_manager,
            AccessControlProvider   access_control_provider, 
            Hello                   hello,
            SocketAddress           remote_addr,
            MuxLink                 link,
            PolicyManager           policy_manager, 
            PublicKeysDelegate publicKeysDelegate,
            Metrics metrics, 
            ExecutorService firmwareThreadPool)
    {
        super(login_manager, principal_manager, access_control_provider, policy_manager, publicKeysDelegate);

        m_mux_message_rate_metric  = metrics.getMetric(Metrics.MUX_CONTROL_SESSION_MESSAGE_RATE);
        m_mux_response_rate_metric = metrics.getMetric(Metrics.MUX_CONTROL_SESSION_RESPONSE_RATE);
        m_mux_event_rate_metric    = metrics.getMetric(Metrics.MUX_CONTROL_SESSION_EVENT_RATE);
        this.firmwareThreadPool = firmwareThreadPool;

        // Use the crypto manager of the MuxLink for the ControlSession
        setCryptoManager(link.getCryptoManager());

        // Create control ID from Hello
        // if we have a session id we need to look it up and locate the existing Control Session
        // otherwise it's a new session
        if(hello.getSessionID() > 0)
        {
            // The remote address is refreshed because a resumed client may reconnect from a
            // different address.
            m_id = ControlLookup.instance().getControlID(hello.getSessionID());
            m_id.updateRemoteAddress(remote_addr);
        }
        else
        {
            m_id = new ControlID(
                    hello.getName(),
                    hello.getRole(),
                    hello.getClientVersion(),
                    hello.getCloseTimeout(),
                    remote_addr,
                    link.getLocalAddress());

            // Add custom params, hostid and metadata to the control id.
            m_id.addCustomParams(hello.getCustomParams());
            m_id.addCustomHostID(hello.getCustomHostid());
            m_id.addMetaData(hello.getMetaData());
            m_id.addLicenceType(hello.getDeviceType());
        }

        // Applies to both the resumed and the new ControlID.
        m_id.setSecure(link.isSecure());

        // If restoring session immediately set state to authorised
        if(hello.getSessionID() > 0)
        {
            setState(OK_STATE);
        }

        m_xml_processor = new XMLProcessor();
        m_mux_link      = link;

        // Transaction logging is on only when log_transactions is "true", ignoring case; any other
        // value, or no value, leaves m_transaction_file null.
        String log = Configuration.getProperty("log_transactions");
        if(log != null &&
           log.equalsIgnoreCase("true"))
        {
            String log_file = Configuration.getProperty("transactions_log_dir");
            if(log_file == null)
            {
                log_file = "transactions/";
            }

            // Names containing a slash, backslash or the platform separator get no log file, so a
            // client name cannot point the path at another directory.
            if(isPlainFileName(m_id.getName()))
            {
                // The name is appended directly, so the directory property must end with a
                // separator: "logs/" and "cam1" give "logs/cam1.log". A null name passes the check
                // but record skips null names, so nothing is written.
                log_file += m_id.getName() + ".log";

                m_transaction_file = new File(log_file);
            }
            else
            {
                m_transaction_file = null;
            }
        }
        else
        {
            m_transaction_file = null;
        }
        
        // Taken from the Hello for both the new and the resumed case.
        setMinimumServerVersion( hello.getMinServerVersion() );
    }

    public Protocol getPreferredVideoProtocol()
    {
        return Protocol.EV_MUX;
    }

    public Protocol getPreferredDataProtocol()
    {
        return Protocol.EV_MUX;
    }

    /**
     * Returns true only in OK_STATE or UNAUTHENTICATED_STATE and only while the link has read data
     * within the last 15,000 ms.
     */
    public boolean isActive()
    {
        // Only authorised (2) or connected (4) sessions can be active
        if(getState() != OK_STATE &&
           getState() != UNAUTHENTICATED_STATE)
        {
            return false;
        }

        // Uses the link's last read time, so any traffic on the link keeps the session active, not
        // only control messages.
        int time_since_last_data_ms = (int)(System.currentTimeMillis() - getLastReadTime());

        // 3 * 5 * 1000 is 15,000 ms; data read 14,999 ms ago still counts, 15,000 ms ago does not.
        return time_since_last_data_ms < (3 * 5 * 1000);
    }

    public long getLastReadTime()
    {
        return m_mux_link.getLastReadTime();
    }
 
    public long getLastSendTime()
    {
        return m_mux_link.getLastSendTime();
    }

    /**
     * Refused without sending anything while unauthenticated or in ERROR_STATE, and also for token
     * types other than video or data channel.
     */
    public void openStream(SessionToken token)
    {
        // Not yet authenticated
        if(getState() == UNAUTHENTICATED_STATE)
        {
            m_sys_log.warn("Couldn't open stream: \"" + token.getName() +
                    "\" for client: \"" + token.getOwner().getName() +
                    "\" using session token: \"" + token.getIDNumber() + 
                    "\". As the client isn't authenticated.");

            return;
        }
        
        // Error state
        if(getState() == ERROR_STATE)
        {
            m_sys_log.warn("Couldn't open stream: \"" + token.getName() +
                    "\" for client: \"" + token.getOwner().getName() +
                    "\" using session token: \"" + token.getIDNumber() + 
                    "\". As the client is in the error state.");

            return;
        }

        m_sys_log.info("Opening stream: '" + token.getName() +
                "' for client: '" + token.getOwner().getName() +
                "' using session token: '" + token.getIDNumber() + 
                "' protocol: '" + token.getProtocol() + "'");

        OpenStream open_stream;
        String stream_type;

        // Video receivers and video senders both use the "video" stream type; only data channels
        // use "data".
        switch(token.getType())
        {
        case VIDEO_RECVR:
        case VIDEO_SENDER:
            stream_type = "video";
            break;

        case DATA_CHANNEL:
            stream_type = "data";
            break;
            
        default:
            m_sys_log.warn("Cannot open stream because we dont recognise the type: " + token.getType());
            return;
        }

        open_stream = new OpenStream();
        open_stream.setStreamName(token.getName());
        open_stream.setStreamType(stream_type);
        open_stream.setSessionID(token.getIDNumber());

        // With cluster_capable set, the client is given the remote_ip and internal_ip values
        // joined by a comma as the addresses to connect to.
        if(Boolean.parseBoolean(com.fennoza.server.configuration.Configuration.getProperty("cluster_capable")))
        {
            open_stream.setAddresses(StringUtils.join(Arrays.asList(   com.fennoza.server.configuration.Configuration.getProperty("remote_ip"),
                                                                       com.fennoza.server.configuration.Configuration.getProperty("internal_ip"))
                                                                       , ","));
            // For clients which don't use the addresses param, the first ip address is also
            // put into the old address param.
            if(Boolean.parseBoolean(com.fennoza.server.configuration.Configuration.getProperty("client_compatibility_mode")))
            {
                // Only the first comma-separated entry of remote_ip is used, trimmed: "hostA ,
                // hostB" gives "hostA".
                open_stream.setAddresss(com.fennoza.server.configuration.Configuration.getProperty("remote_ip").split(",")[0].trim());
            }
        }

        // Routed through the controller rather than written directly, so it comes back through
        // sendMessage for addressing, licence filtering and response timeout setup.
        m_controller.routeMessage(new Message(open_stream, m_id.getName(), ""));
    }

    /**
     * Follows the same state and type rules as openStream but sends a RepairStream and never adds
     * cluster addresses.
     */
    public void repairStream(SessionToken token)
    {
        // Not yet authenticated
        if(getState() == UNAUTHENTICATED_STATE)
        {
            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() +
                    "\" for client: \"" + token.getOwner().getName() +
                    "\" using session token: \"" + token.getIDNumber() + 
                    "\". As the client isn't authenticated.");

            return;
        }

        // Error state
        if(getState() == ERROR_STATE)
        {
            m_sys_log.warn("Couldn't repair stream: \"" + token.getName() +
                    "\" for client: \"" + token.getOwner().getName() +
                    "\" using session token: \"" + token.getIDNumber() + 
                    "\". As the client is in the error state.");

            return;
        }

        m_sys_log.info("Repairing stream: '" + token.getName() +
                "' for client: '" + token.getOwner().getName() +
                "' using session token: '" + token.getIDNumber() + 
                "' protocol: '" + token.getProtocol() + "'");

        String stream_type;

        switch(token.getType())
        {
        case VIDEO_RECVR:
        case VIDEO_SENDER:
            stream_type = "video";
            break;

        case DATA_CHANNEL:
            stream_type = "data";
            break;
            
        default:
            m_sys_log.warn("Cannot repair stream because we dont recognise the type: " + token.getType());
            return;
        }

        RepairStream repair_stream = new RepairStream();
        repair_stream.setStreamName(token.getName());
        repair_stream.setStreamType(stream_type);
        repair_stream.setSessionID(token.getIDNumber());

        m_controller.routeMessage(new Message(repair_stream, m_id.getName(), ""));
    }

    /**
     * Readies the link for closing and cancels pending response timeouts so none fire while the
     * session is being shut down.
     */
    public void prepareForClosing()
    {
        m_mux_link.prepareForClosing();
        cancelAllRspTimeouts();
    }

    /**
     * Builds a status snapshot from the ControlID, the link and stream usage; idle_time is whole
     * seconds, so 12,500 ms since the last read gives 12.
     */
    public ControlData getControlData()
    {
        if(m_mux_link == null)
        {
            return null;
        }

        // Create an entry for the control session
        ControlData data = new ControlData();

        data.name = m_id.getName();
        data.role = m_id.getRole();
        data.version = m_id.getVersion();
        data.state = stateToString(getState());
        data.local_address = m_mux_link.getLocalAddress().toString();
        data.remote_address = m_mux_link.getLastAddr().toString();

        data.idle_time = (int)((System.currentTimeMillis() - getLastReadTime()) / 1000L);
        data.connected_time = getConnectedTime();

        data.connection_timestamp = m_connected_time;

        data.username = getPrincipalName();
        data.stream = getActiveStreamName();

        data.hi_res_open = isUsingDataStream("HiRes");
        data.ptz_open = isUsingDataStream("CameraControl");
        data.archive_open = isUsingDataStream("ArchiveUpload");
        data.pass_thru_open = isUsingDataStream("PassThru");
        data.update_open = isUsingDataStream("Update");

        // Encryption is filled in only when the link uses security and a crypto manager with an
        // active SA exists; otherwise the field is left unset.
        if(isUsingSecurity() && getCryptoManager() != null && getCryptoManager().getActiveSA() != null)
        {
            data.encryption = getCryptoManager().getActiveSA().toString();
        }

        return data;
    }

    /**
     * Called on the new session with the old one it replaces; other_session must be a
     * MuxControlSession or the cast throws ClassCastException.
     */
    public void repairSession(Session other_session)
    {
        MuxControlSession other = (MuxControlSession)other_session;

        // The old session's SA renewal, SA removal and response timers are cancelled so they
        // cannot fire against a session that no longer owns the ControlID.
        if(other.m_sa_timeout != null)
        {
            other.m_sa_timeout.cancel();
        }

        if(other.m_remove_sa != null)
        {
            other.m_remove_sa.cancel();
        }

        other.cancelAllRspTimeouts();

        // Cached settings, encoder profiles and component info are discarded so they are fetched
        // again for the taken-over session.
        m_settings_cache_seq = -1; m_settings_cache = null;
        m_conn_profile_cache_seq = -1; getPrincipalID().ifPresent(p-> m_controller.invalidateEncoderProfilesCache(p));
        m_component_info_rsp = null;

        // The ControlID comes from the old session, but the remote address this connection arrived
        // from is kept.
        SocketAddress addr = m_id.getRemoteAddress();
        m_id = other.getControlID();
        m_id.setRemoteAddress(addr);
    }

    /**
     * Closes the link first, then cancels timeouts, releases the ControlID and moves to
     * DISCONNECTED_STATE, which later makes muxLinkLost return at once.
     */
    public void closeSession()
    {
        m_sys_log.info("Closing MuxControlSession {}", m_id);

        m_mux_link.linkClosed();

        cancelAllRspTimeouts();

        if(m_id != null)
        {
            m_id.release();
        }

        // Closed
        setState(DISCONNECTED_STATE);

        // Clearing the SA timer stops a renewal from being attempted on a closed session.
        if(m_sa_timeout != null)
        {
            m_sa_timeout.cancel();
            m_sa_timeout = null;
        }

        // An unfinished firmware update is told about the disconnect rather than cancelled, so the
        // executor decides how to end it.
        if (firmwareUpdate != null && !firmwareUpdate.isComplete()) {
            firmwareUpdate.setDisconnected();
        }
    }

    /**
     * All I/O for this session goes through m_mux_link, so these selector hooks do nothing and
     * doWrite always reports success.
     */
    public boolean doWrite(SelectableChannel selectable_channel)
    {
        return true;
    }

    public void doRead(SelectableChannel selectable_channel) {}

    public void registerChannels(SelectorInterface selector) {}

    public void removeChannels(SelectorInterface selector) {}

    public void setTimerTaskListener(EventTimerTaskListener listener)
    {
        m_task_listener = listener;
    }

    /**
     * Empty or null addresses are filled in with this client's name as recipient and the
     * server_name property as sender before the message is serialised.
     */
    protected void sendMessage(Message msg)
    {
        try
        {
            if(msg.getTo() == null ||
               msg.getTo().equals(""))
            {
                msg.setTo(m_id.getName());
            }

            if(msg.getFrom() == null ||
               msg.getFrom().equals(""))
            {
                msg.setFrom(com.fennoza.server.configuration.Configuration.getProperty("server_name"));
            }

            // Can throw CameraLicenceException; the message is then neither sent nor given a
            // timeout, and an error response is routed back instead.
            filterEncoderMessage(msg);

            // The response timeout is set up only after the message has been written.
            sendString(msg.createMessage());

            // Setup the response timeout if required
            setupRspTimeout(msg);

            m_mux_message_rate_metric.mark();
        }
        catch(CameraLicenceException e)
        {
            // The exception is the last argument with no placeholder left, so it is logged as the
            // stack trace.
            m_sys_log.warn("Blocked message - " +
                           "exceeds_camera_license. " +
                           "msg: {} From: {} To: {}",
                           msg.getCommandName(),
                           msg.getFrom(),
                           msg.getTo(),
                           e
                          );

            // The error response carries the blocked command and the message's addresses, so
            // whoever waits on the command receives "exceeds_camera_license" instead of a reply.
            Response rsp =
                    new Response(msg.getCommand(),
                                 msg.getFrom(), msg.getTo(),
                                 "exceeds_camera_license");
            m_controller.routeResponse(rsp);
        }
    }

    protected void sendResponse(Response rsp)
    {
        sendString(rsp.createResponse());

        m_mux_response_rate_metric.mark();
    }

    /**
     * Fills in empty addresses the same way as sendMessage, but events get no licence filtering
     * and no response timeout.
     */
    protected void sendEvent(EventWrapper event)
    {
        if(event.getTo() == null ||
           event.getTo().equals(""))
        {
            event.setTo(m_id.getName());
        }

        if(event.getFrom() == null ||
           event.getFrom().equals(""))
        {
            event.setFrom(com.fennoza.server.configuration.Configuration.getProperty("server_name"));
        }

        sendString(event.createEventString());

        m_mux_event_rate_metric.mark();
    }

    /**
     * Null or empty strings are dropped without touching the link, the log or the counters.
     */
    private void sendString(String str)
    {
        if(str == null || str.length() == 0)
        {
            return;
        }

        // Write output to link ensuring that we synchronise
        // to prevent output on the udp mux stream becoming
        // interleaved.
        synchronized(m_mux_link)
        {
            if(m_log_xml)
            {
                m_sys_log.info("Sending:\n" + str);
            }

            // Recording happens before compression, so the transaction log always holds readable
            // XML.
            record(str, true);

            byte[] data;

            if(m_xml_compress != null)
            {
                data = m_xml_compress.compressXML(str);
            }
            else
            {
                // With no compressor the XML is encoded with the platform default charset.
                data = str.getBytes();
            }

            // The data counter counts the bytes actually sent, which after compression may be
            // fewer than the XML's length.
            m_data_counter.dataSent(data.length);

            m_mux_link.sendControlMessage(data);
        }
    }

    /**
     * The controller is notified on every add; with no session controller yet,
     * setSessionController later reports the waiting messages.
     */
    public void queueMessage(MuxMessage msg)
    {
        m_incoming_msgs.add(msg);

        if(m_session_ctrl != null)
        {
            m_session_ctrl.dataReady(this);
        }
    }

    /**
     * Without this check, messages queued before a controller was assigned would wait until the
     * next message arrived.
     */
    public void setSessionController(SessionController session_ctrl)
    {
        super.setSessionController(session_ctrl);

        // If we've data already waiting then notify the controller
        if(session_ctrl != null &&
           !m_incoming_msgs.isEmpty())
        {
            session_ctrl.dataReady(this);
        }
    }

    /**
     * Runs in two phases: each queued link message is decoded and fed to the XML processor, then
     * every protocol unit the processor produced is dispatched by kind. A decoding or parse
     * failure stops the first phase at once; messages not yet taken stay queued and no units are
     * dispatched in that call.
     */
    public void processIncoming() throws IOException
    {
        // Taking the count first means messages added during processing wait for the next
        // dataReady call rather than extending this loop.
        int count = m_incoming_msgs.size();
        // Only process the number of messages at the start of this function
        try
        {
            for(int i = 0; i < count; ++i)
            {
                // Takes from the head, so messages are handled in arrival order.
                MuxMessage msg = m_incoming_msgs.remove(0);

                // Parse message contents into xml ProtocolUnits
                try
                {
                    byte[] data = msg.getContents();
                    // Counts the received bytes before decompression, matching how sendString
                    // counts sent bytes.
                    m_data_counter.dataReceived(data.length);

                    String str;
                    if(m_xml_decompress != null)
                    {
                        // Decompress the message contents into xml ProtocolUnits
                        try
                        {
                            str = m_xml_decompress.decompressXML(data, 0, data.length);
                            if(str == null)
                            {
                                m_sys_log.warn("Failed to decompress xml");
                            }
                        }
                        catch(ParseException e)
                        {
                            // A decompression parse error becomes an IOException, since compressed
                            // data out of step cannot be resynchronised within this session.
                            throw new IOException("Failed to decompress XML, resetting link: " +
                                                                 e.getMessage());
                        }
                    }
                    else
                    {
                        // Plain data is decoded with the platform default charset, matching
                        // sendString.
                        str = new String(data, 0, data.length);
                    }

                    if(m_log_xml)
                    {
                        m_sys_log.info("Rcvd2:\n" + str);
                    }

                    // Pass our data onto the Xml Processor where it will be parsed in to
                    // the appropriate ProtocolUnits and put into a queue.
                    try
                    {
                        // The processor may buffer partial XML and yield zero, one or several
                        // protocol units for one link message.
                        m_xml_processor.parseString(str);
                    }
                    catch(ParseException e)
                    {
                        m_sys_log.warn("Control.doRead exception caught " + e);
                        throw new IOException(e.getMessage());
                    }
                }
                catch(MuxProtocolException e)
                {
                    m_sys_log.warn("Got an exception while processing incoming message: " + e.getMessage(), e);
                    throw new IOException(e.getMessage(), e);
                }
            }
        }
        catch(IOException e)
        {
            // Rethrown unchecked, the method does not declare IOException
            throw sneakyThrow(e);
        }

        // Handle data now waiting in the ProtocolUnit queue
        ProtocolUnit unit;
        // Drains every unit the processor holds, including any left over from earlier calls, not
        // only those from this call's messages.
        while((unit = m_xml_processor.getNext()) != null)
        {
            if(unit instanceof EventWrapper)
            {
                EventWrapper event = (EventWrapper)unit;

                m_sys_log.debug("Control.doRead handling event: " + 
                                event.getCommandName());

                // shouldRecord is checked first so the XML string is rebuilt only when it will
                // actually be written.
                if(shouldRecord())
                {
                    record(event.createEventString(), false);
                }

                // Each unit is passed with this session's ControlID number so the controller knows
                // which client it came from.
                m_event_listener.handleEvent(event, m_id.getIDNumber());
            }
            else if(unit instanceof Message)
            {
                Message msg = (Message)unit;

                m_sys_log.debug("MuxControlSession.doRead handling message: " + 
                                msg.getCommandName());

                if(shouldRecord())
                {
                    record(msg.createMessage(), false);
                }

                m_msg_listener.handleMessage(msg, m_id.getIDNumber());
            }
            else if(unit instanceof Response)
            {
                // Response handling order matters: caching runs first so the controller sees
                // stored data, and the timeout is cancelled before the controller handles the
                // response.
                Response rsp = (Response)unit;

                if(shouldRecord())
                {
                    record(rsp.createResponse(), false);
                }

                // First check to see if we need to store information from the response
                handleResponseCaching(rsp);

                // Check for any response timeout associated with this response
                cancelRspTimeout(rsp);

                // Lastly let the controller handle the response
                m_rsp_listener.handleResponse(rsp, m_id.getIDNumber());
            }
        }
    }

    /**
     * Maps a stream name to the link's mux type code by suffix; names with none of the listed
     * suffixes get 1. For example "cam1-hires" gives 4 and "cam1" gives 1.
     */
    private int streamNameToMuxType(String stream_name)
    {
        if(stream_name.endsWith("-hires"))
        {
            return 4;               // Data.HIRES_STREAM;
        }
        else if(stream_name.endsWith("-telemetry"))
        {
            return 2;               // Data.TELEMETRY_STREAM;
        }
        else if(stream_name.endsWith("-passthru"))
        {
            return 6;               // Data.PASS_THRU_STREAM;
        }
        else if(stream_name.endsWith("-update"))
        {
            return 5;               // Data.UPDATE_STREAM;
        }
        else if(stream_name.endsWith("-archive"))
        {
            return 7;               // Data.ARCHIVE_STREAM;
        }
        else if(stream_name.endsWith("-goptransfer"))
        {
            return 12;               // Data.GOP_TRANSFER_STREAM;
        }
        else if(stream_name.endsWith("-ippassthru0"))
        {
            return 8;               // Data.IP_PASS_THRU_STREAM;
        }
        else if(stream_name.endsWith("-ippassthru1"))
        {
            return 9;               // Data.IP_PASS_THRU_STREAM;
        }
        else if(stream_name.endsWith("-ippassthru2"))
        {
            return 10;              // Data.IP_PASS_THRU_STREAM;
        }
        else if(stream_name.endsWith("-ippassthru3"))
        {
            return 11;              // Data.IP_PASS_THRU_STREAM;
        }

        return 1;                   // Data.MAIN_STREAM
    }

    /**
     * Inverse of streamNameToMuxType built from this client's own name: 4 gives name + "-hires".
     * Codes with no case, such as 3, give null.
     */
    private String muxTypeToStreamName(int type)
    {
        switch(type)
        {
        case 1:                     // Data.MAIN_STREAM:
            return m_id.getName();

        case 2:                    // Data.TELEMETRY_STREAM
            return (m_id.getName() + "-telemetry");

        case 4:                    // Data.HIRES_STREAM:
            return (m_id.getName() + "-hires");

        case 6:                    // Data.PASS_THRU_STREAM:
            return (m_id.getName() + "-passthru");

        case 5:                    // Data.UPDATE_STREAM
            return (m_id.getName() + "-update");

        case 7:                    // Data.ARCHIVE_STREAM
            return (m_id.getName() + "-archive");

        case 12:                    // Data.GOP_TRANSFER_STREAM
            return (m_id.getName() + "-goptransfer");

        case 8:
            return (m_id.getName() + "-ippassthru0");

        case 9:
            return (m_id.getName() + "-ippassthru1");

        case 10:
            return (m_id.getName() + "-ippassthru2");

        case 11:
            return (m_id.getName() + "-ippassthru3");
        }

        return null;
    }

    /**
     * The first keep-alive always reports no change because there is no earlier address; after
     * that, a keep-alive from address B following one from A reports changed = true, and B
     * following B reports false.
     */
    protected void processKeepAlive(Message msg)
    {
        boolean changed = false;

        if(m_last_keep_alive_address != null)
        {
            if(!m_mux_link.getLastAddr().equals(m_last_keep_alive_address))
            {
                changed = true;
            }
        }

        m_last_keep_alive_address = m_mux_link.getLastAddr();

        m_controller.routeResponse(new Response(new KeepAlive(changed),
                msg.getFrom(),
                msg.getTo()));
    }

    /**
     * Matches the reply to a stream through the session id in the OpenStream command. A reply with
     * no stream state that matches the firmware update's session id goes to the firmware executor;
     * a known stream either fails or gets its link channel; anything else is only logged.
     */
    protected void processOpenStreamResponse(Response rsp)
    {
        // its possible that a open stream response arrives before
        // the controller has been initialised. In that case we
        // should simply drop the message.
        if(m_controller == null)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Session received an OpenStream response before it was initialised. Ignoring it.");

            return;
        }

        OpenStream stream_open = (OpenStream)rsp.getCommand();

        StreamStateManager manager = StreamStateManager.instance();

        StreamState state = manager.getStreamState(stream_open.getSessionID());

        SessionToken token = state != null ? state.session_token : null;

        StreamID stream_id = state != null && state.cid != null ? state.cid.getStream() : null;

        // The firmware upload stream has no SessionToken, so it is recognised only by comparing
        // session ids with the current firmware update.
        if (token == null && (firmwareUpdate != null && stream_open.getSessionID() == firmwareUpdate.getSessionId())) {
            firmwareUpdate.handleReply(rsp);
            // The upload stream always uses mux type 5, instance 0, the same pair used by
            // sendFirmwareChunks and closeUploadChannel.
            this.m_mux_link.repairedMuxType(5, 0);
        } else if(token != null && stream_id != null)
        {
            if(rsp.getError() != null)
            {
                m_sys_log.warn("Received error response to {} cmd for stream: {} client: {} error: {} protocol: {}",
                               stream_open.getCommandName(),
                               token.getName(),
                               token.getOwner().getName(),
                               rsp.getError(),
                               token.getProtocol());

                // On "stream_already_open" the existing stream is dropped as well, then
                // streamFailed runs as for any other error.
                if(rsp.getError().equals("stream_already_open"))
                {
                    m_sys_log.warn("Failed to open stream: {} client: {}, the stream is already open. Dropping streams.",
                                   token.getName(),
                                   m_id.getName()
                                  );
                    m_controller.dropStream(token.getName(), null, null, m_id, "open_failed");
                }

                m_controller.streamFailed(token, rsp.getError());
            }
            else
            {
                m_sys_log.info("MuxControlSession: Received successful response to {} cmd for stream: {} client: {}",
                               stream_open.getCommandName(),
                               token.getName(),
                               token.getOwner().getName()
                              );

                // The link is told the mux type works again before any receiver or channel is
                // attached to it.
                int type = streamNameToMuxType(token.getName());

                m_mux_link.repairedMuxType(type, stream_id.getStreamIndex());

                // If we've succeeded in opening the stream then we need to add a new data
                // channel to the mux link.
                switch(type)
                {
                case 1:                 // Data.MAIN_STREAM:
                {
                    // Type 1 gets a video receiver; the other listed types get a data channel
                    // carrying the type code. Both are keyed by the connection's stream index.
                    m_mux_link.setVideoReceiver(new MuxVideoReceiver(token.getConnectionID()), token.getConnectionID().getStream().getStreamIndex());
                } break;

                case 2: // Data.TELEMETRY_STREAM:
                case 4: // Data.HIRES_STREAM:
                case 6: // Data.PASS_THRU_STREAM:
                case 7: // Data.ARCHIVE_STREAM
                case 12: // Data.GOP_TRANSFER_STREAM
                case 8: // Data.IP_PASS_THRU_STREAM
                case 9: // Data.IP_PASS_THRU_STREAM
                case 10: // Data.IP_PASS_THRU_STREAM
                case 11: // Data.IP_PASS_THRU_STREAM
                {
                    MuxDataChannel channel = new MuxDataChannel(type, m_mux_link, token.getConnectionID());
                    m_mux_link.addDataChannel(channel, token.getConnectionID().getStream().getStreamIndex());
                } break;
                }

                // Work has been done, so notify controller
                m_controller.streamOpened(token);
            }
        }
        else
        {
            m_sys_log.warn("Received unrecognised session id in {} command, id = '{}'",
                           stream_open.getCommandName(),
                           stream_open.getSessionID()
                          );
        }
    }

    /**
     * The base class handles the error first; an "-update" stream error is then passed to any
     * firmware update, and the link's mux type fails only when StreamLookup still knows the
     * stream.
     */
    protected void processStreamError(StreamError err)
    {
        super.processStreamError(err);

        // getStreamName is checked for null here, but the StreamLookup call below runs either way.
        if (err.getStreamName() != null && (err.getStreamName().endsWith("-update") && firmwareUpdate != null)) {
            firmwareUpdate.handleStreamError(err);
        }

        StreamID stream_id = StreamLookup.instance().getStreamID(err.getStreamName());
        if(stream_id != null)
        {
            m_mux_link.failMuxType(streamNameToMuxType(err.getStreamName()),
                                   stream_id.getStreamIndex());
        }
    }

    /**
     * After the base class handles it, the matching mux type and stream index on the link are
     * marked failed.
     */
    public void streamError(StreamID stream_id)
    {
        super.streamError(stream_id);

        m_mux_link.failMuxType(streamNameToMuxType(stream_id.getName()),
                               stream_id.getStreamIndex());
    }

    /**
     * After the base class drops the stream, the link closes the matching mux type and stream
     * index.
     */
    public void dropStream(StreamID id, String drop_reason)
    {
        super.dropStream(id, drop_reason);

        m_mux_link.closeStream(streamNameToMuxType(id.getName()),
                               id.getStreamIndex());
    }

    protected boolean isUsingSecurity() { return m_mux_link.isUsingSecurity(); }
    protected boolean isSecure() { return m_mux_link.isSecure(); }

    /**
     * The link becomes active before the state changes, and the sender id it returns is added to
     * the Authenticate data as a decimal string.
     */
    protected void authComplete(Authenticate auth)
    {
        // Mark the MuxLink as now Active
        long sender_id = m_mux_link.makeLinkActive();

        setAuthCompleted(true);

        // Authorised
        setState(OK_STATE);
        // init runs only after OK_STATE is set, so anything it sends goes out from an authorised
        // session.
        init();

        auth.addAuthenticationData("sender_id", Long.toString(sender_id));
    }

    /**
     * Takes the principal from the login manager, then sends either the connected event and push
     * registration or the component info, depending on role, and finally updates the lookup.
     */
    public void init()
    {
        // Take the Principal from the successful login
        this.setPrincipal(m_login_manager.getPrincipal());

        // Role 2 gets component info instead of the connected event
        if(getRole() != Control.ENCODER_ROLE)
        {
            try
            {
                sendConnectedEvent();
            }
            catch(SystemEventProcessException e)
            {
                // A failed connected event is only logged; push registration and the lookup update
                // still go ahead.
                m_sys_log.info("MuxControlSession: Exception while trying to send connected event", e);
            }
            registerForPush();
        }
        else
        {
            sendComponentInfo();
        }

        updateLookup();
    }

    /**
     * Only the link is marked; the session's own state is left unchanged here.
     */
    protected void authFailed()
    {
        // Mark the mux link as dead
        m_mux_link.authFailed();
    }

    /**
     * Both directions switch at once; sendString and processIncoming read the fields on each call,
     * so later traffic uses the new codecs.
     */
    public void setCompression(XMLCompress compressor, XMLDecompress decompress)
    {
        m_xml_compress = compressor;
        m_xml_decompress = decompress;
    }

    // Notifiers
    protected void processPublish(Message msg)
    {
        // Only video publishes update the link's stream parameters; every publish still reaches
        // the base class.
        Publish publish = (Publish)msg.getCommand();

        if(publish.getStreamType().equals("video"))
        {
            m_mux_link.setStreamParams(publish);
        }

        super.processPublish(msg);
    }

    // Notifiers
    protected void processUpdatePublish(Message msg)
    {
        // UpdatePublish's stream type is read from the StreamLookup entry, so an unknown stream
        // name skips the link update but still reaches the base class.
        UpdatePublish update_publish = (UpdatePublish)msg.getCommand();

        StreamID stream_id = StreamLookup.instance().getStreamID(update_publish.getStreamName());

        if(stream_id != null &&
           stream_id.getType().equals("video"))
        {
            m_mux_link.setStreamParams(update_publish);
        }

        super.processUpdatePublish(msg);
    }

    /**
     * Installs controller callbacks as the three listeners and, on a secure link, replaces any
     * pending SA renewal timer with one lasting sa_lifetime.
     */
    public void setController(ControllerInterface ctrl)
    {
        super.setController(ctrl);

        // Setup the callbacks so that received control messages are delivered to the Controller
        m_msg_listener = ctrl::handleMessage;
        m_rsp_listener = ctrl::handleResponse;
        m_event_listener = ctrl::handleEvent;

        if(m_mux_link.isSecure())
        {
            // Long.parseLong throws NumberFormatException if sa_lifetime is missing or not a whole
            // number, before any timer is scheduled.
            long sa_lifetime = Long.parseLong(com.fennoza.server.configuration.Configuration.getProperty("sa_lifetime"));

            if(m_sa_timeout != null)
            {
                m_sa_timeout.cancel();
                m_sa_timeout = null;
            }

            // The returned handle is kept so processEvent can tell this timer's event from a stale
            // one.
            m_sa_timeout = m_controller.scheduleEvent(new SATimeOutEvent(this), this, sa_lifetime);
        }
    }

    /**
     * Called with a mux type and instance from the link; a type with no stream name, such as 3, is
     * ignored entirely.
     */
    public void notifyMuxStreamError(int type, int instance)
    {
        String stream_name = muxTypeToStreamName(type);
        if(stream_name != null)
        {
            m_sys_log.info("Stream error on Mux Stream: " + stream_name + " on client: " + m_id.getName());

            // Tell the controller about the stream error
            m_controller.notifyStreamError(stream_name, this);

            // Lastly mark the mux type as having failed
            m_mux_link.failMuxType(type, instance);
        }
    }

    /**
     * Closing is handed to the controller thread and only for sessions in OK_STATE with a
     * controller; sessions in other states are left unchanged here.
     */
    public void muxLinkLost()
    {
        // If we already are closed, just return asap
        if(getState() == DISCONNECTED_STATE)
        {
            return;
        }

        // The lambda logs the session's ControlID through this captured reference.
        final MuxControlSession session = this;

        // Execute closing in controller thread
        if(m_controller != null &&
           getState() == OK_STATE)
        {
            m_controller.runOnThread(
                ()->
                {
                    Slf4jLoggerManager.getSystemLogger().warn("MuxLink lost, closing control session: {}", session.getControlID());
                    m_controller.prepareForClosing(session);
                }
            );
        }
    }

    /**
     * Passes every event to the base class first, then handles SA renewal and SA removal timers.
     */
    public void processEvent(EventObject event)
    {
        m_sys_log.debug("Got MuxControlSession event from controller: " + event);

        super.processEvent(event);

        if(event instanceof SATimeOutEvent)
        {
            m_sys_log.debug("Processing SATimeOutEvent");

            // Closed (1) or error (3)
            if(getState() == DISCONNECTED_STATE ||
               getState() == ERROR_STATE)
            {
                m_sys_log.warn("Got SA Timeout event on MuxControlSession in bad state: {}", m_id);
                return;
            }

            SATimeOutEvent sa_timeout = (SATimeOutEvent)event;

            // Only the timer currently held triggers renewal, compared by identity; events from
            // cancelled or replaced timers are logged and ignored.
            if(m_sa_timeout != null &&
               ((ScheduledControlSessionEvent)m_sa_timeout.getEvent()).getEvent() == sa_timeout)
            {
                m_sa_timeout = null;

                // Only renegotiate if it makes sense to
                CryptoManager crypto = m_mux_link.getCryptoManager();
                if(crypto != null)
                {
                    // Start SA renegotiation. Mux connection already exists, so this is very straight forward.
                    SANegotiation offer = m_mux_link.getCryptoManager().getOfferMessage();
                    m_controller.routeMessage(new Message(offer, m_id.getName(), ""));
                }
            }
            else
            {
                m_sys_log.warn("Got old SA Timeout Event.");
            }
            return;
        }

        if(event instanceof RemoveSAEvent)
        {
            RemoveSAEvent remove_sa = (RemoveSAEvent)event;

            // Unlike SA renewal, removal also goes ahead when no removal timer is held; it is
            // ignored only when a different timer is held.
            if(m_remove_sa == null ||
               ((ScheduledControlSessionEvent)m_remove_sa.getEvent()).getEvent() == remove_sa)
            {
                m_remove_sa = null;

                DestroySA destroy_sa = new DestroySA();
                destroy_sa.setSAID(remove_sa.getOldSA());
                m_controller.routeMessage(new Message(destroy_sa, m_id.getName(), ""));
            }
            else
            {
                m_sys_log.warn("Got old Remove SA Event.");
            }
        }
    }

    /**
     * Builds the Hello reply; a success reply advertises stream profile API levels 1 and 2, while
     * a failure writes an audit entry using the peer host and local port.
     */
    @Override
    public void sendHelloResponse(String error) {

        getHello().ifPresent(hello -> {
            // A missing address becomes "UNKNOWN" host or port -1; the cast throws
            // ClassCastException if the address is not an InetSocketAddress.
            String hostname = Optional.ofNullable(m_mux_link.getLastAddr())
                .map(InetSocketAddress.class::cast)
                .map(InetSocketAddress::getHostString)
                .orElse("UNKNOWN");
            int port = Optional.ofNullable(m_mux_link.getLocalAddress())
                .map(InetSocketAddress.class::cast)
                .map(InetSocketAddress::getPort)
                .orElse(-1);

            if (error == null) {
                hello.addCustomParam("stream_profiles_api_levels", "1,2");
            } else {
                AuditLog.log(AuditLogType.FAILED_CONNECTION, new FailedConnectionMetaData(hostname, port, "MUX", error));
            }

            Response rsp = new Response(hello, getControlID().getName(), com.fennoza.server.configuration.Configuration.getProperty("server_name"), error);
            // Sent straight to the link, not through sendString, so it is not compressed, recorded
            // or counted by the data counter and meters.
            m_mux_link.sendControlMessage(rsp.createResponse());
        });
    }

    /**
     * Start and cancel replies reach the executor only while an update is held; otherwise they are
     * dropped.
     */
    @Override
    protected void processStartUpdateResponse(Response response) {
        if (firmwareUpdate != null) {
            firmwareUpdate.handleReply(response);
        }
    }

    @Override
    protected void processCancelUpdateResponse(Response response) {
        if (firmwareUpdate != null) {
            firmwareUpdate.handleReply(response);
        }
    }

    /**
     * Only error replies are acted on. With no executor, the error is reported to the controller
     * against this session's principal.
     */
    @Override
    protected void processApplyUpdateResponse(Response response)
    {
        if(response.getError() != null)
        {
            // On failure mark the update as failed
            Slf4jLoggerManager.getSystemLogger().warn("Got error response to apply update for encoder '{}': {}", m_id.getName(), response.getError());
            if (firmwareUpdate != null) {
                firmwareUpdate.markAsError(response.getError());
            } else {
                m_controller.firmwareUpdateError(getPrincipal(), response.getError());
            }
        }
    }

    /**
     * A request is ignored while a non-terminal update exists. Otherwise the request queue is
     * emptied, a new worker is started, and only then is the executor stored and started, so its
     * first requests find a worker.
     */
    @Override
    public void startFirmwareUpdate(FirmwareUpdateExecutor update) {
        if (this.firmwareUpdate != null && !this.firmwareUpdate.getState().isTerminal()) {
            // We've already got an existing update running, so don't start another one.
            return;
        }

        chunkRequestQueue.clear();
        firmwareThreadFuture = firmwareThreadPool.submit(this::processChunkRequestQueue);

        this.firmwareUpdate = update;

        update.startUpdate();
    }

    /**
     * Builds a new executor from the current one before cancelling it; nothing happens when no
     * update exists or it has FAILED.
     */
    @Override
    public void restartFirmwareUpdate() {
        if (firmwareUpdate != null && firmwareUpdate.getState() != UpdateProgress.FAILED) {
            FirmwareUpdateExecutor newExecutor = new FirmwareUpdateExecutor(firmwareUpdate);
            cancelFirmwareUpdate();
            startFirmwareUpdate(newExecutor);
        }
    }

    /**
     * The field is cleared before cancelUpdate, so replies and block requests arriving afterwards
     * find no executor and are dropped.
     */
    @Override
    public void cancelFirmwareUpdate() {
        if (firmwareUpdate != null) {
            cancelProcessChunkRequestQueue();
            FirmwareUpdateExecutor tempUpdate = firmwareUpdate;
            firmwareUpdate = null;
            tempUpdate.cancelUpdate();
        }
    }

    /**
     * Returns true for null and for any name without '/', '\\' or the platform separator.
     */
    private static boolean isPlainFileName(String name)
    {
        return name == null ||
               (name.indexOf('/') < 0 &&
                name.indexOf('\\') < 0 &&
                name.indexOf(File.separatorChar) < 0);
    }

    /**
     * Same conditions as the check in record; used before building strings for incoming units so
     * they are serialised only when they will be written.
     */
    private boolean shouldRecord()
    {
        if(m_transaction_file == null ||
           m_id.getName() == null ||
           m_id.getName().startsWith("viewer-") ||
           m_id.getName().startsWith("monitor-"))
        {
            return false;
        }

        return true;
    }

    /**
     * Opens the file in append mode for each call and writes a header line with direction and
     * date, then the XML and a blank line.
     */
    private void record(String str, boolean out)
    {
        if(m_id.getName() == null ||
           m_id.getName().startsWith("viewer-") ||
           m_id.getName().startsWith("monitor-") ||
           m_transaction_file == null)
        {
            return;
        }

        FileWriter writer = null;

        try
        {
            writer = new FileWriter(m_transaction_file, true);
            writer.write("=======> " + (out ? "OUTGOING" : "INCOMING") + " - " + (new Date()).toString() + "\n" + str + "\n\n");
            writer.flush();
            writer.close();
        }
        catch(java.io.IOException e)
        {
            try
            {
                if(writer != null)
                {
                    writer.close();
                }
            }
            catch(java.io.IOException e1)
            {
                // ignored
            }

            // Any write failure turns recording off for the rest of this session instead of
            // failing the message being sent or read.
            m_transaction_file = null;
        }
    }

    /**
     * Routing is moved onto the controller thread, since the firmware executor can call this from
     * the firmware pool thread.
     */
    @Override
    public void sendFirmwareCommand(Command command, String identifier) {
        m_controller.runOnThread(() ->
            m_controller.routeMessage(new Message(command, identifier, "")));
    }

    /**
     * Stops the queue worker when the executor reports completion; later block requests stay
     * queued until the next start clears them.
     */
    @Override
    public void updateComplete(FirmwareUpdateExecutor executor) {
        cancelProcessChunkRequestQueue();
    }

    @Override
    public void sendFirmwareChunks(ByteBuffer buf) {
        // Firmware data goes on mux type 5, instance 0, using the buffer's whole backing array
        // from offset 0.
        m_mux_link.sendMessage(5, buf.array(), 0);
    }

    @Override
    public void closeUploadChannel() {
        m_mux_link.closeStream(5, 0);
    }

    /**
     * Runs queued requests one at a time until interrupted; cancel(true) interrupts take() and
     * ends the loop through the catch.
     */
    private void processChunkRequestQueue() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Runnable r = chunkRequestQueue.take();
                r.run();
            }
            // Reached only when the interrupt flag is set while a request runs and the loop
            // condition then sees it.
            Slf4jLoggerManager.getSystemLogger().warn("MuxCOntrolSession: Firmware thread has finished");
        } catch (InterruptedException e) {
            Slf4jLoggerManager.getSystemLogger().warn("MuxCOntrolSession: Firmware thread has been interrupted");
        }
    }

    /**
     * Cancelling with interruption is what ends the worker; a null future means no worker was ever
     * started.
     */
    private void cancelProcessChunkRequestQueue() {
        if (firmwareThreadFuture != null) {
            firmwareThreadFuture.cancel(true);
        }
    }

    /**
     * Only the lambda runs on the firmware thread; the executor is read at run time, so a request
     * queued before a cancel finds null and is dropped.
     */
    public void processFirmwareRequest(byte[] bytes) {
        // Requests are queued so that only the firmware thread changes the executor state.
        chunkRequestQueue.add(() -> {
            if (firmwareUpdate != null) {
                firmwareUpdate.processIncomingRequest(bytes);
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Dropped firmware update block request: {}", getPrincipal().getName());
            }
        });
    }

    /**
     * T is inferred as RuntimeException at the call site, so the checked exception passes the
     * compiler's checks; the method always throws and never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
