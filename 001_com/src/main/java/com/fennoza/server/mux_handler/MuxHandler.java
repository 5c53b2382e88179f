package com.fennoza.server.mux_handler;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.limit.RateLimiter;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.udp.packets.HelloPacket;
import com.fennoza.protocol.udpmux.BadVersionException;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.SenderId.Length;
import com.fennoza.protocol.udpmux.packets.UDPMuxLinkTestPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketFactory;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.connector.ConnectionManager;
import com.fennoza.server.connector.Connector;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.ServerFullException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.ResponseDelayRequestTracker;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.Session.Type;
import com.fennoza.server.session.SessionToken;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;
import com.fennoza.utils.events.EventTimerTask;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.ConnectionMetadata;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import com.fennoza.utils.events.EventTimerTaskListener;
import java.nio.channels.Selector;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;

public class  MuxHandler extends SelectorThread implements CryptoModuleCallback
{	
	private final RateLimiter m_connection_rate_limiter;
	private final Meter m_encoder_connection_meter;
	private PolicyManager m_policy_manager;

	private PrincipalManagementProvider m_pmp;
	
	private AccessControlProvider m_acp;
	
	private Supplier<LoginManager> m_login_manager;

	private ExecutorService m_new_connection_executor;

	private final ServerSettingDAO m_server_settings;

	private PublicKeysDelegate m_public_key_delegate;

    AtomicLong m_mux_data_written = new AtomicLong(0);
    AtomicLong m_mux_data_read = new AtomicLong(0);

	private DataCounter m_mux_data_counter = new DataCounter() {
    	@Override
    	public void dataSent(long length) {
    		m_mux_data_written.addAndGet(length);    			
    	}
    	
    	@Override
    	public void dataReceived(long length) {
    		m_mux_data_read.addAndGet(length);    			
    	}
    };

	public void setMetrics(Metrics metrics) {
		metrics.getMetric(Metrics.MUX_INCOMING_BANDWIDTH).setSampler(
				() -> m_mux_data_read.getAndSet(0) * 8
		);
		metrics.getMetric(Metrics.MUX_OUTGOING_BANDWIDTH).setSampler(
				() -> m_mux_data_written.getAndSet(0) * 8
		);
	}

	/**
	 * These suppliers share their counters with the bandwidth samplers above. Whichever reads
	 * first takes the accumulated bytes and resets them to zero, so the other sees only what
	 * arrives afterwards.
	 */
	public Supplier<Long> getMuxReadSupplier() {
		return () -> m_mux_data_read.getAndSet(0);
	}

	public Supplier<Long> getMuxWrittenSupplier() {
		return () -> m_mux_data_written.getAndSet(0);
	}

	/** Dead timeout, if a link hasn't sent a packet in this time, it is dead */
	public static final int MUX_DEAD_TIMEOUT = 45000;

	/** Dead timeout, if an IP radio link hasn't sent a packet in this time, it is dead */
	public static final int IP_RADIO_MUX_DEAD_TIMEOUT = 90000;

	/** Inactive timeout, if a link hasn't sent a packet in this time, it is marked as inactive */
	public static final int MUX_INACTIVE_TIMEOUT = 15000;

