/*
 * Accepts plain and secure TCP client sockets, tracks each one from accept until it sends a
 * switch_stream, then binds it to a previously issued session token and starts a video sender,
 * video receiver or data channel session on it. Accepted sockets pass through the rate limiter to
 * a connector thread, which wraps them in a TCPConnection, sends a crypto offer on the secure port
 * and registers them for reads. Unidentified connections live in m_connected_tcp in arrival order
 * and are evicted when the list is full or closed when too old. Identified ones move to
 * m_connections, keyed by token, until connectionCompleted hands the session on. initialise must
 * run before any accept, because it creates both collections.
 */
package com.fennoza.server.protocol.evp;

import lombok.SneakyThrows;
import com.fennoza.protocol.Channel;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.limit.RateLimiter;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.SwitchStream;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.connector.ConnectionManager;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.controller.StreamState;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.model.dao.SQLSupplier;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.tcp.EVTCPDataChannel;
import com.fennoza.server.protocol.evp.tcp.EVTCPVideoReceiver;
import com.fennoza.server.protocol.evp.tcp.EVTCPVideoSender;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.FeedbackMessage;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.ConnectionMetadata;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectionAttachment;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.xml.XMLProcessor;

/**
 * Listens on ServerSocketChannel and creates TCPChannels.
 */

public class EV_TCPConnectionManager extends EVPConnectionManager {    

    // Generic
    private final StreamStateManager m_stream_state_manager;
    /**
     * Gates accepted sockets: a task is queued here per accept, and a refused queue makes doAccept
     * close the socket at once.
     */
    private final RateLimiter m_connection_rate_limiter;
    private final Connector m_connector;
    /**
     * Read at initialise, on every plain-port accept and in each TCPConnection constructor, so a
     * change in enforcement takes effect for new connections without a restart.
     */
    final SQLSupplier<Boolean> m_fips_enforced_check;
    /**
     * Passed to every CryptoManager built for a secure-port connection.
     */
    final SQLSupplier<Set<String>> m_excluded_crypto;
    
    // TCP specific    
    protected ServerSocketChannel m_server_skt;
    /**
     * Connections accepted here get a CryptoManager and must finish securing before a
     * switch_stream is accepted.
     */
    protected ServerSocketChannel m_secure_server_skt;
    /**
     * Ordered oldest first, which is what the eviction in completeAccept and the age check in
     * checkTimeout rely on.
     */
    protected List<TCPConnection> m_connected_tcp; // TCP pre switch stream
    protected Map<SessionToken, TCPConnection> m_connections; // TCP post switch stream  
    /**
     * When the list already holds this many, index 0 is closed before the new one is added; with a
     * limit of 100 and 100 waiting, the oldest goes and the size stays 100.
     */
    protected int m_max_connected_tcp; // Max number of TCP connections before old ones are closed.      
    /**
     * These ports are also stamped into issued tokens and reported by getServerPort.
     */
    private int m_tcp_non_secure_port;
    private int m_tcp_secure_port;
    
    
    /**
     * Constructor.
     * @param connector Object on which CM should register for timeouts to check for stale connections.
     */
    public EV_TCPConnectionManager(StreamStateManager stream_state_manager, Supplier<LoginManager> login_manager,
			PrincipalManagementProvider principal_manager, AccessControlProvider accessControlProvider,
            SelectorInterface selector, FeedbackListener feedback_listener, ControllerInterface session_controller,
            LicenceManager licence, Connector connector, RateLimiter ratelimiter,
    		int tcp_non_secure_port, int tcp_secure_port, PolicyManager policy_manager,
    		PublicKeysDelegate pub_keys,
    		SQLSupplier<Boolean> fips_enforced_check,
    		SQLSupplier<Set<String>> excluded_crypto,
    		Metrics metrics) {

        // The base class owns the selector, allowed-token map, licence manager and loggers used
        // throughout.
        super(login_manager, principal_manager, accessControlProvider, selector, feedback_listener, session_controller, licence, policy_manager, pub_keys, metrics);

        m_fips_enforced_check = fips_enforced_check;
        m_excluded_crypto = excluded_crypto;
        // The collections stay null until initialise, so methods that touch them must not run
        // before it.
        m_server_skt = null;
        m_connected_tcp = null;
        m_connections = null;
        
        m_connection_rate_limiter = ratelimiter;
        
        m_connector = connector;
        // The connector calls checkTimeout on this manager once a minute to drop stale
        // unidentified connections.
        connector.registerForTimeoutCheck(this, TimeUnit.MINUTES.toMillis(1));
                
        // Get some stuff from properties file        
        m_max_connected_tcp = Integer.parseInt(Configuration.getProperty("max_unidentified_tcp_connections"));
        
        m_stream_state_manager = stream_state_manager;
        
        m_tcp_non_secure_port = tcp_non_secure_port;
        m_tcp_secure_port = tcp_secure_port;
    }


