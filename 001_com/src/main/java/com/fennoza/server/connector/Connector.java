/*
 * A selector thread that owns the TCP and UDP connection managers and routes connection work to
 * them. When another component asks to allow, complete or cancel a connection, a manager is chosen
 * by protocol. Allow and complete are put on this thread's event queue and handled later by
 * processAllowConnection and processConnectionCompleted. Accept, connect, read and write readiness
 * on selection keys is forwarded to the Selectable in each key's attachment. Sessions the managers
 * create come back through newSession and go to the controller, sender, receiver or router
 * according to session type. setControllerInterface must be called before initialise, because the
 * managers receive the controller reference when they are built.
 */
package com.fennoza.server.connector;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.limit.RateLimiter;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.ServerFullException;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.model.dao.SQLSupplier;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.EV_TCPConnectionManager;
import com.fennoza.server.protocol.evp.EV_UDPConnectionManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.receiver.ReceiverInterface;
import com.fennoza.server.router.RouterInterface;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.sender.SenderInterface;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.Session.Type;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.events.TimerTaskManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectionAttachment;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import lombok.SneakyThrows;

/**
 * The connector listens for connections and allows authorised connection
 * requests. It listens for connector events which ask it to allow particular
 * connections.
 *
 */
public class Connector extends SelectorThread implements ConnectorInterface, NewSessionListener {

    private final Metrics m_metrics;
    private final RateLimiter m_connection_rate_limiter;
    /**
     * Used only by registerForTimeoutCheck to schedule repeating ConnectionTimeoutCheckEvents.
     */
    private TimerTaskManager m_timer_task_manager;
    private RouterInterface m_router;
    private ReceiverInterface m_receiver;
    private SenderInterface m_sender;
    private ControllerInterface m_controller;
    /**
     * Filled by initialise, TCP manager first and then UDP. stateToString reports the managers in
     * this order, and releaseResources closes and clears them.
     */
    private List<ConnectionManager> m_conn_mgrs;
    private ConnectionManager m_tcp_conn_mgr;
    private ConnectionManager m_udp_conn_mgr;
    private ConnectionManager m_multicast_conn_mgr;
    private int m_tcp_non_secure_port;
    private int m_tcp_secure_port;
    private int m_udp_port;
    /**
     * Holds one task for each registerForTimeoutCheck call, so releaseResources can cancel them
     * all.
     */
    private List<EventTimerTask> m_timeout_tasks;

    /**
     * Construct the connector.
     */
    public Connector(RateLimiter connection_rate_limiter,
            int tcp_non_ssl_port,
            int tcp_ssl_port,
            int udp_port,
            Metrics metrics,
            TimerTaskManager timer_task_manager) {

        // Names the selector thread "Connector".
        super("Connector");

        m_metrics = metrics;
        m_timer_task_manager = timer_task_manager;
        m_controller = null;
        m_receiver = null;
        m_router = null;
        m_receiver = null;
        m_tcp_conn_mgr = null;
        m_udp_conn_mgr = null;
        m_multicast_conn_mgr = null;
        m_conn_mgrs = null;
        m_connection_rate_limiter = connection_rate_limiter;
        m_tcp_non_secure_port = tcp_non_ssl_port;
        m_tcp_secure_port = tcp_ssl_port;
        m_udp_port = udp_port;
        m_timeout_tasks = new LinkedList<>();
    }