	// Define some simple recognizable packets, basically just for testing external access
	private static final byte[] hello_packet_array  
			= {(byte)0xFE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * This 8-byte pattern and the 7-byte hello pattern above are compared only against datagrams
	 * of exactly their own length.
	 */
	private static final byte[] control_msg_packet_array
    		= {(byte)0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] control_rsp_packet_array 
    		= {(byte)0xAA, 0x02, 0x02, 0x02, 0x00};
    /**
     * This is the reply sent when parsing throws BadVersionException.
     */
    private static final byte[] max_version_rsp_packet_array
        = {(byte)'K', 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	    	
    /** Reference to Thread that writes to the data channel on UDP */
	protected WriteThread m_write_thread;

	/** This is our UDP socket */
	protected DatagramChannel m_udp_sock;
	
	/** These are the UDP links waiting for a second ID transmission */
	private ConcurrentHashMap<Long, MuxLink> m_pending_links;
	/** These are the established UDP links */
	private ConcurrentHashMap<Long, MuxLink> m_active_links;
	
	/** This is to generate random link IDs */
	private Random m_rand;
	
	/** This is the parent controller */
	private Controller m_controller;
	private Connector m_connector;
	private LicenceManager m_licence_manager;
	
	protected ConnectionManager m_udp_conn_mgr;
	
	/** For running our timer tasks */
	protected ScheduledExecutorService m_scheduled_executor;

	/** Tasks executed off the main thread */
	protected ExecutorService m_deferred_executor;
	
	/** This is the event timer task that will create our timed events in the queue
	 * to check for the timeout of muxes.
	 */
	private EventTimerTask m_eventTimerTask;

	private ResponseDelayRequestTracker m_hello_response_tracker;

	private int m_control_port = 0;
	
	private ExecutorService firmwareExecutorService;
	
	private Metrics m_metrics;
	
	public int getServerPort() {
		return m_control_port;
	}

    public MuxHandler(Supplier<LoginManager> loginManager, PrincipalManagementProvider pmp,
					  AccessControlProvider acp, RateLimiter connectionRateLimiter, int control_port,
					  ExecutorService firmwareExecutorService, PolicyManager policy_manager,
                      ServerSettingDAO server_settings, PublicKeysDelegate public_key_delegate, Metrics metrics) 
    {
		super("MuxHandler");

    	m_login_manager = loginManager;
    	m_pmp  = pmp;
    	m_acp = acp;
		m_server_settings = server_settings;
		m_public_key_delegate = public_key_delegate;
		m_pending_links = new ConcurrentHashMap<Long, MuxLink>();
		m_active_links  = new ConcurrentHashMap<Long, MuxLink>();
		// Link IDs come from SecureRandom, so they cannot be predicted from earlier IDs.
		m_rand = new SecureRandom();
		m_write_thread	 = null;
		m_scheduled_executor = Executors.newSingleThreadScheduledExecutor();
		m_deferred_executor = Executors.newSingleThreadExecutor();

		m_hello_response_tracker = new ResponseDelayRequestTracker(
				TimerTaskManagerFactory.instance(), this);
    	
    	m_policy_manager = policy_manager;
    	// The 5-second state dump is scheduled only if debug logging is on at construction time.
    	// Turning debug on later does not start it.
    	if (Slf4jLoggerManager.getSystemLogger().isDebugEnabled()) {
    		m_scheduled_executor.scheduleAtFixedRate(
    			this::printState,
    			0, 5, TimeUnit.SECONDS
    		);
    	}
    	m_connection_rate_limiter = connectionRateLimiter;
		m_new_connection_executor = Executors.newSingleThreadExecutor();
		
		m_control_port = control_port;
		
		this.firmwareExecutorService = firmwareExecutorService;
		
		m_metrics = metrics; 
		
		m_encoder_connection_meter = metrics.getMetric(Metrics.ENCODER_CONNECTION_RATE);
    }
    
    /** Set the datagram socket  */
    protected void setSocket(DatagramChannel chan) 
    { 	 
		m_udp_sock = chan; 
	}
    
    /** Set a reference to the parent controller */
    public void setController(Controller controller) { m_controller = controller; }

	public Controller getController() {
		return m_controller;
	}

	/** Set a reference to the connector */
	public void setConnector(Connector connector) { m_connector = connector; }
	
	public void setUDPConnectionManager(ConnectionManager udpConnectionManager) {
		m_udp_conn_mgr = udpConnectionManager;
	}
	
	public void setLicenceManager(LicenceManager licence_manager) {
		m_licence_manager = licence_manager;
	}
	
	/**
	 * Order matters. The selector must exist before the socket is registered, and the socket must
	 * be open and bound before the write thread registers it with its own selector. The timer
	 * event is added only after the thread has started. Returns true on success; any failure is
	 * rethrown unchanged.
	 */
	public boolean initialise()
	{		
		try 
		{
			// Setup the selector and socket...
			super.initSelector();
			
			m_udp_sock = DatagramChannel.open();
			m_udp_sock.configureBlocking(false);
			// 64 KiB holds the largest possible UDP payload of 65,507 bytes.
			m_udp_sock.socket().setReceiveBufferSize(65536);
			m_udp_sock.socket().setSendBufferSize(65536);

			// This binds all local addresses on the control port; a port of 0 lets the system pick
			// one.
			InetSocketAddress sock_address = new InetSocketAddress(m_control_port);
			m_udp_sock.socket().bind(sock_address);
			
			// always want to add this to the selector - this is a server socket so only reads are important
			try {
				super.registerChannel(m_udp_sock, SelectionKey.OP_READ, m_udp_sock);
			} catch (RegisterChannelException e) {
				throw new IOException("Failed to register channel");
			}
			
		    m_write_thread = new WriteThread(this);
		    m_write_thread.init();
		    
			// Finally start our selector thread
			start();
			
			// then add the event...
			m_eventTimerTask = TimerTaskManagerFactory.instance().scheduleEvent(
				this, new MuxLinkActiveEvent(), 5000, 5000);
		}
		catch (Throwable e)
		{						
			// Propagate any failure unchanged, checked or not
			throw sneakyThrow(e);
		}
		
		return true;
	}
		
    
    /** This is called when data is detected on the mux socket.
     * Destructure the packet and handle the contents.
     */
    protected void readFromChannel(SelectionKey key)
    {    	
		if (m_udp_sock == null) return;       	
    	// The buffer comes from the shared pool. Once it is passed to the write thread, that
    	// thread owns it and returns it to the pool after sending; otherwise it is returned at the
    	// end of this method.
    	ByteBuffer buff = BufferPool.instance().getFromPool();
		String hostString = "Unknown";
		
		SocketAddress sock_addr = null;
		
		try
		{
		    // just read once here
		    buff.clear();
		    
	    	// On this non-blocking channel, receive returns null when no datagram is waiting, and
	    	// that ends the loop.
	    	sock_addr = m_udp_sock.receive(buff);	    	
	    	buff.flip();
	    	
	    	// start a loop to read all the packets...
	    	// This will pull out all the packets on the stream
	    	while (sock_addr != null && buff.remaining() > 0)
	    	{	    		
	    		
				hostString = ((InetSocketAddress) sock_addr).getHostString();
	    		
	    		// It may be a test message	    		
	    		if (buff.limit() == 8)
	    		{
	    			// See if it matches our test pattern
	    			int i;
	    			// An 8-byte datagram that matches the control test pattern byte for byte gets
	    			// the fixed control response. Any mismatch falls through to mux parsing.
	    			for (i=0; i<buff.limit(); i++) {
	    				if (buff.array()[i] != control_msg_packet_array[i]) {
	    					break;
	    				}
	    			}
	    			if (i == buff.limit()) 
	    			{
	    				// We have a matching message, rebuild a response, and send it...
	    				buff.clear();
	    				buff.put(control_rsp_packet_array);
	    				buff.flip();
	    				
						// Now send this to it...
			    		m_write_thread.send(buff, sock_addr);
			    		return;
	    			}
	    		} 
	    		else if (buff.limit() == 7)
	    		{
	    			// See if it matches our hello pattern
	    			int i;
	    			// A 7-byte datagram matching the hello pattern asks the UDP connection manager
	    			// for a control session. The reply carries that session's port and ID number.
	    			for (i=0; i<buff.limit(); i++) {
	    				if (buff.array()[i] != hello_packet_array[i]) {
	    					break;
	    				}
	    			}
	    			if (i == buff.limit()) 
	    			{	    				
	    				ControlID control_id = new ControlID();
	    				control_id.setRemoteAddress(sock_addr);
	    				
	    				// Try to allow the connection...
	    				SessionToken token = m_udp_conn_mgr.allowConnection(null, Type.CONTROL, Protocol.EV_RUDP, control_id);
	    				if (token != null) {
	    					HelloPacket hello_packet = new HelloPacket(token.getPort(), token.getIDNumber());
	    					hello_packet.getPacketBytes(buff);
	    					// Now send this to it...
				    		m_write_thread.send(buff, sock_addr);
				    		return;
	    				} else {
	    					Slf4jLoggerManager.getSystemLogger().warn("Failed to allow UDP connection");
	    					return;
	    				}
			    		
	    			}
	    		}
	    		UDPMuxPacket packet;
				// Datagrams not matched above are parsed as mux packets, and a null result is
				// dropped without any reply.
				if ((packet = UDPMuxPacketFactory.parse(buff.array(), 0, buff.limit())) != null) {

					/** This is a link test packet */
					if (packet instanceof UDPMuxLinkTestPacket) 
					{
						UDPMuxLinkTestPacket linktest_pkt = (UDPMuxLinkTestPacket) packet;
						if (linktest_pkt.getTestType() == 1) 
						{
							int reply_length = linktest_pkt.getReplyLength();
							// Reply lengths below zero or above the buffer capacity are logged and
							// not answered.
							if (reply_length < 0 || reply_length > buff.capacity()) {
								Slf4jLoggerManager.getSystemLogger().warn("Ignoring link test packet with reply length " +
										reply_length + " from " + sock_addr.toString());
							} else {
								/** Just echo back... */
								byte data_array[] = new byte[reply_length];
								UDPMuxLinkTestPacket reply = new 
										   UDPMuxLinkTestPacket(linktest_pkt.getSequenceNum(), linktest_pkt.getID(), 0, 
										   	  2, 0, data_array, 0, reply_length);
								reply.getPacketBytes(buff);
								m_write_thread.send(buff, sock_addr);				 
								return;
							}
						}
					} 
					// Handle long and short IDs accordingly
					else if (packet.isLongID()) 
					{
						// A long ID of 0 opens a new link. Any other long ID must be one handed
						// out by makeLinkPending that has not yet been made active or swept as
						// dead.
						if (packet.getID() == 0) {
						    // This is a link initialisation packet
						    processNewMuxLink(packet, sock_addr);
						} else {
						    // This is an ID expansion packet
						    processPendingMuxLink(packet, sock_addr);
						}					    
					} 
					else if (packet.isShortID()) 
					{
						processMuxLink(packet, sock_addr);
					} 
					else 
					{
						Slf4jLoggerManager.getSystemLogger().warn("Received unexpected mux packet ID length " +
								packet.getType() + " from " + sock_addr.toString());
					}
				}

	    		// Now get the next one
	    		buff.clear();
	    		// The next datagram is read into the same buffer. One selector wakeup therefore
	    		// drains every datagram waiting on the socket.
	    		sock_addr = m_udp_sock.receive(buff);	    	
	    		buff.flip();
	    	}
		}
		catch (Exception e)
		{
			// The write thread returns a queued buffer to the pool itself
			boolean queued = false;
			// A packet with an unsupported version gets the fixed maximum-version response. The
			// buffer now belongs to the write thread, so it must not be returned to the pool
			// below.
			if (e instanceof BadVersionException) {
				buff.clear();
				buff.put(max_version_rsp_packet_array);
				buff.flip();

				m_write_thread.send(buff, sock_addr);
				queued = true;
			}
						
			Slf4jLoggerManager.getSystemLogger().warn("Caught IOException reading from mux socket: {} {}", hostString, e.getMessage());

			AuditLog.log(AuditLogType.UNKNOWN_UDP_PACKET, new ConnectionMetadata(hostString, m_control_port, "MUX"));

			if (queued) {
				return;
			}
		}		

    	BufferPool.instance().returnToPool(buff);
    }
    
    private void printState() {
		StringBuffer buff = new StringBuffer();
    	buff.append("MuxHandler state:\n");		
		buff.append("    Pending Links:\n");
		ArrayList<Long> keys = new ArrayList<Long>(m_pending_links.keySet());		
        for (Long key : keys) {
            MuxLink link = m_pending_links.get(key);
            if (link != null) {
                buff.append("        "+key+"=> "+link.getLastAddr()+"\n");
            }
    	}	
		buff.append("    Active Links:\n");
		ArrayList<Long> active_keys = new ArrayList<Long>(m_active_links.keySet());		
        for (Long key : active_keys) {
            MuxLink link = m_active_links.get(key);
            if (link != null) {
                buff.append("        "+key+"=> "+link.getLastAddr()+"\n");
            }
    	}	
		Slf4jLoggerManager.getSystemLogger().info(buff.toString());
    }

	/**
		if the packet transmission contains a short ( 12bit ) link ID, then it may belong
		to an existing MuxLink, which will be the recipient of data packet.
	*/
    private void processMuxLink(UDPMuxPacket packet, SocketAddress sock_addr) 
    {
    	// check active links
    	if (m_active_links.containsKey(packet.getID())) {
    		// process packet
    		MuxLink muxlink = m_active_links.get(packet.getID());
    		// This is reached only for a registered short ID; packets for unknown short IDs are
    		// dropped.
    		muxlink.processPacket(packet, sock_addr);
    	}
    }
    
    /** If the packet contains a long ( 63bit ) ID, then it could indicate the beginning of 
     * a new stream, the next stage in the authentication method used to open a new stream.
     */
    private void processPendingMuxLink(UDPMuxPacket packet, SocketAddress sock_addr)
    {
    	// Long IDs that are not pending, such as ones already made active or removed as dead, are
    	// dropped without a reply.
    	if (m_pending_links.containsKey(packet.getID())) {
    		MuxLink muxlink = m_pending_links.get(packet.getID());
    		muxlink.processPacket(packet, sock_addr);
    	}
    }
    
    /** Called on expiration of mux active event */
    public void processMuxLinkActive(MuxLinkActiveEvent event) 
    {
        Iterator<Map.Entry<Long, MuxLink>> itr;
        Map.Entry<Long, MuxLink> entry;
        
        boolean removed_link = false;
        long current_time = System.currentTimeMillis();
        // Traverse pending links first
        synchronized(m_pending_links) {
            itr = m_pending_links.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                long timeout;
	            if (entry.getValue().getIPRadioMode()) {
	               timeout= IP_RADIO_MUX_DEAD_TIMEOUT;
	            } else {
	               timeout = MUX_DEAD_TIMEOUT;
	            }

                // A link is dead once strictly more than its timeout has passed since its last
                // read: 45,000 ms normally, 90,000 ms in IP radio mode. Both sweeps compare
                // against the same timestamp.
                if ((current_time - entry.getValue().getLastReadTime()) > timeout) {
            		// we have not read a packet on this mux in a while - remove it
            		Slf4jLoggerManager.getSystemLogger().warn("Removing dead pending link " + entry.getValue().toString());
            		// A pending link may have no control session yet; if it has one, the session
            		// is closed before the link is dropped.
            		if(entry.getValue().getControlSession() != null) {
            			entry.getValue().getControlSession().closeSession();
            		}
            		itr.remove();
            		removed_link = true;
                }
            }
        }
        
        // Now traverse active links
        synchronized(m_active_links) {
            itr = m_active_links.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                long timeout;
	            if (entry.getValue().getIPRadioMode()) {
	               timeout= IP_RADIO_MUX_DEAD_TIMEOUT;
	            } else {
	               timeout = MUX_DEAD_TIMEOUT;
	            }

                if ((current_time - entry.getValue().getLastReadTime()) > timeout) {
            		// we have not read a packet on this link in a while, purge it from the list of active links
            		// and close the stream
            		Slf4jLoggerManager.getSystemLogger().warn("Detected dead active link, " + entry.getKey() + "=> " + entry.getValue().getLastAddr());
            		entry.getValue().closeLink();
            		itr.remove();
            		removed_link = true;
                } 
            }
        }
        if(removed_link) {
        	// The state dump runs on the deferred executor so the sweep does not wait while it is
        	// built and logged.
        	m_deferred_executor.submit(this::printState);
        }
    }