    // Create all listening sockets/channels. No session created Yet
    @Override
    public boolean initialise() {        

        // If the base fails, no sockets are bound.
        if (!super.initialise())
            return false;

        // Create local state.
        m_connected_tcp = Collections.synchronizedList(new LinkedList<TCPConnection>());  // TCP pre switch stream
        // Synchronized wrappers because completeAccept runs via the connector while reads, closes
        // and timeout checks reach the same collections from their own callbacks.
        m_connections = Collections.synchronizedMap(new HashMap<SessionToken, TCPConnection>()); // TCP post switch stream

        // Create and try to bind to our server sockets/channels

        String address = "*";
        try {
            // A plain socket is opened only when configuration allows it and FIPS is not enforced;
            // if the FIPS lookup throws, it is logged and the plain socket is skipped while
            // initialise carries on to the secure one.
            if (Boolean.parseBoolean(Configuration.getProperty("allow_non_secure_tcp")) && !m_fips_enforced_check.get())
            {
                // A null result means the bind failed, and any such failure aborts initialise.
                m_server_skt = createAndBind(m_tcp_non_secure_port, address);
    
                if (null == m_server_skt) {
                    Slf4jLoggerManager.getSystemLogger().warn("EVPConnectionManager could not create Non-Secure server socket.");
                    return false;
                }
            }
        } catch (SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception trying to read FIPS status.", e);
        }
        if(Boolean.parseBoolean(Configuration.getProperty("allow_secure_tcp")) && !m_licence_manager.getCounts().isSecureEnabled()) 
        {
            m_secure_server_skt = createAndBind(m_tcp_secure_port, address);

            // A failed secure bind aborts initialise even if the plain socket is already bound.
            if(null == m_secure_server_skt) {
                m_sys_log.warn("EVPConnectionManager could not create Secure server socket.");
                return false;
            }
        }
        
        // At least one listening socket is required; with both allow flags false this returns
        // false.
        if ((m_server_skt == null) && (m_secure_server_skt == null))
            return false;
                    
        if (null == m_connected_tcp)
            return false;
        
        return true;
    }


    @Override
    public void close() {
        // Base cleanup first, then listening sockets, so no new accepts arrive while tracked
        // connections are torn down.
        super.close();
        
        // TCP specific
        if (null != m_server_skt) {
            // Close server socket.
            try {
                m_server_skt.close();                
            } catch (java.io.IOException ioe) {            
                Slf4jLoggerManager.getSystemLogger().info("IOException when closing TCP Server socket", ioe);            
            }
            m_server_skt = null;
        }
        
        // TCP specific
        if (null != m_secure_server_skt) {
        // Close server socket.
            try {
                m_secure_server_skt.close();
    
            } catch (java.io.IOException ioe) {
                Slf4jLoggerManager.getSystemLogger().info("IOException when closing secure TCP Server socket", ioe);
            }            
            m_secure_server_skt = null;
        }
        
        // Close and remove ALL TCP sockets
        if (null != m_connected_tcp) {

            // Unidentified connections are closed at channel level only; their selector entries
            // and tokens are not touched here.
            for (TCPConnection conn : m_connected_tcp) {
                conn.channel.close();
            }
            m_connected_tcp.clear();
        }

        // close(conn) removes the token from m_connections, so each pass takes a fresh first key
        // instead of iterating a map that is shrinking underneath.
        while ((m_connections != null) && (m_connections.size() > 0)) {
            SessionToken token=m_connections.keySet().iterator().next();
            close(m_connections.get(token));
        }
    }
    
    @Override
    public SessionToken allowConnection(StreamID stream_id, Session.Type type, Protocol protocol, ControlID owner) {
        // The ID is allocated across the cluster and bundles the stream and the owning control
        // connection.
        SessionToken token = new SessionToken(new ConnectionID(m_stream_state_manager.allocateTokenInCluster(), stream_id, owner),type, protocol);
        // The port follows the owner's secure flag, so the client is told which listening socket
        // to connect to.
        if (owner.getSecure()) {
            token.setSecure(true);
            token.setPort(m_tcp_secure_port);
        } else {
            token.setPort(m_tcp_non_secure_port);
        }
        // Keyed by the token's ID number, which is the session id a later switch_stream must
        // present.
        m_allowed_tokens.put(Integer.valueOf(token.getIDNumber()),token);
        return token;
    }
    
