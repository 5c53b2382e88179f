/*
 * Runs one shared UDP socket for EVP sessions: it issues session tokens in advance, matches
 * incoming registration packets to them by session ID, and then routes later datagrams by sender
 * address to video-sender, RUDP data-channel or control handling. Reads arrive through the
 * selector's doRead callback. Outgoing datagrams go through a WriteThread queue that waits for
 * room when the socket buffer is full. Two maps hold the shared state: m_allowed_tokens, keyed by
 * token ID number, and m_connections, keyed by remote address. initialise must run before anything
 * is sent, since it creates the socket and the write thread, and close takes down the thread, the
 * socket, the tokens and the connections in that order.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.Channel;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.limit.RateLimiter;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.udp.packets.RegistrationPacket;
import com.fennoza.protocol.udp.packets.UDPPacketParser;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.connector.ConnectionManager;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.controller.StreamState;
import com.fennoza.server.controller.StreamStateManager;
import com.fennoza.server.data.model.dao.SQLSupplier;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.model.beans.FailedConnectionMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.udp.EVRUDPDataChannel;
import com.fennoza.server.protocol.evp.udp.EVUDPVideoSender;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import com.fennoza.protocol.xml.XMLProcessor;
import java.nio.channels.Selector;
import java.util.concurrent.LinkedBlockingDeque;
import lombok.SneakyThrows;

public class EV_UDPConnectionManager extends EVPConnectionManager implements SocketController {

	/**
	 * Static byte totals shared by all instances: the write thread adds bytes sent to DATA_WRITTEN
	 * and doUDPRead adds bytes received to DATA_READ.
	 */
	public static long DATA_WRITTEN = 0;
	public static long DATA_READ = 0;

	/**
	 * Supplies cluster-wide token numbers for new ConnectionIDs, and the StreamState that receives
	 * a CryptoManager for secure connections.
	 */
	private final StreamStateManager m_stream_state_manager;

	/**
	 * The single datagram socket used by every UDP connection; it is null until initialise binds
	 * it and again after close.
	 */
	protected DatagramChannel m_udp_skt;

    protected int m_udp_port;

    /**
     * The parser is reset before each datagram from an unknown sender, so state from one parse
     * never carries into the next.
     */
    protected UDPPacketParser m_parser;  // Reusable Packet Parser

    protected WriteThread m_write_thread = null;

    /**
     * Live connections keyed by the exact source address and port of their datagrams. The
     * synchronized wrapper makes single get, put and remove calls atomic, but iteration must hold
     * the map's own lock, as close, doActivityCheck, printState and repairSession do.
     */
    protected Map<SocketAddress,ConnectionManager.Connection> m_connections;

    /**
     * m_read_count is incremented for each non-empty datagram received, and m_write_count for each
     * datagram the write thread sends.
     */
    protected int m_read_count = 0;
    protected int m_write_count = 0;
    protected long m_last_stat_time = System.currentTimeMillis();

    /**
     * Starts at 0, so the first doRead always runs an idle sweep.
     */
    private long m_last_activity_check = 0;

    private AtomicLong bytes = new AtomicLong();
    
    private long timeCounter = 1;
    private long time = 0;

    private final Connector m_connector;
    /**
     * Limits CONTROL setup work: processing for a control connection without a session is queued
     * through it, and the connection is closed when the limiter refuses.
     */
    private final RateLimiter m_new_connection_limiter;

	/**
	 * Both suppliers are read each time a CryptoManager is built, so each secure session sees the
	 * current FIPS flag and exclusions; a read can throw SQLException.
	 */
	private final SQLSupplier<Boolean> m_fips_enforced;
	private final SQLSupplier<Set<String>> m_excluded_crypto;

	/**
	 * Only stores collaborators and builds the map and parser; no socket exists until initialise
	 * runs.
	 */
	public EV_UDPConnectionManager(
			StreamStateManager stateManager,
			Supplier<LoginManager> loginManagerSupplier, PrincipalManagementProvider prinManager,
			AccessControlProvider acProvider,
			SelectorInterface selector,
			FeedbackListener feedListener,
            ControllerInterface controllerInterface,
            LicenceManager license_manager,
            Connector connector,
            RateLimiter newConnectionLimiter,
            int udp_port,
            PolicyManager policyManager,
            PublicKeysDelegate publicKeysDelegate,
			SQLSupplier<Boolean> fipsEnforced,
			SQLSupplier<Set<String>> excludedCrypto,
			Metrics metrics) {
		super(loginManagerSupplier, prinManager, acProvider, selector, feedListener, controllerInterface, license_manager, policyManager, publicKeysDelegate, metrics);

		m_stream_state_manager = stateManager;
        m_connector = connector;
        m_new_connection_limiter = newConnectionLimiter;
        m_fips_enforced = fipsEnforced;
        m_excluded_crypto = excludedCrypto;

        m_connections = Collections.synchronizedMap( new HashMap<SocketAddress,ConnectionManager.Connection>() );

        m_parser = new UDPPacketParser();

        m_udp_port = udp_port;
	}

	@Override
	public boolean initialise() {
	    // Superclass setup runs first, and if it fails no socket is bound.
	    if( !super.initialise() ) {
	        return false;
	    }

	    // "*" binds all local interfaces on m_udp_port; null means open, bind or selector
	    // registration failed.
	    m_udp_skt = createBindAndRegisterUDP(m_udp_port, "*");
	    if( m_udp_skt == null ) {
	        m_sys_log.error("EVPConnectionManager could not create UDP server socket.");
	        return false;
	    }

	    // Start a Write Thread for this Server Socket
	    m_write_thread = new WriteThread( this, m_udp_skt );
	    // Opens the writer's own selector and starts its sending thread.
	    m_write_thread.init();
	    
	    return true;
	}

	/**
	 * Opens a non-blocking datagram socket and binds it either to a named local address or, for
	 * null or "*", to every interface. A host name that does not resolve falls back to the
	 * wildcard because bound_address is set to null. For example, ("*", 5000) binds new
	 * InetSocketAddress(5000). The socket is then registered with the shared selector for reads.
	 */
	private DatagramChannel createBindAndRegisterUDP(int port, String bound_address) {
	    DatagramChannel dc;

	    if( bound_address!=null && !bound_address.equalsIgnoreCase("*") ) {
	        try {
	            // The lookup result is not kept; resolution only decides whether the name is
	            // usable.
	            InetAddress addr = InetAddress.getByName(bound_address);
            } catch( UnknownHostException uhe ) {
	            bound_address = null;
            }
        }

	    try {
	        dc = DatagramChannel.open();
	        dc.configureBlocking(false);
	        // Both kernel buffers are requested at 65536 bytes; the operating system treats these
	        // sizes as hints.
	        dc.socket().setReceiveBufferSize(65536);
	        dc.socket().setSendBufferSize(65536);
	        InetSocketAddress isa;
	        if( bound_address!=null && !bound_address.equalsIgnoreCase("*") ) {
	            isa = new InetSocketAddress(bound_address, port);
            } else {
	            isa = new InetSocketAddress(port);
            }
	        dc.socket().bind(isa);
        } catch( IOException e ) {
            // Any IOException in open, configure or bind returns null without logging; initialise
            // logs the failure.
            return null;
        }
        m_sys_log.debug("ConnectionManager has successfully bound to udp port " + dc.socket().getLocalPort() + " and address " + dc.socket().getLocalAddress());

	    try {
            // The attachment names this manager and the channel, so selector dispatch reaches
            // doRead, which only handles the channel equal to m_udp_skt.
            m_selector.registerChannel(dc, SelectionKey.OP_READ, new SelectionAttachment( this, dc ) );
        } catch( RegisterChannelException se ) {
	        m_sys_log.error("EVPConnectionManager could not register datagram channel, failing", se);
	        return null;
        }

	    return dc;
    }
 
	@Override
	public SessionToken allowConnection(StreamID stream_id, Session.Type session_type, Protocol protocol, ControlID owner) {

		// A secure owner on a server with encryption disabled is rejected before any token number
		// is allocated.
		if (owner.getSecure() && m_licence_manager.getCounts().isEncryptionDisabled()){
			throw new IllegalArgumentException("encryption is disabled on this server");
		}

        if( session_type==Session.Type.VIDEO_SENDER) {

            // The SessionToken must be constructed with the ID Number that is to be registered
	        ConnectionID connection_id = new ConnectionID(m_stream_state_manager.allocateTokenInCluster(), stream_id, owner);
	        UDPSessionToken token = new UDPSessionToken( connection_id, session_type, protocol, m_udp_port );
	        if (owner.getSecure()){
	        	token.setSecure(true);
			}
            m_allowed_tokens.put( new Integer(token.getIDNumber()), token );
            return token;

        } else if( session_type==Session.Type.VIDEO_RECVR ) {

	        ConnectionID connection_id = new ConnectionID(m_stream_state_manager.allocateTokenInCluster(), stream_id, owner);
	        UDPSessionToken token = new UDPSessionToken( connection_id, session_type, Protocol.EV_UDP, m_udp_port );
	        if (owner.getSecure()){
				token.setSecure(true);
			}
            m_allowed_tokens.put( new Integer(token.getIDNumber()), token );
            return token;

        } else if( session_type==Session.Type.DATA_CHANNEL ) {

	        ConnectionID connection_id = new ConnectionID(m_stream_state_manager.allocateTokenInCluster(), stream_id, owner);
	        UDPSessionToken token = new UDPSessionToken( connection_id, session_type, Protocol.EV_RUDP, m_udp_port );
	        if (owner.getSecure()){
				token.setSecured(true);
			}
            m_allowed_tokens.put( new Integer(token.getIDNumber()), token );
            return token;
        } else if (session_type == Session.Type.CONTROL) {
			// A CONTROL token has no ConnectionID, so the later release calls guarded by
			// getConnectionID() != null skip it. Its owner is released here at once, unlike the
			// other branches, which pass the owner into a new ConnectionID.
			UDPSessionToken token = new UDPSessionToken(null, session_type, Protocol.EV_RUDP, m_udp_port);
			if (owner.getSecure()){
				token.setSecured(true);
			}
			m_allowed_tokens.put( new Integer(token.getIDNumber()), token );
			owner.release();
			return token;
		}

        return null;
    }

	@Override
	public void allowConnection(SessionToken tk) {
	}

	/**
     * Removes the token associated withthe connection
     */
    @Override
	public void cancelConnection(SessionToken token) {
        // The superclass step runs first, then the token is dropped, so a later registration
        // carrying its ID finds nothing.
        super.cancelConnection(token);
        m_allowed_tokens.remove( new Integer(token.getIDNumber()) );

	    Slf4jLoggerManager.getSystemLogger().info("Cancelling connection from " + token.getRemoteAddress());

        // If the connection is now "live" then we have been keeping it in m_connections map
        // so remove it. The connection MAY not be live yet at this point, in which case, the session
        // will be terminated when it arrives anyway.
        m_connections.remove(token.getRemoteAddress());
    }


    @Override
	public void close() {
        super.close();

        // destroy wakes, interrupts and joins the sending thread, so it has stopped before the
        // socket below is closed.
        if( m_write_thread != null ) {
            m_write_thread.destroy();
            m_write_thread = null;
        }//if

        if( m_udp_skt != null ) {
            try {
                m_udp_skt.close();
            } catch( IOException e ) {
	            Slf4jLoggerManager.getSystemLogger().info("IOException when closing UDP socket", e);
            }
            m_udp_skt = null;
        }//if

        // Shutdown all Connections
        while( m_allowed_tokens.size() > 0 ) {
            Integer key = m_allowed_tokens.keySet().iterator().next();
            cancel( m_allowed_tokens.get(key) );
        }//while

        // The map is drained under its own lock; close(conn) also removes by the token's address,
        // which re-enters the same monitor.
        synchronized( m_connections ) {
	        while( m_connections.size() > 0 ) {
	            SocketAddress sa = m_connections.keySet().iterator().next();
	            close( m_connections.remove(sa) );
	        }
        }//sync
    }

    @Override
	protected int getServerPort(Channel ch) {
	    return m_udp_port;
	}
	
	@Override
    protected String getProtocol() {
	    return "UDP";
	}
	
	/**
	 * Drops the token, releases its ConnectionID and the token itself, then closes any live
	 * connection at the token's address. A null token does nothing, and a token that never
	 * registered has no connection, so close(null) returns at once.
	 */
	protected void cancel(SessionToken token) {
		if( token==null ) {
	        return;
        }//if

        ConnectionManager.Connection conn = null;
        if( token.getRemoteAddress()!=null ) {
	        conn = m_connections.get(token.getRemoteAddress());
        }//if
        m_allowed_tokens.remove( new Integer(token.getIDNumber()) );
        if( token.getConnectionID() != null ) {
	        token.getConnectionID().release();
        }
        token.release();

        close(conn);
    }

	@Override
	public void connectionCompleted(SessionToken tk) {

		if( tk==null ) {
			return;
		}

		try {
			if( m_allowed_tokens.containsKey( tk.getIDNumber() ) ) {
				// update the stream state
				m_sys_log.info("Connection completed: {}", tk.getConnectionID());

				if (tk.isSecure()) {
					StreamState state = m_stream_state_manager.getStreamState(tk.getConnectionID());
					state.setCryptoManager(new CryptoManager(this, m_fips_enforced.get(), m_licence_manager.getCounts().isEncryptionDisabled(), m_excluded_crypto.get()));
				}

				// set the connection to "complete"
				ConnectionManager.Connection conn = m_connections.get( tk.getRemoteAddress() );
				if( conn != null ) {
					// is_complete exempts the connection from the 60-second setup limit in
					// doActivityCheck.
					conn.is_complete = true;
					addSession( conn.session );
				}
			} else {
				m_sys_log.warn("Got a connection completed for an unknown session: " + tk);
			}//if
		} catch (SQLException e) {
			m_sys_log.warn("Exception thrown while trying to complete connection: " + tk, e);
		}//catch

		m_allowed_tokens.remove( new Integer(tk.getIDNumber()) );
		tk.release();
	}

    @Override
    public boolean doRead(Object channel) {

        if( channel==null ) {
            // sneakyThrow lets the checked IOException leave a method that does not declare it;
            // the throw keyword only satisfies the compiler.
            throw sneakyThrow(new IOException("ConnectionManager.doRead - No attachment"));
        }//if

	    if(System.currentTimeMillis() - m_last_activity_check > 10 * 1000)
		    doActivityCheck();

        if( channel == m_udp_skt ) {
        	return doUDPRead( m_udp_skt );
        }//if
        return false;
    }

	/**
	 * Checks all the connections to see if they've finised connectiong, if not, we will close them.
	 */
	private void doActivityCheck() {

		long now = System.currentTimeMillis();
		m_last_activity_check = now;

		synchronized (m_connections) {

			Iterator<SocketAddress> it = m_connections.keySet().iterator();
			while(it.hasNext()) {
				SocketAddress sa = it.next();
				ConnectionManager.Connection conn = m_connections.get(sa);
				// check if finished connecting, if not, close
				if(!conn.is_complete && now - conn.last_read > 60 * 1000) {

					// Removing through the iterator keeps the iteration valid; close(conn) then
					// tries to remove the same address again and finds nothing.
					it.remove();
					close(conn);

				} else if(now - conn.last_read > 300 * 1000) {

					// check if timed out, if yes, close
					it.remove();
					close(conn);
				}
			}
		}
	}

	/**
	 * Receives one datagram into a pooled buffer. From a known sender it is handed on according to
	 * the connection's type; from an unknown sender it is parsed and any registration packets are
	 * processed. Every exception is logged and swallowed, and the result is always false.
	 */
	private boolean doUDPRead(DatagramChannel skt) {
    	String hostString = "UNKNOWN";
    	InetSocketAddress pendingClientAddress = null;
        try {
			// This is the socket's local address; its port is the one logged for unknown packets.
			pendingClientAddress = (InetSocketAddress) skt.getLocalAddress();
            ByteBuffer buff = BufferPool.instance().getFromPool();
            buff.clear();
            // A non-blocking receive returns null when no datagram is waiting; a datagram larger
            // than the buffer's remaining space is cut short.
            SocketAddress addr = skt.receive(buff);
            buff.flip();

            if( addr != null ) {
                hostString = ((InetSocketAddress) addr).getHostString();
            }

            // A missing or empty datagram returns the buffer and counts nothing.
            if( addr==null || buff.remaining()<=0 ) {
                m_sys_log.info("Nothing to read from UDP socket");
                BufferPool.instance().returnToPool(buff);
                return false;
            }//if
            
            m_read_count++;

            int amount = buff.remaining();

            DATA_READ += amount;

            long now = System.currentTimeMillis();

            // Lookup uses the exact source address and port, so a client whose address or port
            // changes shows up as an unknown sender and must register again.
            ConnectionManager.Connection conn = m_connections.get(addr);

            if( conn != null ) {

                // this is a running UDP Video Sender that has left connected, NOT as part of a session
                conn.last_read = now;

                switch(conn.token.getType()) {
                    case VIDEO_SENDER:
                    {
                        ((EVUDPVideoSender)conn.session).queueRead(buff);
                        break;
                    }
                    case DATA_CHANNEL:

                        // Until the RUDP handshake finishes there is no session; processBuff
                        // advances the channel and creates the EVRUDPDataChannel once it is set
                        // up.
                        if (conn.session != null) {
				            ((EVRUDPDataChannel) conn.session).queueRead(buff);
                        } else {
                            ((RUDPConnection) conn).processBuff(buff, addr);
                        }
                        break;

                    case CONTROL: {

	                    if(conn.session != null){
		                    ((EVPControlSession) conn.session).queueRead(buff);
		                    break;
	                    }

                        // Without a session, setup processing runs on a connector thread through
                        // the rate limiter instead of on the read path. Once processBuff has
                        // produced a session the connection is marked complete, and if the limiter
                        // refuses the work the connection is closed.
                        boolean queued = m_new_connection_limiter.queue(() -> m_connector.runOnThread(() -> {
                            try {
                                ((RUDPConnection) conn).processBuff(buff, addr);
                            } catch (ParseException e) {
	                            m_sys_log.info("exception while parsing udp connection", e);
                            }
                            if (conn.session != null) {
                                conn.is_complete = true;
                            }
                        }));

                        if (!queued) {
                            close(conn);
                        }
                    }
                    default:
                        break;
                }
            } else {

                // no established connection was found, e.g. REG packet
                m_parser.reset();
                try {
                m_parser.parse(buff);

                Packet pkt;
                while( m_parser.hasPackets() ) {
                    pkt = m_parser.getNextPacket();
                    if( pkt == null ) {
                    	continue;
                    }
                    if( pkt instanceof RegistrationPacket ) {
                        processRegistrationPkt((RegistrationPacket)pkt, addr);
                    } else {
	                    // A non-registration packet from an unknown sender is only audit-logged,
	                    // with the sender's host and the local port.
	                    AuditLog.log(AuditLog.AuditLogType.UNKNOWN_UDP_PACKET, new ConnectionMetadata(hostString, pendingClientAddress.getPort(), "UDP"));
                    }
                }//while
                } finally {
                    // The buffer goes back to the pool whether parsing succeeds or throws.
                    BufferPool.instance().returnToPool(buff);
                }
            }
        } catch (IOException ioe) {
        	m_sys_log.warn("Caught IOException while reading from UDP port: "+ioe.getMessage());
        } catch ( ParseException pe ) {
            m_sys_log.warn("Caught ParseException while parsing udp read: "+pe.getMessage());
	        // The null check covers the case where no address was obtained before the exception.
	        AuditLog.log(AuditLog.AuditLogType.UNKNOWN_UDP_PACKET, new ConnectionMetadata(hostString, pendingClientAddress == null ? 0 : pendingClientAddress.getPort(), "UDP"));
	    } catch (PacketParseException pe) {
        	m_sys_log.warn("Caught PacketParseException while parsing udp read: "+pe.getMessage());
        } catch (SQLException e) {
			m_sys_log.warn("Caught PacketParseException while parsing udp read.", e);
		}
        return false;
    }

    /**
     * Logs every address-to-session mapping, reading the map under its lock.
     */
    public void printState() {
    	StringBuffer sb = new StringBuffer();
    	synchronized( m_connections ) {
    	    for( SocketAddress addr : m_connections.keySet() ) {
    	            ConnectionManager.Connection c = m_connections.get(addr);
    	            sb.append("\t");
    	            sb.append(addr.toString());
    	            sb.append(" => ");
    	            sb.append(c.session);
    	            sb.append("\n");
    	    }
    	}
    	m_sys_log.info("Mappings = "+m_connections.size()+"\n"+sb);
    }

    @Override
    public boolean doWrite(Object channel) {
        return true;
    }

	/**
	 * Matches a registration packet to an allowed token by session ID, drops stale packets,
	 * replaces any connection already held at the sender's address, and builds the new connection
	 * and session for the token type before storing it under the address. Sequence example: a
	 * token starts at -1, a first packet with seq 0 is accepted and sets last to 0, a repeat seq 0
	 * is ignored, and seq 1 is accepted and replaces the connection.
	 */
	private void processRegistrationPkt(RegistrationPacket reg_pkt, SocketAddress addr) throws IOException, SQLException {

		UDPSessionToken tk = (UDPSessionToken) m_allowed_tokens.get( Integer.valueOf( reg_pkt.getSessionID() ) );
		if( tk != null ) {
            // If its an RUDP data channel then make sure that its seq num is 0 because its the first packet.
            if (tk.getType() == Session.Type.DATA_CHANNEL && (reg_pkt.getSequenceNum().value() != 0)) {
				m_sys_log.info("Ignoring first RUDP registration packet with non-zero sequence number. from = {}", addr);
                return;
            }

			if( tk.getLastRegPacketSequence() >= reg_pkt.getSequenceNum().value() ) {
				m_sys_log.debug("Ignoring old or registration packet from = {}, last = {}, pkt = {}", addr, tk.getLastRegPacketSequence(), reg_pkt.getSequenceNum().value());
				return;
			}

            // If there is already an entry under that address remove it.
            ConnectionManager.Connection connection = m_connections.remove(addr);
            if( connection != null ) {
	            connection.token = null;
            }

			// Recording the address lets cancel and close find the connection in the map through
			// the token.
			tk.setRemoteAddress( addr );
			tk.setLastRegPacketSequence( reg_pkt.getSequenceNum().value() );

			ConnectionManager.Connection c = new ConnectionManager.Connection();
			c.token = tk;  // setup the token
			c.last_read = System.currentTimeMillis();

			switch(c.token.getType()) {

				case VIDEO_SENDER:
				{
					// The session sends through this manager, and it runs in IP-radio mode when
					// the token's protocol is EV_IP_RADIO.
					EVUDPVideoSender vsession = new EVUDPVideoSender( tk.getConnectionID(), m_feedback_listener, addr, m_metrics);
					vsession.setSocketController(this);
					vsession.setIPRadioMode( c.token.getProtocol()==Protocol.EV_IP_RADIO );
					if(tk.getOwner().getSecure()){

						vsession.setCryptoManager(new CryptoManager(this, m_fips_enforced.get(), m_licence_manager.getCounts().isEncryptionDisabled(), m_excluded_crypto.get()));
					}
					c.session = vsession;


					// The registration packet is echoed straight back to the client on the socket,
					// bypassing the write-thread queue.
					ByteBuffer buff = BufferPool.instance().getFromPool();
					reg_pkt.getPacketBytes(buff);
					m_udp_skt.send(buff, addr);

					break;
				}
				case DATA_CHANNEL:
				{
					// The channel uses the packet's session ID, and feeding the registration
					// packet's bytes through processBuff starts the RUDP handshake; the
					// RUDPConnection replaces c.
					RUDPChannel chan = new RUDPChannel(null, reg_pkt.getSessionID(), -1);
					if(tk.getOwner().getSecure()){

						chan.setCryptoManager(new CryptoManager(this, m_fips_enforced.get(), m_licence_manager.getCounts().isEncryptionDisabled(), m_excluded_crypto.get()));
					}

					RUDPConnection rc = new RUDPConnection(this);
					rc.token = tk;  // setup the token
					rc.last_read = System.currentTimeMillis();
					rc.channel = chan;
					c = rc;

					ByteBuffer buff = BufferPool.instance().getFromPool();
					reg_pkt.getPacketBytes(buff);
					((RUDPConnection) c).processBuff(buff, addr);

					break;
				}
				case CONTROL: {

					// The CONTROL connection is still stored below, with no session.
					Slf4jLoggerManager.getSystemLogger().error("Tried to creating RUDP Control Channel from " + addr);
					break;
				}
				default:
				{
					m_sys_log.warn("Unknown UDP Session Type: "+tk.getType());
				}
			}
			// For a session with an ID, its StreamState receives the session's CryptoManager, or a
			// new one when the token is secure and the session has none; otherwise it may be set
			// to null.
			if( c.session != null ) {

				if (c.session.getID() != null){

					StreamState streamState = m_stream_state_manager.getStreamState(tk.getConnectionID());

					CryptoManager state = c.session.getCryptoManager();

					if (tk.isSecure() && state == null){
						state = new CryptoManager(this, m_fips_enforced.get(), m_licence_manager.getCounts().isEncryptionDisabled(), m_excluded_crypto.get());
					}

					streamState.setCryptoManager(state);
				}

				c.session.setState(Session.OK_STATE);
			}

			Slf4jLoggerManager.getSystemLogger().info( "Adding connection from address {} for type {}", addr, Session.sessionToString(tk.getType()));

			AuditLog.log(AuditLog.AuditLogType.NEW_CONNECTION, new ConnectionMetadata(((InetSocketAddress) addr).getHostString(), m_udp_port, "UDP"));
			// The connection is stored only after its session is built, so later datagrams from
			// addr find a ready connection.
			m_connections.put(addr, c);
        } else {
            m_sys_log.warn("read UNEXPECTED reg pkt "+reg_pkt.getSessionID()+" from "+addr.toString());
            // An unknown session ID is audit-logged as a failed connection marked invalid_session.
            AuditLog.log(AuditLog.AuditLogType.FAILED_CONNECTION, new FailedConnectionMetaData(((InetSocketAddress) addr).getHostString(), m_udp_port, "UDP", "invalid_session"));
        }
    }

    @Override
	public void sendFeedback(  ID session_id, FeedbackMessage m ) {
    	Slf4jLoggerManager.getSystemLogger().warn("Got an unknown feedback message from the Connector: " + m.getClass().getName());
    }

    @Override
	protected void close(ConnectionManager.Connection conn) {
        if( conn==null ) {
            return;
        }
	    Slf4jLoggerManager.getSystemLogger().info("Closing UDP Connection " + conn);

        // Remove token from allowed tokens in case its a connection that
        // never opened.
        if( conn.token != null ) {
            m_allowed_tokens.remove(new Integer(conn.token.getIDNumber()));

	        Slf4jLoggerManager.getSystemLogger().info("and closing connection " + conn.token.getRemoteAddress());

            // Remove connection so new addr can later be added to map
            // without overwriting previous connection
            m_connections.remove( conn.token.getRemoteAddress() );

            conn.token.release();
            if( conn.token.getConnectionID() != null ) {
	            conn.token.getConnectionID().release();
            }
        }

        // Close session
        if( conn.session != null ) {
            // UDP Session get closed inside their respective read/write threads.
	        if(conn.session instanceof EVUDPVideoSender){
		        ((EVUDPVideoSender) conn.session).requestClose();
		        return;
	        } else if (conn.session instanceof EVRUDPDataChannel){
		        ((EVRUDPDataChannel) conn.session).requestClose();
		        return;
	        } else if (conn.session instanceof EVPControlSession){
		        ((EVPControlSession) conn.session).requestClose();
		        return;
	        }

            conn.session.closeSession();
        }
    }

	@Override
	public void sendPacket(ByteBuffer buffer, SocketAddress addr) {
		m_write_thread.sendPacket(buffer, addr);
	}

	@Override
	public void sendPriorityPacket(ByteBuffer buffer, SocketAddress addr) {
		m_write_thread.sendPriorityPacket(buffer, addr);
	}

	@Override
	public void closeSession(SocketAddress addre) {
		Slf4jLoggerManager.getSystemLogger().info("Closing UDP Session " + addre);
		m_connections.remove(addre);
	}

	@Override
	public void repairSession(SocketAddress addre, SocketAddress addr) {

		synchronized (m_connections) {

			ConnectionManager.Connection existingConn = m_connections.get(addr);
			ConnectionManager.Connection newConn = m_connections.get(addre);

			if (newConn == null || existingConn == null || existingConn.token.getType() != newConn.token.getType()) return;

			switch (newConn.token.getType()) {
				case CONTROL: {

					Slf4jLoggerManager.getSystemLogger().info("Repairing Old Control Session at " + addr);
					m_connections.remove(addr);
					break;
				}
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

/**
 * A connection that owns an RUDPChannel: it drives the handshake and, once the channel is set up,
 * gains a control or data-channel session.
 */
static class RUDPConnection extends ConnectionManager.Connection {
	public RUDPChannel channel = null;
final EV_UDPConnectionManager connectionManager;

	RUDPConnection(EV_UDPConnectionManager connectionManager) {
		// ConnectionManager.Connection is an inner class, so its constructor needs an enclosing
		// ConnectionManager instance, supplied through this qualified call.
		connectionManager.super();
		this.connectionManager = connectionManager;
	}

    /**
     * Lets the channel run its write step, then wraps each pending outgoing packet in a pooled
     * buffer and queues it on the write thread. An IOException from the write step is logged and
     * the draining still runs.
     */
    public void sendPackets(SocketAddress addr) {
        try {
            channel.doWrite(channel);
        } catch( IOException ioe ) {
            Slf4jLoggerManager.getSystemLogger().info( "IOException when writing to RUDP channel", ioe);
        }

        Packet pkt;
        while( (pkt = channel.getNextToSend()) != null ) {

            // Handling an RUDP (Data Channel) packet
            ByteBuffer buff = BufferPool.instance().getFromPool();
            pkt.getPacketBytes(buff); // convert
            connectionManager.sendPacket(buff, addr);
        }
    }

    @SneakyThrows
    public void processBuff(ByteBuffer buff, SocketAddress addr) {
		// Then process the packet, this may generate a response packet
		channel.processBuffer(buff, addr);
		BufferPool.instance().returnToPool(buff);

		boolean active = channel.isSetup();

		// if now active create the EVP session for processing
		// commands read from the socket
		if( active && session == null ) {

			if( token.getType()== Session.Type.CONTROL ) {

				XMLProcessor proc = new XMLProcessor();

				// session is non-null afterwards only if readXML assigned one to this connection.
				connectionManager.readXML(channel, proc, this);

				if( session != null ) {
					((com.fennoza.server.protocol.evp.EVPControlSession)session).setSocketController(connectionManager, addr);
					((com.fennoza.server.protocol.evp.EVPControlSession)session).getControlData().remote_address = addr.toString();
				}

			} else {
				EVRUDPDataChannel chan = new EVRUDPDataChannel(this.token.getConnectionID(), channel, addr);
				chan.setSocketController(connectionManager);
				session = chan;
				session.setState(Session.OK_STATE);
			}
		}

		// Handling an RUDP (control channel) packet
		sendPackets(addr);
	}
}

/**
 * One pending datagram: the buffer, its destination, and the time it was queued.
 */
public static class SendQueueEntry {
public ByteBuffer buff = null;
	    public SocketAddress remote_addr = null;
        public long time_added;
final EV_UDPConnectionManager connectionManager;

	public SendQueueEntry(EV_UDPConnectionManager connectionManager, ByteBuffer buff, SocketAddress addr) {
		this.connectionManager = connectionManager;
		this.buff = null;
		this.remote_addr = null;
		this.buff = buff;
		this.remote_addr = addr;
		time_added = System.currentTimeMillis();
	}
}

/**
 * Adds the sequence number of the last accepted registration packet; it starts at -1 so seq 0 is
 * the first value accepted.
 */
static class UDPSessionToken extends SessionToken {

	    private int m_last_reg_packet_sequence = -1;

		public int getLastRegPacketSequence() {
			return m_last_reg_packet_sequence;
		}

	public UDPSessionToken(ConnectionID conn_id, Session.Type session_type, Protocol protocol, int port) {
	    super(conn_id, session_type, protocol, port);
	}

	public void setLastRegPacketSequence(int lastSequence) {
    		m_last_reg_packet_sequence = lastSequence;
		}
}

/**
 * A single sender thread that drains a deque of entries. When the socket buffer is full, the entry
 * goes back to the head and the thread waits on its own selector for OP_WRITE, so the send order
 * is kept. destroy clears m_thread, and the run loop compares identities to stop.
 */
public static class WriteThread implements Runnable {
	private LinkedBlockingDeque<SendQueueEntry> m_send_queue = null;
	final EV_UDPConnectionManager connectionManager;

    	private Thread m_thread = null;
    	private DatagramChannel m_udp_skt;

	    private Selector m_selector = null;  // The Selector that manages writing to the UDP channel

        public WriteThread(EV_UDPConnectionManager mgr, DatagramChannel skt) {
	        super();

			connectionManager = mgr;

	        this.m_selector = null;

            m_thread = null;

            m_send_queue = new LinkedBlockingDeque<SendQueueEntry>();
            m_udp_skt = skt;
        }

        /**
         * Registers the socket with a private selector using no interest ops; a channel may be
         * registered with several selectors, so read registration elsewhere is unaffected. A new
         * thread is started only if none is alive.
         */
        public boolean init() {
            try {
                m_selector = Selector.open();

                // ---------- REGISTER UDP Socket with Selector ---------
                m_udp_skt.register( m_selector, 0 );

            } catch( IOException ioe ) {
               return false;
            }

            if( m_thread== null || !m_thread.isAlive() ) {
            	m_thread = new Thread( this, "EV_UDPConnectionManager.WriteThread" );
                m_thread.start();
            }

            return true;
        }

        /**
         * Clearing m_thread first makes the run loop's condition fail. wakeup releases a blocked
         * select, and interrupt ends a blocked take. After the join, the key is cancelled and the
         * selector closed.
         */
        public void destroy() {
            Thread t;

            if( m_thread == null ) {
                return;
            }
            t = m_thread;
            m_thread = null;

            m_selector.wakeup();
            try {
                t.interrupt();
                t.join();
            } catch( InterruptedException ie ) {
	        } catch( SecurityException se ) {}

            // -- UnREGISTER UDP Socket with Selector --
            SelectionKey key = m_udp_skt.keyFor( m_selector );
            if( key != null && key.isValid() ) {
                key.cancel();
            }

            try {
                m_selector.close();
            } catch( IOException ioe ) {}
        }

	    public void sendPacket(ByteBuffer buff, SocketAddress addr) {
        	m_send_queue.addLast(new SendQueueEntry(connectionManager, buff, addr));
	    }

	    public void sendPriorityPacket(ByteBuffer buff, SocketAddress addr) {
		    m_send_queue.addFirst( new SendQueueEntry(connectionManager, buff, addr));
	    }

	    private void sendPriorityPacket(SendQueueEntry entry) {
		    m_send_queue.addFirst(entry);
	    }

	    @Override
	    public void run() {
	    	Thread thread = Thread.currentThread();

            try {
                // The loop ends once destroy has replaced m_thread.
                while( thread == m_thread ) {
                    SendQueueEntry entry;

                    // take blocks until an entry is queued.
                    entry = m_send_queue.take();

                    // An empty buffer has nothing to send and is returned straight to the pool.
                    if( entry.buff.remaining() <= 0 ) {
                        BufferPool.instance().returnToPool( entry.buff );
                        continue;
                    }

                    int res = 0;

                    try {
                        // A non-blocking send returns 0 when the socket buffer has no room. An
                        // exception sets res to -1, so that entry is dropped.
                        res = m_udp_skt.send( entry.buff, entry.remote_addr );
                        EV_UDPConnectionManager.DATA_WRITTEN += res;
                    } catch( Exception ee ) {
                        connectionManager.m_sys_log.warn("EXCEPTION "+ee+" msg= "+ee.getMessage()+" buff "+entry.buff+" addr "+entry.remote_addr);
                        res = -1;
                    }
                    
                    // The entry goes back to the head, and select blocks until the socket is
                    // writable or the selector is woken. The interest is reset to 0 so the idle
                    // selector stops reporting readiness.
                    if( res == 0 ) {
                        // Need to register interest in write when not writing
                        sendPriorityPacket(entry); // re-queue

                        SelectionKey key = m_udp_skt.keyFor( m_selector );
                        if( key!=null && key.isValid() ) {
                            key.interestOps( SelectionKey.OP_WRITE );
                            m_selector.select();
                            key.interestOps( 0 );
                        }
                    } else if( res > 0 ) {
                        // The buffer is returned to the pool once the send is done or has failed.
                        connectionManager.m_write_count++;
                        BufferPool.instance().returnToPool( entry.buff );
                    } else {
	                    Slf4jLoggerManager.getSystemLogger().warn("UDP Send failed, res = " + res);
	                    BufferPool.instance().returnToPool( entry.buff );
                    }
                }//while
	        } catch( Exception e ) {
	        	connectionManager.m_sys_log.warn("Selector thread \""+this+"\" has picked up an exception: "+e+" and is stopping: \""+e.getMessage()+"\"",e);
	        } catch( Error e ) {
	        	connectionManager.m_sys_log.warn("Selector thread \""+this+"\" has picked up an ERROR: "+e+" and is stopping: \""+e.getMessage()+"\"",e);
	        }

	        connectionManager.m_sys_log.warn("Thread UDPConnectionManager.WriteThread has stopped.");
	    }
	}
}