	private void processNewMuxLink(UDPMuxPacket packet, SocketAddress sock_addr)
    {
    	// Each new link waits on the connection rate limiter and is then built on a single-thread
    	// executor. Links are therefore created one at a time, away from the selector thread, and
    	// the first packet is handled there later.
    	m_connection_rate_limiter.queue(() -> m_new_connection_executor.execute(() -> {
					    		
			Slf4jLoggerManager.getSystemLogger().info("MuxLink, new connection from {}", sock_addr);

				String auditAddress = ((InetSocketAddress) sock_addr).getHostString();
				AuditLog.log(AuditLogType.NEW_CONNECTION, new ConnectionMetadata(auditAddress, m_control_port, "UDP"));

				m_encoder_connection_meter.mark();
				try {
					CryptoManager cm = new CryptoManager(this, m_server_settings.getFipsEnforce(), m_licence_manager.getCounts().getCryptoLicence(),
							m_server_settings.getExcludedCryptoAlgorithms());

					MuxLink muxlink = new MuxLink(m_login_manager.get(), m_pmp, m_acp, this, m_licence_manager,
							m_controller, m_hello_response_tracker, firmwareExecutorService,
							m_policy_manager, m_public_key_delegate, cm, m_metrics, AppDataManager.getInstance(), ControlLookup.instance());
					muxlink.setDataCounter(m_mux_data_counter);
					muxlink.processPacket(packet, sock_addr);
				}
				catch (Exception e) {
					Slf4jLoggerManager.getSystemLogger().warn("Caught IOException reading from mux socket: " + sock_addr.toString(), e);
				}
		}));
	}
    