    @Override
    public void allowConnection(SessionToken token) {
    	// Only validates the argument; nothing is registered.
    	if(token == null) {
    		throw new IllegalArgumentException("token was null");
    	}
    }

    @Override
    public void cancelConnection(SessionToken token) {
    	
    	// After the base cancellation, a connection already bound to this token is closed too.
    	super.cancelConnection(token);
    
        if (m_connections.containsKey(token)) {
        	TCPConnection conn = m_connections.get(token);
        	close(conn);
        }
        
    }
    
    @Override
    public void connectionCompleted(SessionToken token)
    	{					
        // The socket is dropped from both tracking structures and the selector before addSession,
        // so this manager stops reading from it once the session takes over.
        if (m_connections.containsKey(token)) {

            TCPConnection conn = m_connections.get(token);
            m_connected_tcp.remove(conn);
            m_connections.remove(token);
            m_selector.removeChannel(conn.channel.getSelectableChannel());            
            addSession(conn.session);            
        }
        // Runs whether or not a connection was found, so the token cannot be redeemed afterwards.
        m_allowed_tokens.remove(Integer.valueOf(token.getIDNumber()));        
        token.release();
    }
    
    @Override
    public void sendFeedback(ID id, FeedbackMessage message) {                
        // No feedback type is handled; every message is only logged.
        Slf4jLoggerManager.getSystemLogger().warn("Got an unknown feedback message from the Connector: " + message.getClass().getName());                        
    }
    
    @Override
    public String stateToString() { 
        return null;
    }    
    
    @Override
    public boolean doAccept(final Object obj) {
        
        // Objects other than a server socket are ignored and reported as handled.
        if (!(obj instanceof ServerSocketChannel))
            return true;

        final ServerSocketChannel serverSocketChannel = (ServerSocketChannel)obj;
        SocketChannel sc = null;
        try {
            // A non-blocking accept can return null; that is treated as an I/O failure.
            sc = serverSocketChannel.accept();

            if (null == sc)
                throw new IOException("Failed to accept Socket");

            sc.configureBlocking(false);

            // Register and enqueue connection attempt
            final SocketChannel finalSC = sc;
            // The limiter queues a task that, when run, schedules completeAccept on a connector
            // thread; if the queue refuses it, the socket is closed and false returned.
            if(!m_connection_rate_limiter.queue(() -> m_connector.runOnThread(() -> completeAccept(finalSC, obj)))) {
            	sc.close();
            	return false;
            }
            
        } catch (IOException ioe) {
            // doAccept declares no checked exception, so the IOException is rethrown unchecked;
            // the throw keyword satisfies the compiler's reachability check.
            throw sneakyThrow(ioe);
        }
        
        return true;
    }
    
