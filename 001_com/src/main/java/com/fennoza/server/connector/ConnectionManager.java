/*
 * Base class for protocol-specific connection managers that a selector thread drives. Subclasses
 * hand out SessionTokens through the four-argument allowConnection and are then told, through the
 * one-argument allowConnection, cancelConnection and connectionCompleted, when each token is
 * allowed, withdrawn or finished. Sessions a manager builds go out through addSession to whichever
 * NewSessionListener is set. createAndBind opens a non-blocking listening socket, binds it with a
 * backlog taken from configuration, and registers it for OP_ACCEPT with this manager as the
 * Selectable, so accept readiness comes back to this manager. The inner Connection class holds the
 * timing values and state flags of one connection.
 */
package com.fennoza.server.connector;

import com.fennoza.protocol.Protocol;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.FeedbackMessage;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.Session.Type;
import com.fennoza.server.session.SessionToken;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.Selectable;
import com.fennoza.utils.selector.SelectionAttachment;
import com.fennoza.utils.selector.SelectorInterface;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ConnectionManager implements Selectable {

    /**
     * Multiplier for the accept backlog. The configured new-connections rate times this value
     * gives the number of pending connections the socket may queue; for example, 20 per second
     * gives 100.
     */
    private static final int BACKLOG_LENGTH_SECS = 5;
    protected SelectorInterface m_selector;
    protected FeedbackListener m_feedback_listener;
    /**
     * Wrapped with Collections.synchronizedMap so single get and put calls from different threads
     * are serialised. Iterating over it still needs a lock on the map itself.
     */
    protected Map<Integer, SessionToken> m_allowed_tokens;
    /**
     * Stays null until setNewSessionListener is called. While it is null, addSession drops each
     * session without passing it on.
     */
    protected NewSessionListener m_newSessionListener;
    public LicenceManager m_licence_manager;
    public PolicyManager policyManager;

    public ConnectionManager(SelectorInterface selector,
            FeedbackListener feedback_listener,
            LicenceManager licenceManager,
            PolicyManager policyManager) {
        m_selector = selector;
        m_feedback_listener = feedback_listener;
        m_newSessionListener = null;
        m_licence_manager = licenceManager;
        m_allowed_tokens = Collections.synchronizedMap(new HashMap<Integer, SessionToken>());
        this.policyManager = policyManager;

    }

    /**
     * The default always reports success. Connector.initialise stops and returns false if any
     * manager returns false here.
     */
    public boolean initialise() {
        return true;
    }

    public void close() {
    }

    public void setNewSessionListener(NewSessionListener listener) {
        m_newSessionListener = listener;
    }

    /**
     * Subclasses call this to hand a finished session to the listener. With no listener set,
     * nothing happens.
     */
    protected void addSession(Session session) {
        if (m_newSessionListener != null) {
            m_newSessionListener.newSession(session);
        }
    }

    /**
     * Inform the manager that a connection of the given stream, type and
     * protocol is to be allowed.
     *
     * @return a token allocated
     */
    public abstract SessionToken allowConnection(StreamID id,
            Type type,
            Protocol prot,
            ControlID cid);

    /**
     * This informs the connection manager that this client should be allowed.
     *
     * @param token
     */
    public abstract void allowConnection(SessionToken token);

    /**
     * Removes a client token created using allowConnection.
     *
     * @param token
     */
    public abstract void cancelConnection(SessionToken token);

    /**
     * Inform the protocol handler that the connection setup procedures are
     * complete.
     *
     * @param token
     */
    public abstract void connectionCompleted(SessionToken token);

    /**
     * performs cleanup for a closing connection.
     *
     * @param connection the connection to release resources of.
     */
    public void tidyUpConnection(Connection connection) {
    }

    public abstract String stateToString();

    public abstract void sendFeedback(ID unit, FeedbackMessage fbm);

    /**
     * Returns the bound channel, already registered for accept. Returns null if open() yields null
     * or if registration fails. Any other throwable, including an IOException from bind or a
     * NumberFormatException from the configuration value, is rethrown unchecked.
     */
    protected ServerSocketChannel createAndBind(int port, String bindAddress) {

        try {
            ServerSocketChannel ssc;

            if ((ssc = ServerSocketChannel.open()) == null) {
                return null;
            }

            ssc.configureBlocking(false);

            // A null address means all local interfaces, written as "*" so the checks below handle
            // one case.
            if (bindAddress == null) {
                bindAddress = "*";
            }

            Slf4jLoggerManager.getSystemLogger().debug("ConnectionManager attempting to bind to tcp port " + bindAddress + ":" + port + " ...");

            // Resolves a named address before binding. A host name that cannot be resolved makes
            // the code fall back to the wildcard address instead of failing.
            if (bindAddress != null && !bindAddress.equalsIgnoreCase("*")) {
                try {
                    InetAddress.getByName(bindAddress);
                } catch (UnknownHostException ex) {
                    bindAddress = null;
                }
            }

            // Only a real address uses the host-and-port constructor; both "*" and null use the
            // port-only constructor, which binds on every local address.
            InetSocketAddress socketAddress = bindAddress != null && !bindAddress.equalsIgnoreCase("*")
                    ? new InetSocketAddress(bindAddress, port)
                    : new InetSocketAddress(port);
            // The property must hold a decimal integer, or parseInt throws.
            int new_connections_per_sec = Integer.parseInt(Configuration.getProperty("new_connections_per_sec"));
            // For example, new_connections_per_sec = 20 gives 5 * 20 = 100.
            int backlog = BACKLOG_LENGTH_SECS * new_connections_per_sec;
            // ServerSocket uses its own default backlog when the value is zero or negative, so a
            // configured rate of 0 does not prevent the bind.
            ssc.socket().bind(socketAddress, backlog);

            Slf4jLoggerManager.getSystemLogger().debug("ConnectionManager has successfully bound to port " + ssc.socket().getLocalPort() + " and address " + ssc.socket().getInetAddress().getHostAddress());

            try {
                // The attachment pairs this manager with the channel. When the socket is ready to
                // accept, Connector.acceptChannel calls doAccept on this manager with ssc.
                m_selector.registerChannel(ssc, SelectionKey.OP_ACCEPT, new SelectionAttachment(this, ssc));
            } catch (RegisterChannelException rcx) {
                Slf4jLoggerManager.getSystemLogger().warn("ConnectionManager could not register channel, failing");
                return null;
            }

            return ssc;
        } catch (Throwable throwable) {
            // The throw keyword lets the compiler see that the method ends here. sneakyThrow
            // itself always throws the original throwable.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Allow the protocol handler to check if the connection has been open too
     * long etc
     */
    public void checkTimeout() {
    }

    /**
     * Rethrows the given throwable unchanged, without declaring checked
     * exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T checks nothing, so the original throwable is
        // rethrown unchanged and no checked exception needs declaring. The RuntimeException return
        // type exists only so callers can write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * A non-static inner class, so each Connection is tied to the manager instance that created
     * it.
     */
    public class Connection {

        public int read_count;
        public long time_created;
        public long last_response;
        public long last_read;
        public long last_echo;
        public Session session;
        public SessionToken token;
        public int is_mux;
        public boolean securable;
        public boolean secured;
        public boolean is_complete;

        public Connection() {
            read_count = 0;
            // last_response starts at the creation time, so the first interval measured from it
            // counts from when the connection opened.
            time_created = last_response = System.currentTimeMillis();
            last_read = 0;
            last_echo = -1;
            session = null;
            token = null;
            is_mux = -1;
            securable = false;
            secured = false;
            is_complete = false;
        }
    }
}