    @SneakyThrows
    public boolean initialise(StreamStateManager ssm,
            Supplier<LoginManager> loginManager,
            PrincipalManagementProvider pmp,
            AccessControlProvider acp,
            LicenceManager licence_manager,
            PolicyManager policyManager,
            PublicKeysDelegate keys_delegate, SQLSupplier<Boolean> canCreateUser, SQLSupplier<Set<String>> getUserTopics) throws IOException {

        // Attempt to create selector.
        initSelector();

        // A new list each time initialise runs.
        m_conn_mgrs = new LinkedList<>();

        // Now create all the connections..
        m_tcp_conn_mgr = new EV_TCPConnectionManager(ssm,
                loginManager,
                pmp,
                acp,
                this,
                m_controller,
                m_controller,
                licence_manager,
                this,
                m_connection_rate_limiter,
                m_tcp_non_secure_port,
                m_tcp_secure_port,
                policyManager,
                keys_delegate,
                canCreateUser, getUserTopics,
                m_metrics);
        // Registers this connector so that sessions the TCP manager creates reach newSession.
        m_tcp_conn_mgr.setNewSessionListener(this);

        // If this returns false, the UDP manager is never built and the thread is never started.
        if (m_tcp_conn_mgr == null || !m_tcp_conn_mgr.initialise()) {
            return false;
        }
        m_conn_mgrs.add(m_tcp_conn_mgr);

        // The UDP manager gets a single port, where TCP gets separate non-secure and secure ports.
        m_udp_conn_mgr = new EV_UDPConnectionManager(ssm,
                loginManager,
                pmp,
                acp,
                this,
                m_controller,
                m_controller,
                licence_manager,
                this,
                m_connection_rate_limiter,
                m_udp_port,
                policyManager,
                keys_delegate,
                canCreateUser, getUserTopics,
                m_metrics);
        // Registers this connector so that sessions the UDP manager creates also reach newSession.
        m_udp_conn_mgr.setNewSessionListener(this);
        if (m_udp_conn_mgr == null || !m_udp_conn_mgr.initialise()) {
            return false;
        }
        m_conn_mgrs.add(m_udp_conn_mgr);

        // now start the thread.
        start();

        // Reached only after both managers have initialised and the thread has been started.
        return true;
    }

    /**
     * Returns null until initialise has built the UDP manager.
     */
    public ConnectionManager getUDPConnectionManager() {
        return this.m_udp_conn_mgr;
    }

    @Override
    public void releaseResources() {
        // The base class releases its resources first. Cancelling the tasks then stops further
        // timeout-check events from being scheduled for this thread.
        super.releaseResources();
        // cancel the timeout tasks.
        for (EventTimerTask task : m_timeout_tasks) {
            if (task != null) {
                task.cancel();
            }
        }
        m_timeout_tasks.clear();
        // close connection managers...
        if (m_conn_mgrs != null) {
            for (ConnectionManager mgr : m_conn_mgrs) {
                // Each manager is closed. Clearing the list afterwards means a second call does
                // not close them again.
                mgr.close();
            }
            m_conn_mgrs.clear();
        }
    }

    /**
     * Set the object we give events to when a accept command is received.
     *
     * @param ci the object to give new connection events to.
     */
    public void setControllerInterface(ControllerInterface ci) {
        // Must be set before initialise. The managers capture the reference at construction, so a
        // later call does not reach them.
        m_controller = ci;
    }

    public void setRouterInterface(RouterInterface ri) {
        m_router = ri;
    }

    public void setReceiverInterface(ReceiverInterface ri) {
        m_receiver = ri;
    }

    public void setSenderInterface(SenderInterface si) {
        m_sender = si;
    }

    /**
     * Returns a connection manager for the given protocol.
     *
     * @param prot the protocol to return a connection manager for.
     *
     * @return the connection manager for the given protocol, null if non
     * available.
     */
    private ConnectionManager getConnectionManager(Protocol prot) {
        // Maps protocols to managers: EV_TCP and TCP go to the TCP manager; EV_RUDP, EV_UDP and
        // EV_IP_RADIO go to the UDP manager. Any other protocol, or a manager not yet created,
        // gives null. prot must be non-null because equals is called on it.
        if (prot.equals(Protocol.EV_TCP)) {
            return m_tcp_conn_mgr;
        }
        if (prot.equals(Protocol.TCP)) {
            return m_tcp_conn_mgr;
        }
        if (prot.equals(Protocol.EV_RUDP)) {
            return m_udp_conn_mgr;
        }
        if (prot.equals(Protocol.EV_UDP)) {
            return m_udp_conn_mgr;
        }
        if (prot.equals(Protocol.EV_IP_RADIO)) {
            return m_udp_conn_mgr;
        }
        if (prot.equals(Protocol.EV_MULTICAST)) {
            return m_multicast_conn_mgr;
        }
        return null;
    }