    /**
     * Runs on a connector thread; sets up the connection, sends the secure offer and registers it
     * for reads, closing the socket on any failure.
     */
    private void completeAccept(SocketChannel sc, Object obj) {
        TCPConnection newcon;
        try {

            // Identity comparison with the secure listener selects the secure path; passing this
            // as the crypto callback gives the connection a CryptoManager.
            if(obj == m_secure_server_skt) {
                newcon = new TCPConnection(this, new TCPChannel(sc), this);
                newcon.is_mux = 0;
                newcon.secured = false;
                newcon.securable = true;
            } else {
            	// FIPS is checked again per accept, so a plain connection accepted after
            	// enforcement is switched on is closed here.
            	if(m_fips_enforced_check.get()) {
            		sc.close();
            		return;
            	}
            	
                newcon = new TCPConnection(this, new TCPChannel(sc), null);
                newcon.secured = false;
                newcon.securable = false;
            }

            // Cast holds for TCP sockets, whose remote address is an InetSocketAddress.
            SocketAddress remoteAddr = sc.socket().getRemoteSocketAddress();
            String clientIP = ((InetSocketAddress)remoteAddr).getHostString();
            if (newcon.securable) {
                m_sys_log.info("New Secure TCP connection received from {}", remoteAddr);
                AuditLog.log(AuditLog.AuditLogType.NEW_CONNECTION, new ConnectionMetadata(clientIP, m_tcp_secure_port, "TCP"));
                // The offer comes from the connection's CryptoManager and is sent with empty to
                // and from fields before the client says anything.
                final Message message =  new Message(newcon.channel.getCryptoManager().getOfferMessage());
                message.setTo("");
                message.setFrom("");
                newcon.channel.sendBytes(message.createMessage().getBytes());
                
                // Busy-wait until the offer has been written out.
                while(! newcon.channel.doWrite(newcon.channel)){};
            } else {
                m_sys_log.info("New TCP connection received {}", remoteAddr);
                AuditLog.log(AuditLog.AuditLogType.NEW_CONNECTION, new ConnectionMetadata(clientIP, m_tcp_non_secure_port, "TCP"));
            }

            // Count socket.
            if (m_connected_tcp.size() >= m_max_connected_tcp) {
                // Kill oldest.
                m_sys_log.info("EVPConnectionManager, too many unidentified TCP connections, closing oldest");
                // Eviction happens before registration, so the new connection never counts against
                // itself.
                close(m_connected_tcp.remove(0));
            }

            // The attachment pairs this manager with the connection, which is how doRead later
            // receives the TCPConnection; the connection is counted only after registration
            // succeeds.
            try {
                // Register the channel with the selection daemon now.
                m_selector.registerChannel(sc, SelectionKey.OP_READ, new SelectionAttachment(this, newcon));
                // Count socket.
                m_connected_tcp.add(newcon);

            } catch (RegisterChannelException rce) {
                // The connection is not in m_connected_tcp yet, so closing the socket is enough.
                m_sys_log.info("EVPConnectionManager, failed while trying to register new channel with Selector");
                // Give up on it
                sc.close();
            }
        } catch (IOException | SQLException ioe) {
            // Covers socket errors and a failed FIPS or crypto lookup in the TCPConnection
            // constructor; an error while closing is ignored.
            m_sys_log.info("EVPConnectionManager ", ioe);
            try {
                sc.close();
            } catch (IOException ioe2) {
            }
        }
    }

    @Override
    public boolean doConnect(Object obj) {
        // Outbound connects are not used by this manager.
        return false;
    }

    @Override
    public boolean doRead(Object obj) {
        
        // Read or parse errors close the connection but still report the event as handled.
        if (obj instanceof TCPConnection) {
        	TCPConnection conn = (TCPConnection)obj;
            Slf4jLoggerManager.getSystemLogger().debug("ConnectionManager reading from TCP socket");            
            
            try {
                return doTCPRead(conn);
            } catch (IOException ioe) {
                Slf4jLoggerManager.getSystemLogger().warn(ioe.toString());
                close((TCPConnection)obj);
                return true;
            } catch (ParseException pe) {
                Slf4jLoggerManager.getSystemLogger().warn(pe.toString());
                close((TCPConnection)obj);
                return true;
            }            
        }

        return true;
    }
    
    private boolean doTCPRead(TCPConnection connection) throws IOException, ParseException {             
        // A negative mode is normalised to 0; mode 1 leaves the data untouched here, mode 0 parses
        // XML messages using the connection's own parser.
        if (connection.is_mux < 0)
            connection.is_mux = 0;

        if (connection.is_mux == 1) {
            // Don't do anything
        } else if (connection.is_mux == 0) {
            // Read XML messages from the channel
            readXML(connection.channel, connection.parser, connection);              
        }

        return true;
    }

    @Override
    public boolean doWrite(Object obj) {
        // Writes are driven by the channel itself, not this manager.
        return false;
    }

    @Override
    public SelectableChannel getSelectableChannel() {
        // Only the plain listening socket is returned here.
        return m_server_skt;
    }
    
    // cleanup after connection failed for some reason
    @Override
    protected void close(ConnectionManager.Connection conn) {
        
        // TCP specific
        if (null == conn) {
            // Null and non-TCP connections are ignored.
            return;
        }
        
        if (!(conn instanceof TCPConnection))
            return;
        
        TCPConnection tcp_conn = (TCPConnection)conn;
        SocketAddress remoteAddr = (tcp_conn != null && tcp_conn.channel != null) ? tcp_conn.channel.getRemoteAddress() : null;
        Slf4jLoggerManager.getSystemLogger().info("ConnectionManager Closing TCP socket " + remoteAddr);                        
        // Works for both stages: the connection leaves the unidentified list, and if it holds a
        // token, its connection ID, allowed entry, map entry and token are all released.
        m_connected_tcp.remove(tcp_conn);
        
        if (tcp_conn.token != null) {
            if (tcp_conn.token.getConnectionID() != null)
                tcp_conn.token.getConnectionID().release();
            m_allowed_tokens.remove(Integer.valueOf(tcp_conn.token.getIDNumber()));
            m_connections.remove(tcp_conn.token);
            tcp_conn.token.release();
        }
        
        // The session, if any, is closed before the socket is deregistered and closed.
        if (tcp_conn.session != null)
            tcp_conn.session.closeSession();
        
        if (tcp_conn.channel != null) {
            m_selector.removeChannel(tcp_conn.channel.getSelectableChannel());
            tcp_conn.channel.close();
        }
        
    }
    