    /** No write is required here */
    protected void writeToChannel(SelectionKey key) { }
            
	/** Call back from a MuxLink when a new media stream is detected */
    public void newSession(Session session) {
    	// A null session is ignored. A full server is logged and not rethrown to the calling link.
    	if(session == null) {
    		return;
    	}
    	try {
    		m_controller.newControlSession(session);
    	} catch (ServerFullException e) {
    		m_sys_log.error("Server full exception thrown while adding new mux link.", e);
    	}
    }
        
    /** This is called from a MuxLink when it needs to listen for another ID,
     * return a positive random long ID with the low 12 bits clear
     */
    public long makeLinkPending(MuxLink mux_link)
    {
    	long new_id = 0;
    	// create a long random ID that does not exist in the list of pending links
    	while (new_id <= 0 || m_pending_links.containsKey(new_id)) {
    		// Clears the low 12 bits and the sign bit, so the ID is a positive multiple of 4096
    		// and never lands in the short range 1 to 4095. For example, 0x8000000000012ABC
    		// becomes 0x0000000000012000. A result of 0, or an ID already pending, makes the loop
    		// draw again.
    		new_id = m_rand.nextLong() & 0xFFFFFFFFFFFFF000l & 0x7FFFFFFFFFFFFFFFl; // java is signed
    	}
    	// Set this as the sender ID on the mux link..
		mux_link.setSenderID(new SenderId(new_id, Length.LONG, mux_link.getMuxVersion()));
		m_pending_links.put(new_id, mux_link);
		return new_id;
    }
    