    @Override
    public SessionToken allowConnection(StreamID iname,
            Type type,
            Protocol prot,
            ControlID cid) {
        // check args
        if (iname == null
                || prot == null
                || cid == null) {
            Slf4jLoggerManager.getSystemLogger().warn("Connector::allowConnection called with null arguments. Ignoring it.");
            return null;
        }
        ConnectionManager conn_mgr;
        // For an unmapped protocol, null is returned and no event is queued.
        if ((conn_mgr = getConnectionManager(prot)) == null) {
            return null;
        }

        SessionToken token = conn_mgr.allowConnection(iname, type, prot, cid);
        // Only EV_RUDP and EV_UDP fall back to TCP; EV_IP_RADIO does not. The retry asks the TCP
        // manager using Protocol.EV_TCP rather than the protocol the caller requested.
        if ((token == null)
                && (prot.equals(Protocol.EV_RUDP) || prot.equals(Protocol.EV_UDP))) { // Couldn't allow a connection over RUDP so try TCP.
            if ((conn_mgr = getConnectionManager(Protocol.EV_TCP)) == null) {
                return null;
            }
            token = conn_mgr.allowConnection(iname, type, Protocol.EV_TCP, cid);
        }

        // The event is queued only when a token was issued. The connector thread later hands it to
        // processAllowConnection, which calls the manager's one-argument allowConnection.
        if (token != null) {
            // Create an event to inform our thread that there is a new connection allowed.
            addEvent(new AllowConnectionEvent(token));
        }
        return token;
    }

    @Override
    public boolean isSupportedProtocol(Protocol prot) {
        // A protocol counts as supported only if a non-null manager is mapped to it. Before
        // initialise, for example, EV_TCP reports false.
        ConnectionManager conn_mgr;
        if ((conn_mgr = getConnectionManager(prot)) == null) {
            return false;
        }
        return true;
    }

    /**
     * Indicates that a connection manager should allow the connection specified
     * by the source of the event.
     *
     * @param event event containing the SessionToken
     */
    public void processAllowConnection(AllowConnectionEvent event) {
        // The cast is valid because the AllowConnectionEvent constructor only accepts a
        // SessionToken. If no manager matches the token's protocol, the event is dropped without
        // notice.
        SessionToken token = (SessionToken) event.getSource();
        ConnectionManager mgr;
        if ((mgr = getConnectionManager(token.getProtocol())) != null) {
            mgr.allowConnection(token);
        }
    }

    @Override
    public void cancelConnection(SessionToken token) {
        ConnectionManager mgr;
        // EV_MUX tokens cause no manager call.
        if (token.getProtocol() != Protocol.EV_MUX) {
            if ((mgr = getConnectionManager(token.getProtocol())) == null) {
                return;
            }
            mgr.cancelConnection(token);
        }
    }

    /**
     * The attachment is the SelectionAttachment set at registration, such as the one createAndBind
     * creates. doAccept receives the attached object, which for a listening socket is the server
     * channel.
     */
    protected void acceptChannel(SelectionKey sk) {
        if (sk == null) {
            return;
        }

        SelectionAttachment attachment = (SelectionAttachment) sk.attachment();
        // Keys missing either the selectable or its object are ignored.
        if (attachment.getAttachment() == null
                || attachment.getSelectable() == null) {
            return;
        }
        try {
            attachment.getSelectable().doAccept(attachment.getAttachment());
        } catch (IOException op) {
            // The IOException is logged rather than rethrown, so one failed accept does not end
            // the selector loop. Other exceptions still propagate.
            m_sys_log.warn("Connector, picked up IO Exception while accepting channel");
        }
    }

    protected void connectChannel(SelectionKey sk) {
        if (sk == null) {
            return;
        }

        SelectionAttachment attachment = (SelectionAttachment) sk.attachment();
        if (attachment.getAttachment() == null
                || attachment.getSelectable() == null) {
            return;
        }
        try {
            // Follows the same pattern as accept, for keys whose outbound connect has become
            // ready.
            attachment.getSelectable().doConnect(attachment.getAttachment());
        } catch (IOException op) {
            m_sys_log.warn("Connector, picked up IO Exception while connectin channel");
        }
    }

    protected void readFromChannel(SelectionKey sk) {
        if (sk == null) {
            return;
        }

        SelectionAttachment attachment = (SelectionAttachment) sk.attachment();
        if (attachment.getAttachment() == null
                || attachment.getSelectable() == null) {
            return;
        }
        try {
            // Unlike accept and connect, read and write catch every Exception, so a fault in one
            // connection is logged and the loop continues.
            attachment.getSelectable().doRead(attachment.getAttachment());
        } catch (Exception ex) {
            m_sys_log.warn("Picked up exception in connector read for attachment: " + attachment.toString(), ex);
        }
    }