    @Override
    @SneakyThrows
    protected void processSwitchStream(Message message, Channel channel, ConnectionManager.Connection conn) throws IOException {
        // Stays null on success; any text becomes the error in the response and triggers a close.
        String error = null;
        
        if (!(channel instanceof TCPChannel))
            return;
        
        TCPChannel tcpchannel = (TCPChannel)channel;
        SwitchStream switchstream = (SwitchStream)message.getCommand();
        Integer sessionid = switchstream.getSessionID();
        
        // Do I have a valid SessionID?
        if(conn.securable && !(conn.securable  && conn.secured)) {
            
            m_sys_log.warn("Got a switch stream on a channel that hasn't been secured, channel: \"" + conn.token + "\"");            
            error = "channel_not_secure";
           
        } else if(m_allowed_tokens.containsKey(sessionid)) {
            
            // Removing the token makes each session id single use; a second switch_stream with the
            // same id falls through to invalid_session.
            Session session;
            // Retrieve SessionToken
            SessionToken token = m_allowed_tokens.remove(sessionid);
            // Retrieve ID to get at StreamState
            StreamID stream_id = StreamLookup.instance().getStreamID(token.getName());
            // Assign Token to Connection
            conn.token = token;
            // The token records whether it arrived over the secure port.
            conn.token.setSecured(conn.securable);
            // Update old HashMaps
            m_connections.put(token, (TCPConnection)conn);
            // Leaving the unidentified list exempts the connection from eviction and timeout
            // checks.
            m_connected_tcp.remove(conn);
            
            switch (token.getType()) {
                
                case VIDEO_SENDER:
                    session = new EVTCPVideoSender(token.getConnectionID(), m_feedback_listener, tcpchannel);
                    m_sys_log.info("ConnectionManager, Created EVTCPVideoSender for stream: \"" + stream_id.getName()+ "\" to client: \"" + token.getOwner().getName() + "\"");
                    
                    break;
                    
                case VIDEO_RECVR:                    

                    // Stream parameters override configuration; null or 0 falls back, so a
                    // max_latency of 0 uses the configured max_latency.
                    Integer maxlatency       = (Integer)stream_id.getParam("max_latency");
                    Integer bandwidthmodifer = (Integer)stream_id.getParam("bandwidth_modifier");

                    if (maxlatency == null || maxlatency.intValue() == 0) {
                        maxlatency = Integer.parseInt(Configuration.getProperty("max_latency"));
                    }
                    if (bandwidthmodifer == null || bandwidthmodifer.intValue() == 0) {
                        bandwidthmodifer = Integer.parseInt(Configuration.getProperty("bandwidth_modifier"));
                    }

                    session = new EVTCPVideoReceiver(conn.token.getConnectionID(), m_feedback_listener, tcpchannel, maxlatency, bandwidthmodifer);

                    m_sys_log.info("ConnectionManager, Created EVTCPVideoReceiver for stream: \"" + stream_id.getName() + "\" to client: \"" + token.getOwner().getName() + "\"");
                    
                    break;
                case DATA_CHANNEL:
                    
                    session = new EVTCPDataChannel(token.getConnectionID(), tcpchannel);

                    m_sys_log.info("ConnectionManager, Created EVTCPDataChannel for stream: \"" + stream_id.getName() + "\" to client: \"" + token.getOwner().getName() + "\"");
                    
                    break;
                default:
                    // @SneakyThrows lets this checked exception escape although only IOException
                    // is declared; the token is already in m_connections by then.
                    throw new ParseException("Unknown Session Type: " + token.getType());
            }

            // Set CryptoManager for StreamState
            StreamState stream_state = m_stream_state_manager.getStreamState(stream_id, stream_id.getOwner());
            // The stream state takes the channel's CryptoManager, which is the one set in the
            // TCPConnection constructor for secure connections.
            stream_state.setCryptoManager(channel.getCryptoManager());
            
            // Actually kick off session
            session.setState(Session.OK_STATE);            
            // The session becomes visible to connectionCompleted through conn.session.
            conn.session = session;    
        } else { 
            
            // Else Fail
            m_sys_log.warn("Invalid SessionID supplied in switch_stream, id: \"" + sessionid + "\"");            
            error = "invalid_session";
        }
       
        
        // A response is sent whether or not there was an error, and this thread spins until it is
        // fully written.
        Response response = new Response(message, error);
        channel.sendBytes(response.createResponse().getBytes());
        // Busy-wait until the response has been written out.
        while(! channel.doWrite(channel)){};
        if(error==null) {
        	// On success read interest is cleared, so this manager reads nothing more before
        	// connectionCompleted removes the channel.
        	m_selector.setInterestOps(channel.getSelectableChannel(), 0);
        }
        
        if(error!=null)
        	close(conn);
    }
    