    /** Called from a mux link with an alternate ID, when the link is made active */
    public long makeLinkActive(MuxLink mux_link)
    {
		// A pending link is removed by the dead-link sweep once its timeout passes. Returning -1
		// tells the caller that its long ID is no longer registered.
		if (m_pending_links.containsKey(mux_link.getSenderID())) {
			// Valid, the link has not timed out
		} else {
			return -1;
		}
		
		// Remove from pending links.
		m_pending_links.remove(mux_link.getSenderID());
		
		// Get a new ID to use
		long new_id = 0;
		while (new_id <= 0 || new_id >= 0x1000 || m_active_links.containsKey(new_id)) {
			// The remainder of a signed int lies in -4095..4095, and the cast keeps it there. The
			// loop throws away anything outside 1..4095 or already active, so an active ID always
			// fits the 12-bit short form and is never 0.
			new_id = (short) (m_rand.nextInt() % 0x1000); 
		}
		// Set this as the sender ID on the mux link..
		mux_link.setSenderID(new SenderId(new_id, Length.SHORT, mux_link.getMuxVersion()));
		// The short ID replaces the long one on the link, and the long ID was removed above. This
		// path therefore never leaves a link in both maps.
		m_active_links.put(new_id, mux_link);
		return new_id;
    }
    