    protected void writeToChannel(SelectionKey sk) {
        if (sk == null) {
            return;
        }

        SelectionAttachment attachment = (SelectionAttachment) sk.attachment();
        if (attachment.getAttachment() == null
                || attachment.getSelectable() == null) {
            return;
        }
        try {
            // A true result from doWrite clears OP_WRITE, so the selector stops reporting the key
            // as writable. For example, an interest set of READ|WRITE (1|4 = 5) becomes 5 & ~4 =
            // 1. A false result keeps write interest so the write is tried again.
            if (attachment.getSelectable().doWrite(attachment.getAttachment())) {
                sk.interestOps(sk.interestOps() & ~SelectionKey.OP_WRITE);
            }
        } catch (Exception ex) {
            m_sys_log.warn("Picked up exception in connector write for attachment: " + attachment.toString(), ex);
        }
    }

    @Override
    public void newSession(Session newly_created_session) {
        if (newly_created_session == null) {
            return;
        }

        try {
            // The session goes to the target component that matches its type. That component must
            // already be set through its setter.
            switch (newly_created_session.getSessionType()) {
                case CONTROL:
                    m_controller.newControlSession(newly_created_session);
                    break;
                case VIDEO_SENDER:
                    m_sender.newVideoSender(newly_created_session);
                    break;
                case VIDEO_RECVR:
                    m_receiver.newVideoReceiver(newly_created_session);
                    break;
                case DATA_CHANNEL:
                    m_router.newDataChannel(newly_created_session);
                    break;
                default:
                    m_sys_log.warn("A Session has been created of an unexpected type: "
                            + newly_created_session.getSessionType()
                            + " session: " + newly_created_session.toString());
                    // just cancel the session.
                    newly_created_session.closeSession();
            }
        } catch (ServerFullException sfe) {
            m_sys_log.warn("Couldn't add new session to the server, there appears to "
                    + "be too many already sessions open: " + sfe.getMessage());
            // A ServerFullException from any of the four targets closes the new session.
            newly_created_session.closeSession();
        }
    }

    @Override
    public void connectionCompleted(SessionToken token) {
        // The completion is put on the queue, so the manager handles it on the connector thread
        // rather than the caller's thread.
        addEvent(new ConnectionCompletedEvent(token));
    }

    /**
     * This indicates the connection is complete and registers the client.
     *
     * @param event
     */
    public void processConnectionCompleted(ConnectionCompletedEvent event) {
        SessionToken clientToken = (SessionToken) event.getSource();
        ConnectionManager mgr;
        // Routes by the token's protocol in the same way as processAllowConnection. If no manager
        // matches, the event is dropped.
        if ((mgr = getConnectionManager(clientToken.getProtocol())) != null) {
            mgr.connectionCompleted(clientToken);
        }
    }

    /**
     * This carries out the ConnectionTimeoutCheckEvent, a task that checks for
     * all timeout-able connections which have timed out or are timing out.
     *
     * @param event The event to carry out.
     */
    public void processConnectionTimeoutCheck(ConnectionTimeoutCheckEvent event) {
        ConnectionManager manager = event.getConnectionManager();
        // Runs the check on the manager the event was built for. The base ConnectionManager
        // version does nothing.
        manager.checkTimeout();

    }

    @Override
    public String stateToString() {
        StringBuffer sb = new StringBuffer();
        // The header shows the number of events waiting in the queue. Each manager's own state
        // text follows, in the order of m_conn_mgrs.
        sb.append("  Connector\n    Events in queue = " + m_event_queue.size() + "\n\n");
        for (ConnectionManager cm : m_conn_mgrs) {
            sb.append(cm.stateToString());
        }
        return sb.toString();
    }

    /**
     * register for timeout schedule to check for the given manager's connections
     *
     * @param manager the manager that requests the check.
     * @param timeout_check_interval_ms the interval between checks.
     */
    public void registerForTimeoutCheck(ConnectionManager manager, long timeout_check_interval_ms) {
        // The interval is passed as both timing arguments, so checks repeat at that spacing, for
        // example every 5000 ms. The event names this manager, and processConnectionTimeoutCheck
        // later calls checkTimeout on it.
        EventTimerTask timeout_task = m_timer_task_manager.scheduleEventAtFixedRate(this,
                new ConnectionTimeoutCheckEvent(manager),
                timeout_check_interval_ms,
                timeout_check_interval_ms);
        // The task is kept so releaseResources can cancel it.
        m_timeout_tasks.add(timeout_task);
    }
}