    @Override
    protected int getServerPort(Channel channel){
    	// Chooses by the channel's own secure flag, not by which listener accepted it.
    	if(channel.isSecure())
    		return m_tcp_secure_port;
    	return m_tcp_non_secure_port;
    }
    
    @Override
    protected String getProtocol(){
    	// Protocol label used by the shared connection logic.
    	return "TCP";
    }
    
    @Override
    public void tidyUpConnection(ConnectionManager.Connection conn) {
        
        if (conn instanceof TCPConnection) {
            TCPConnection tcpConnection = (TCPConnection)conn;
            
            // Deregisters and forgets the connection but neither closes the channel nor releases
            // any token.
            if(tcpConnection.channel!=null && tcpConnection.channel.getSelectableChannel()!=null)
                m_selector.removeChannel(tcpConnection.channel.getSelectableChannel());
     
            m_connected_tcp.remove(tcpConnection);
        }
        
    }

	@Override
	public void checkTimeout() {
		Slf4jLoggerManager.getSystemLogger().info("TCP connection manager time out check.");
		// Timed-out connections are gathered first and closed afterwards, because close removes
		// them from m_connected_tcp.
		List<TCPConnection> timed_out = new LinkedList<>();
    	long now = System.currentTimeMillis();
    	// Read on every check; with 30000 and a connection created 45000 ms ago, 45000 > 30000 so
    	// it is closed.
    	long time_out_millis = Long.parseLong(Configuration.getProperty("control_active_timeout"));
		m_connected_tcp.forEach(conn -> {
			if(now - conn.time_created > time_out_millis) {
				Slf4jLoggerManager.getSystemLogger().warn("TCP connection timed out: {}", conn.channel.getRemoteAddress());
				timed_out.add(conn);
			}
		});
		
		timed_out.forEach(this::close);
		
	}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

/**
 * Per-socket state for this manager, holding the channel, its own XML parser and, for secure-port
 * sockets, its crypto state.
 */
public static class TCPConnection extends ConnectionManager.Connection {
	
    final EV_TCPConnectionManager connectionManager;

	// Socket connection.
    public TCPChannel channel;
    /**
     * One parser per connection, so each socket's XML is parsed separately from the others.
     */
    public XMLProcessor parser;
    // Crypto stuff for TCP
    public CryptoManager crypto_manager;
    
    /**
     * A non-null callback marks a secure-port connection; an SQLException from the FIPS or
     * excluded-crypto lookup propagates to completeAccept, which closes the socket.
     */
    public TCPConnection(EV_TCPConnectionManager con_mng, TCPChannel tcpchan, CryptoModuleCallback crypto_callback) throws SQLException
    {
        // Connection is an inner class of ConnectionManager, so each instance is bound to the
        // manager that created it.
        con_mng.super();
        connectionManager = con_mng;
        channel = tcpchan;
        
        parser = new XMLProcessor();
        if (null != crypto_callback) {
            // FIPS mode, licence secure flag and excluded algorithms are read fresh for every
            // connection.
            crypto_manager = new CryptoManager(crypto_callback, con_mng.m_fips_enforced_check.get(), con_mng.m_licence_manager.getCounts().isSecureEnabled(), con_mng.m_excluded_crypto.get());        
            channel.setCryptoManager(crypto_manager);
        }
    }
    
    @Override
    public String toString() {
        long now = System.currentTimeMillis();
        // Ages are in milliseconds since creation and since the last response.
        return "(TCPConnection: " +channel.getRemoteAddress() + " created - " + (now-time_created)+" idle - "+(now-last_response) + " session is "+(session!=null?"not null":"null")+")";
    }
}
}