    /**
     * Re-registers a link as active under its current sender ID, replacing any entry under that
     * ID. Its earlier pending entry is dropped only when prev_id is positive and still present.
     */
    public void repairLinkActive(MuxLink mux_link, long prev_id)
    {
    	// Remove from pending links.
		if (prev_id > 0 && m_pending_links.containsKey(prev_id)) {
			m_pending_links.remove(prev_id);
		}		
		m_active_links.put(mux_link.getSenderID(), mux_link);
    }
        
    public void setUpVideoReciever(MuxVideoReceiver receiver)
    {
		m_connector.newSession(receiver);
	}
    
    /** Schedule a write from a stream at a particular location supplied - page or offset */
    public void scheduleWrite(MuxLink link, long page)
    {
		m_write_thread.addEvent(new MuxWriteEvent(link));
    }
    
    /** Send a constructed packet to an address... */
    protected void send(ByteBuffer buff, InetSocketAddress addr)
    {
    	m_write_thread.send(buff, addr);
    }
    
	public SocketAddress getLocalAddress() {		
		if (m_udp_sock == null)
			return null;
		else
			return m_udp_sock.socket().getLocalSocketAddress();
	}

	public void setUpDataChannel(MuxDataChannel muxDataSink) {
		m_connector.newSession(muxDataSink);
	}

	public EventTimerTask scheduleTimeout(MuxLink link, long time_code) {
		// The delay is capped at 500 ms. A time_code of 2000 fires after 500 ms, and one of 120
		// fires after 120 ms.
		long millis = Math.min(time_code, 500);
		return TimerTaskManagerFactory.instance()
				.scheduleEvent(this, new MuxLinkTimeoutEvent(link), 
						millis);		
	}

	public void processMuxLinkTimeout(MuxLinkTimeoutEvent event) {

		if (event == null || m_active_links == null || m_pending_links == null) {
			return;
		}

		MuxLink link = event.getLink();
		if (link == null)
			return;

		// now if this link contains a valid sender ID, remove packets from 
		// the list according to the timeout of those packets	

		MuxLink registered = m_active_links.get(link.getSenderID());
		// A link not yet active is still held under its long ID, so the pending map is checked as
		// well.
		if (registered == null) {
			registered = m_pending_links.get(link.getSenderID());
		}
		if (registered == null) {
			// No such link, do not continue
			return;
		}

		// now process timeouts in the link, if it is the one registered under its ID
		if (link == registered)
		{		
			// Packets are timed out only by the object currently registered under this sender ID.
			// An event for a link that has closed, or whose ID now belongs to another link, is
			// ignored.
			link.timeoutPackets();
		}
	}

	public void closeStream(final MuxLink link, final int streamID, int reason)
	{
		runOnThread(() ->
		{
			link.doCloseStream(streamID, reason);
		});
	}

	public void linkClosed(MuxLink link) {

		// Buffers are flushed before the link is unregistered. The sender ID is then removed from
		// both maps, since the link may close while pending or while active.
		link.flushBuffers();
		
		if (m_active_links.containsKey(link.getSenderID())) {
			m_active_links.remove(link.getSenderID());
		}
		// Do not forget pending links
		if (m_pending_links.containsKey(link.getSenderID())) {
			m_pending_links.remove(link.getSenderID());
		}
	}

	public String getEntityID() {
		return NetworkServer.getInstance().getEntityID();
	}

	public String getServerKey(String arg0) {
		return null;
	}

	public String getKey(EVKeyName keyName) {
		try {
			return m_public_key_delegate.getKey(keyName);
		} catch (SQLException e) {
			// SQL errors are wrapped as unchecked exceptions to match the callback signature.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String sign(byte[] bytes) {
		// Signing always uses LOCAL_PRIVATE_RSA_KEY_V4.
		return m_public_key_delegate.sign(bytes, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);
	}

	public void storeKey(EVKeyName keyName, String key) {
		throw new IllegalArgumentException("Store not allowed via MuxHandler.");
	}

	/**
	 * New or changed server keys are never accepted through this callback.
	 */
	public boolean verifyNewServerKey(String host, String data,
			String sha256sig, String sig) {
		return false;
	}

	public boolean verifyServerKeyChange(String host, String data,
			String sha256sig, String sig) {
		return false;
	}
	
	/**
	 * Selector resources are released first, then the write thread is stopped before the socket it
	 * writes to is closed. Errors while closing the socket are ignored. Each field is nulled, so a
	 * repeated call skips the steps already done.
	 */
	public void cancel() 
	{	
		super.releaseResources();
		
		if (m_write_thread != null) {
			m_write_thread.destroy();
			m_write_thread = null;
		}
		if (m_udp_sock != null) {
			// Ensure socket is closed
			try {
				m_udp_sock.close();
				m_udp_sock = null;
			} catch (Exception e) { }
		}
		if (m_scheduled_executor != null) {
			m_scheduled_executor.shutdownNow();
			m_scheduled_executor = null;
		}

		if (m_deferred_executor != null) {
			m_deferred_executor.shutdownNow();
			m_deferred_executor = null;
		}

		if (m_new_connection_executor != null) {
			m_new_connection_executor.shutdownNow();
			m_new_connection_executor = null;
		}

		if (m_eventTimerTask != null) {
			m_eventTimerTask.cancel();
			m_eventTimerTask = null;
		}
	}

	/** Rethrows any throwable without wrapping it or declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates as it is. Callers
		// write "throw sneakyThrow(e)" only so the compiler sees the path end.
		throw (T) thrown;
	}

/** This is the background thread that writes to the 
 * underlying mux data socket.
 * 
 * It runs as an event queue of pending writes.
 */
public static class WriteThread implements EventTimerTaskListener, Runnable
{	
	private Selector m_selector;		
	private Thread m_thread;
	private LinkedBlockingQueue<SendItem> m_pending_writes;

	final MuxHandler handler;
	
	protected WriteThread(MuxHandler handler) {

		this.handler = handler;
		m_selector = null;
		m_thread = null;
		m_pending_writes = new LinkedBlockingQueue<SendItem>();
	}
	
	/** Init so the event handling loop can start */
	public boolean init()
	{
		// Now create a selector and register the socket with it
		try {
			m_selector = Selector.open();
			// With an interest set of 0, the socket is registered with this selector without
			// waiting on any readiness event.
			handler.m_udp_sock.register(m_selector, 0);		
		} catch (IOException e) {
			return false;			
		}		
		
		// A thread is started only if none is alive, so a second init does not start a second
		// writer. If opening the selector or registering the socket fails, false is returned and
		// no thread starts.
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(this, "MuxHandler.WriteThread");
			m_thread.start();
		}	
		return true;
	}
	
	/** Stop the write thread and close the selector associated with it. */	
	public void destroy()
	{
		try {

			if (m_thread != null) {
				m_thread.interrupt();
				m_thread = null;
			}
			
			if (m_selector != null) {
				m_selector.close();
				m_selector = null;
			}					
		} catch (Exception e) {
			// error on destroy - capture it
			handler.m_sys_log.warn("MuxHandler.WriteThread has picked up an exception during destroy", e);
		}					
	}
	
	
	/** This is the main body of the thread, it blocks on the queue of received events,
	 *  And processes received messages.
	 */
	public void run() 
	{		
		// destroy clears m_thread and interrupts this thread. The blocked take throws, the
		// exception is logged, and the loop ends because this thread is no longer m_thread.
		Thread currentThread = Thread.currentThread();
				
		// Just enough to be interrupted and terminate the thread
		while (currentThread == m_thread)
		{
			String host_string = "Unknown";
			try 
			{
				// First wait for an event
				SendItem item = m_pending_writes.take();
				
				// Now process the stream for this, if we can write all the pending data
				if (item.link != null) 
				{
					host_string = item.link.getLastAddr().toString();
					// A link that could not write all its data goes to the back of the queue, so
					// items already queued are handled before it is retried.
					if (!item.link.processWrite(handler.m_udp_sock)) {
						// queue it again to be processed later
						add(item);
					}
				} 
				else if (item.buff != null && item.addr != null) 
				{
					host_string = item.addr.toString();
					// Now send this...
					doSend(item.buff, item.addr);
					// put back in pool as we aren't keeping it
					BufferPool.instance().returnToPool(item.buff);
				}
			} catch (Exception e) {
				// Catch any exceptions in here and log them...
				handler.m_sys_log.warn("MuxHandler.WriteThread has picked up an exception during write: " 
						+ host_string, e);		
			}  
		}		
		handler.m_sys_log.warn("Thread {} has stopped.", this.getClass().getSimpleName());
	}

	@Override
	public void addEvent(EventObject event) {
		m_pending_writes.add(new SendItem(handler, ((MuxWriteEvent) event).getMuxLink()));
	}
	
	public void add(SendItem item)
	{
  	    m_pending_writes.add(item);
	}
	
	/**
	 * From this call on, the write thread owns the buffer and returns it to the pool after sending
	 * it.
	 */
	public void send(ByteBuffer buff, SocketAddress addr)
	{
		// send the pending write on this stream
  	    m_pending_writes.add(new SendItem(handler, buff, addr));
	}

	public int doSend(ByteBuffer buff, SocketAddress addr) {
		try {
			// Now send this...
			return handler.m_udp_sock.send(buff, addr);
		} catch (Throwable e) {
			// Propagate any failure unchanged, checked or not
			throw sneakyThrow(e);
		}
	}

	/** Rethrows any throwable without wrapping it or declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
}
