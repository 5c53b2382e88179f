/*
 * Implements a reliable, ordered packet channel on top of UDP. Senders queue packets into
 * m_outgoing_pkts with sendPacket or sendBytes, and doWrite writes them when the selector reports
 * the socket writable; resendable packets then wait in m_sent_pkts until a PacketsRequiredPacket
 * from the peer confirms them, or until checkForTimedOutPackets moves them to m_resend_pkts.
 * Incoming datagrams go through processBuffer to processInPacket, which dispatches on packet type;
 * data and video packets are ordered by the PacketSequencer and reported to the PacketTracker,
 * whose result is sent back as a PacketsRequiredPacket. A connection runs an optional Hello
 * exchange, then a six-step registration exchange, then, if a crypto manager exists, an XML
 * security negotiation that ends by setting m_is_setup, after which outgoing packets are
 * encrypted.
 */
package com.fennoza.protocol.udp;

import com.fennoza.protocol.LostPacketListener;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.PacketTracker;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.udp.packets.HelloPacket;
import com.fennoza.protocol.udp.packets.KeepAlivePacket;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;
import com.fennoza.protocol.udp.packets.RUDPDataPacket;
import com.fennoza.protocol.udp.packets.RegistrationPacket;
import com.fennoza.protocol.udp.packets.ResetPacket;
import com.fennoza.protocol.udp.packets.UDPSecureDataPacket;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.EncryptChannel;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Adds sequencing, acknowledgement and resend on top of UDPChannel, and takes lists of lost
 * sequence numbers through packetLost, passing them to the sequencer. When m_socket is null
 * nothing is written; outgoing packets collect in m_send_queue and callers drain them with
 * getNextToSend.
 */
public
class RUDPChannel extends UDPChannel implements LostPacketListener {
	/*************************************************************************
	 * Constants
	 ************************************************************************/
	
        public static final int   MAX_PACKET_SIZE  = 1400;        
	/**
	 * Lower bound in milliseconds for getTimeout. For example, m_rtt 40 and m_rtt_var 5 give 120 +
	 * 20 = 140, which is raised to 150.
	 */
	public static final int   MIN_TIMEOUT      = 150;
	public static final int   TIMEOUT_VARIANCE = 50;
	/**
	 * Limit on send_count. Once an expired packet has been sent this many times,
	 * checkForTimedOutPackets throws an IOException that names the remote address instead of
	 * queueing it again.
	 */
	public static final int   MAX_RESENDS      = 10;
	
	/*************************************************************************
	 * Data
	 ************************************************************************/
	
	protected int                                  m_rtt = 2000;
	/**
	 * Smoothed RTT variance in milliseconds, updated only from samples taken in processPRPkt.
	 * m_rtt starts at 2000 with a variance of 0, so the first timeout is 6000 ms.
	 */
	protected int                                  m_rtt_var = 0;
	
	/**
	 * Peer address. It stays null until registration step 4 or 5 sets it, and while it is null
	 * processInPacket accepts datagrams from any source.
	 */
	protected SocketAddress                        m_remote_addr = null;
	/**
	 * Zero makes startConnect begin with the Hello exchange. processRegPkt rejects any
	 * registration packet that carries a different id, and processHelloPkt overwrites this value.
	 */
	protected int                                  m_session_id = 0;
	/**
	 * UDP port taken from a Hello reply; the client sends its registration packets to this port at
	 * the sender's IP address.
	 */
	protected int                                  m_remote_port = 0;
	
	/**
	 * Milliseconds a packet stays useful, also given to the tracker. -1 disables the drop in
	 * checkForTimedOutPackets and the checks that readPacket and readBytes schedule.
	 */
	protected int                                  m_validity_period = -1;
        /**
         * Set when registration ends without a crypto manager, or when an EncryptChannel exchange
         * activates an SA. It gates encryption in processOutPacket, ends the XML loop in
         * trackPacket, and answers isConnected when there is no socket.
         */
        protected boolean                              m_is_setup = false;
	
	protected PacketTracker                        m_tracker;
	protected PacketSequencer                      m_sequencer;
	/**
	 * Next outgoing sequence number. sendPacket(Packet) and sendBytes increment it after every
	 * packet they queue.
	 */
	protected SequenceNumber                       m_send_seq;
	
	/**
	 * When set, sendPacket and checkForTimedOutPackets add OP_WRITE interest so that the selector
	 * calls doWrite.
	 */
	protected SelectorInterface                    m_selector = null;
	/**
	 * Packets waiting for their first write. It is a synchronized list, and doWrite also holds its
	 * lock for the whole iteration, because the iterator itself is not covered by the list's
	 * synchronization.
	 */
	protected List<PacketSendInfo>                 m_outgoing_pkts;
	/**
	 * Expired packets chosen by checkForTimedOutPackets; they are written at the start of the next
	 * doWrite.
	 */
	protected List<PacketSendInfo>                 m_resend_pkts;
	/**
	 * Resendable packets that have been written but not yet confirmed, keyed by sequence number.
	 * LinkedHashMap keeps insertion (send) order, which the single forward walk in processPRPkt
	 * depends on. Resends are not put again, so an entry keeps its place.
	 */
	protected LinkedHashMap<SequenceNumber,PacketSendInfo> m_sent_pkts;
	/**
	 * Packets produced while m_socket is null; getNextToSend hands them out in FIFO order.
	 */
	protected List<Packet>                         m_send_queue;
	
	/**
	 * Receives the schedulePktTimeoutCheck requests; most paths skip scheduling when it is null.
	 */
	protected RUDPListener                         m_listener = null;
	
	/**
	 * Send state for one packet. start_time fixes the validity window at creation, send_time and
	 * timeout are refreshed on each write, processed records that processOutPacket has already
	 * run, and resend decides whether doWrite puts the packet into m_sent_pkts.
	 */
	public class PacketSendInfo {
	      public long                              start_time = 0;
	      public long                              send_time = 0;
	      public int                               timeout = 0;
	      public int                               send_count = 0;
	      public Packet                            pkt = null;
	      public SequenceNumber                    seq = null;
	      public SocketAddress                     addr = null;
	      public boolean                           resend = true;
	      public boolean                           processed = false;
	      
	      public PacketSendInfo(Packet p, SequenceNumber s, 
			            SocketAddress a, boolean resend) {
		      pkt = p;
		      seq = s;
		      addr = a;
		      this.resend = resend;
		      start_time = System.currentTimeMillis();
	      }
	      
	      public void sent() {
		      send_time = System.currentTimeMillis();
		      // The timeout is read from the RTT estimate at each send, so a packet resent after
		      // m_rtt grew waits longer.
		      timeout = getTimeout();
		      send_count++;
	      }
	      
	      public String toString() {
		      // missing is true once the time since the last send exceeds the timeout; for
		      // example, sent 200 ms ago with a timeout of 150 gives true.
		      return "PKT: " + seq + " timeout: " + timeout + " missing: " + 
			     (System.currentTimeMillis()-send_time>timeout?"true":"false") +
			     " snd_cnt: " + send_count;  
	      }
	}
	
	/*************************************************************************
	 * Constructors
	 ************************************************************************/
	
	public RUDPChannel() {
	       // No channel, session id 0 (so connecting starts with Hello), and validity -1 (no
	       // expiry).
	       this(null, 0, -1);
	}
	
	public RUDPChannel(int validity_period) {
		this(null, 0, validity_period);
	}
	
	public RUDPChannel(int session_id, int validity_period) {
		this(null, session_id, validity_period);
	}
	
	public RUDPChannel(DatagramChannel channel, int session_id, 
			   int validity_period) {
		super(channel, true);
		
		m_session_id = session_id;
		m_validity_period = validity_period;
		
		// The sequence starts at a random value within the RUDPDataPacket sequence size.
		m_send_seq = new SequenceNumber(0, RUDPDataPacket.SEQUENCE_NUMBER_SIZE);
		m_send_seq.randomizeValue();
		m_tracker = PacketTracker.newInstance();
		// The tracker gets the same validity period, including the -1 that disables expiry.
		m_tracker.setPacketTimeout(m_validity_period);
		m_sequencer = new PacketSequencer();
		
		m_outgoing_pkts = Collections.synchronizedList(
			new LinkedList<PacketSendInfo>());
		m_resend_pkts = new LinkedList<PacketSendInfo>();
		m_sent_pkts = new LinkedHashMap<SequenceNumber,PacketSendInfo>();
		
		m_send_queue = new LinkedList<Packet>();
	}
	
	/**
	 * Sends a ResetPacket to a connected peer before closing; the peer's processInPacket throws on
	 * it and drops the link. Write errors are ignored so that super.close always runs.
	 */
	public synchronized void close() {
		if(m_socket != null && m_socket.isConnected()) {
			try {
				ByteBuffer buff = ByteBuffer.wrap(
					(new ResetPacket()).getPacketBytes());
				int sent = m_socket.write(buff);
				calcOutBW(sent);
			}
			catch(IOException e) {
			}
		}
		
		super.close();
	}
	
	public void setSelector(SelectorInterface selector) {
		m_selector = selector;
	}
	
	public void setRUDPListener(RUDPListener listener) {
		m_listener = listener;
	}

	/**
	 * Requires a bound socket. With session id 0 it sends Hello to learn the peer's registration
	 * port; otherwise it starts registration at step 0 straight to addr. Only the registration
	 * packet is resendable.
	 */
	public boolean startConnect(SocketAddress addr) throws IOException {
            if(m_socket == null) {
                throw new IOException("UDP socket is null");
            }
            if(!isBound()) {
                throw new IOException("UDP Socket is not bound");
            }
            if(m_session_id == 0) {
		    sendPacket(new HelloPacket(), new SequenceNumber(0), addr, false);
            }
            else {
                sendRegPkt(new SequenceNumber(0, 8), addr, true);
            }
            return true;
	}
        
        /**
         * Only queues the packet. The bytes are counted with calcOutBW at queue time, and OP_WRITE
         * interest is requested so that doWrite performs the real write, running processOutPacket
         * first.
         */
        protected void sendPacket(Packet p, SequenceNumber seq, 
			          SocketAddress addr, boolean resend) {
		m_outgoing_pkts.add(new PacketSendInfo(p, seq, addr, resend));
                calcOutBW(p.getPacketBytes().length);
		if(m_selector != null && getSelectableChannel() != null) {
			m_selector.setInterestOps(getSelectableChannel(), 
						  SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
	}

	public boolean sendPacket(Packet pkt) throws IOException {
		boolean allow_resend = false;
		
		if(pkt == null) {
			throw new IllegalArgumentException(
				"RUDP Channel trying to send null packet");
		}
		
		//only video and data packets are re-sequenced and may be resent
		if(pkt instanceof UDPVideoPacket) { 
			allow_resend = true;
			// The packet is rebuilt with the current m_send_seq, discarding any sequence number
			// the caller set; the timestamp and payload are kept.
			pkt = new UDPVideoPacket(m_send_seq, 
				((UDPVideoPacket)pkt).getTimeStamp(), 
				pkt.getPacketPayload());
		}
		else if(pkt instanceof RUDPDataPacket) {
			allow_resend = true;
			pkt = new RUDPDataPacket(m_send_seq, pkt.getPacketPayload());
		}
		
		// Other packet types are sent as given without resend, but they still use up a sequence
		// number on the next line.
		sendPacket(pkt, m_send_seq, m_remote_addr, allow_resend);
		m_send_seq = m_send_seq.increment();
		return true;
	}
	
	/**
	 * The checks apply only when a socket exists; without one, packets just fill m_send_queue. An
	 * empty array queues nothing and returns true.
	 */
	public boolean sendBytes(byte[] data) throws IOException {
		if(m_socket != null) {
			if(m_remote_addr == null) {
				throw new IOException(
					"Remote address is null");
			}
			if(!isConnected()) {
				throw new IOException(
					"Socket is not connected");
			}
		}
		//break the data up into packet size chunks
		for(int i=0; i<data.length; i+=MAX_PACKET_SIZE) {
			// Each chunk is at most MAX_PACKET_SIZE bytes; 3000 bytes become chunks of 1400, 1400
			// and 200 with three consecutive sequence numbers.
			int len = (data.length-i < MAX_PACKET_SIZE ? 
				data.length-i : MAX_PACKET_SIZE);
			sendBytes(data, i, len);
		}
		return true;
	}
	
	protected boolean sendBytes(byte[] data, int offset, int len) 
		throws IOException {
		// Guards direct callers; sendBytes(byte[]) never passes more than MAX_PACKET_SIZE.
		if(len > MAX_PACKET_SIZE) {
			throw new IOException("Packet is too large: " + len);
		}
		
		//create an RUDP packet
		RUDPDataPacket p = new RUDPDataPacket(m_send_seq, data, 
				offset, len);
		
		//send the packet, allow it to be resent
		sendPacket(p, m_send_seq, m_remote_addr, true); 
		m_send_seq = m_send_seq.increment();
		return true;
	}
        
        /**
         * Throws if more than 45000 ms have passed since m_last_read, which processBuffer sets.
         * Keep-alives carry no sequence number and are never resent.
         */
        public void sendKeepAlive() throws IOException {
            if(isConnected()) {
                long now = System.currentTimeMillis();
                if(now-getLastRead() > 45000L) {
                    throw new IOException("RUDP Too long since last read");
                }
                sendPacket(new KeepAlivePacket(true), null, 
                        m_remote_addr, false);
            }
        }
        
        /**
         * Sums the payload lengths of the next segment without removing it, so a following
         * readBytes returns the same packets.
         */
        public int availToRead() {
            int total_bytes = 0;
            synchronized(m_sequencer) {
                ArrayList<Packet> pkts = m_sequencer.getNextSegment();
                for(Packet p : pkts) {
                    total_bytes += p.getPacketPayload().length;
                }
            }
            return total_bytes;
        }
	
	/**
	 * Returns the next in-order packet and removes it. If none is ready while the sequencer still
	 * holds packets, a check is scheduled after the validity period, using sequence 0.
	 */
	public Packet readPacket() throws IOException {
		Packet pkt = null;
		synchronized(m_sequencer) {
                    pkt = m_sequencer.getNextPacket();
                    if(pkt != null) {
                            m_sequencer.clearNextPacket();
                    }
                    else if(m_sequencer.hasData() && m_listener != null && 
                                    m_validity_period != -1) {
                            m_listener.schedulePktTimeoutCheck(this, m_validity_period, new SequenceNumber(0));
                    }
		}
		return pkt;
	}
	
	/**
	 * Reads a whole segment or nothing. If the total payload exceeds data.length it returns -1 and
	 * leaves the segment in the sequencer; for example, 1400 + 1400 bytes into a 2000-byte buffer
	 * gives -1. It returns 0 when the sequencer is empty.
	 */
	public int readBytes(byte[] data) {
		int total_bytes = 0;
		synchronized(m_sequencer) {
                    ArrayList<Packet> pkts = m_sequencer.getNextSegment();
                    // A segment is copied when it is non-empty, or when the sequencer holds no
                    // data at all; otherwise the held packets are not yet readable and a timeout
                    // check is scheduled.
                    if((pkts != null && pkts.size() != 0) || !m_sequencer.hasData()) {
                        for(Packet p : pkts) {
                            total_bytes += p.getPacketPayload().length;
                        }
                        if(total_bytes > data.length) {
                                return -1;
                        }
                        int pos = 0;
                        for(Packet p : pkts) {
                            byte[] bytes = p.getPacketPayload();
                            System.arraycopy(bytes, 0, data, pos, bytes.length);
                            pos += bytes.length;
                        }
                        m_sequencer.clearSegment();
                    }
                    else if(m_listener != null && m_validity_period != -1) {
                            m_listener.schedulePktTimeoutCheck(this, m_validity_period, new SequenceNumber(0));
                    }
		}
		return total_bytes;
	}
	
	/**
	 * Looks only at the next packet, so it can be false while availToRead would count a segment,
	 * or the other way round.
	 */
	public boolean hasDataToRead() {
		synchronized(m_sequencer) {
			return m_sequencer.getNextPacket() != null;
		}
	}
	
	/**
	 * Scans every unconfirmed packet. Expired ones are dropped past their validity, fail the
	 * channel after MAX_RESENDS, or are queued for resend. The packet named by s, if not yet
	 * expired, gets its check re-armed for the time it has left.
	 */
	public boolean checkForTimedOutPackets(SequenceNumber s) throws IOException {
		boolean has_resends = false;
		long time = System.currentTimeMillis();
		
		Iterator<SequenceNumber> it = m_sent_pkts.keySet().iterator();
		while(it.hasNext()) {
                    SequenceNumber seq = it.next();
                    PacketSendInfo psi = m_sent_pkts.get(seq);
                    // Expiry is measured from the last send; the validity test below is measured
                    // from start_time, so resends never extend the validity window.
                    if(time >= psi.send_time + psi.timeout) {
                            if(m_validity_period != -1 && 
                               System.currentTimeMillis() >= 
                                       psi.start_time + m_validity_period) {
                                m_sys_log.warn("Packet " + psi.seq + 
                                              " has passed its validity period, dropping");                                    
                                // Removing through the iterator keeps the keySet iteration valid;
                                // removing from the map directly would break it.
                                it.remove();
                                continue;
                            }
                            if(psi.send_count>=MAX_RESENDS) {
                                throw new IOException(
                                        "RUDP Channel failed, too many resends: " +
                                         m_remote_addr);
                            }
                            // Moves send_time and timeout forward so that another check before
                            // doWrite runs does not queue the packet twice; sent() later resets
                            // them again and increments send_count.
                            psi.send_time = System.currentTimeMillis();
                            psi.timeout = getTimeout();
                            m_resend_pkts.add(psi);
                            has_resends = true; 
                            // Each expiry raises m_rtt by one eighth, so 2000 becomes 2250 and
                            // later timeouts back off; values of 8 or less rise by 1.
                            m_rtt += (m_rtt > 8 ? m_rtt>>3 : 1);
                            m_sys_log.debug("RTT = " + m_rtt);
                    }
                    else if(psi.seq.equals(s)) {
                            // Remaining time until expiry, clamped at 0 so that a check that is
                            // late by a few milliseconds is scheduled at once.
                            int timeout = (int)(psi.send_time+psi.timeout - 
                                            System.currentTimeMillis());
                            if(timeout < 0) {
                                    timeout = 0;
                            }
                            m_listener.schedulePktTimeoutCheck(this, timeout, s);
                    }
		}
		// OP_WRITE is only requested when something was queued, because doWrite is what writes
		// m_resend_pkts.
		if(has_resends && m_selector != null && getSelectableChannel() != null) {
			m_selector.setInterestOps(getSelectableChannel(), 
						  SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
		return has_resends;
	}
	
	/**
	 * Returns false after a fatal link error (e.g. a reset packet), so the caller drops the link.
	 */
	public boolean processBuffer(ByteBuffer b, SocketAddress addr) {
                try {
                    // Refreshed before parsing, so even an unparsable datagram counts as activity
                    // for the keep-alive check.
                    m_last_read = System.currentTimeMillis();
                    m_parser.parse(b);
                    Packet p = null;
                    // One datagram may hold several packets; all of them are dispatched before
                    // returning.
                    while((p=m_parser.getNextPacket()) != null) {
                            processInPacket(p, addr);
                    }
                }
                catch(PacketParseException e) {
                    m_sys_log.warn("RUDP Caught PacketParseException e" + e.getMessage());
                }
                catch(IOException e) {
                    m_sys_log.warn("RUDP Caught IOException " + e.getMessage());
                    close();
                    return false;
                }
                return true;
	}
	
	protected void processInPacket(Packet p, SocketAddress addr) 
		throws IOException {
		
		// Once registration has fixed m_remote_addr, datagrams from any other address are logged
		// and dropped.
		if(m_remote_addr != null && !m_remote_addr.equals(addr)) {
			m_sys_log.warn("Ignoring UDP read from unknown remote addr: " 
					+ addr + ", expected: " + m_remote_addr); 
			return;
		}
		
		// Dispatch on the packet type
                if(p instanceof UDPSecureDataPacket) {
                    processSecurePkt((UDPSecureDataPacket)p);
                }
		else if(p instanceof RUDPDataPacket) {
			processDataPkt((RUDPDataPacket)p, addr);
		}
		else if(p instanceof UDPVideoPacket) {
			processVideoPacket((UDPVideoPacket)p, addr);
		}
		else if(p instanceof RegistrationPacket) {
			processRegPkt((RegistrationPacket)p, addr);
		}
		else if(p instanceof HelloPacket) {
			processHelloPkt((HelloPacket)p, addr);
		}
		else if(p instanceof PacketsRequiredPacket) {
			processPRPkt((PacketsRequiredPacket)p, addr);
		}
                else if(p instanceof KeepAlivePacket) {
                        processKeepAlive((KeepAlivePacket)p, addr);
                }
		else if(p instanceof ResetPacket) {
			// Turned into an IOException so that processBuffer closes this channel as well.
			throw new IOException(
				"ResetPacket received, dropping link"); 
		}
		else {
			m_sys_log.warn("Parsed unexpected packet of type: " + 
				p.getClass().getName());
		}		
	}
        
        /**
         * Answers keep-alive messages with a response and ignores responses. It writes straight to
         * the sender first; a zero-byte write or an error falls back to a queued, non-resendable
         * send. Without a socket, the reply goes to m_send_queue without passing through
         * processOutPacket.
         */
        private void processKeepAlive(KeepAlivePacket p, SocketAddress addr) {
            if((p==null) || (addr==null)) {
                    return;
            }
            if(m_sys_log.isDebugEnabled()) {
                    String rem_addr = "null";
                    if(m_socket != null && 
                       m_socket.socket() != null &&
                       m_socket.socket().getRemoteSocketAddress() != null) {
                            rem_addr = m_socket.socket().getRemoteSocketAddress().toString();
                    }
                    m_sys_log.debug("Received R-UDP keep alive " +
                                    (p.isMessage() ? "message" : "response") + 
                                    " from " + rem_addr);
            }
            if(p.isMessage()) { // respond
                KeepAlivePacket pkt = new KeepAlivePacket(false);

		//send the packet on the active socket
		if(m_socket != null) {
			boolean sent = true;
                        try {
                                ByteBuffer buff = ByteBuffer.wrap(pkt.getPacketBytes());
                                int s = m_socket.send(buff, addr);
                                if(s == 0) sent = false;
                                if(s > 0) calcOutBW(s);
                        }
                        catch(IOException e) {
                                sent = false;
                        }
                        if(!sent) sendPacket(pkt, null, addr, false);
		}
		else {
			m_send_queue.add(pkt);
		}
            }
        }
	
	/**
	 * Both fields zero means the request from startConnect, and the reply carries this side's
	 * local port. Any other Hello is taken as that reply: the client starts registration at the
	 * sender's IP and the advertised port.
	 */
	private void processHelloPkt(HelloPacket p, SocketAddress addr) {
		if((p==null) || (addr==null)) {
			return;
		}
		if(!(addr instanceof InetSocketAddress)) {
			return;
		}
		// Overwritten from the packet, so the side that answers a request holds session id 0
		// afterwards, and the reply carries that 0.
		m_session_id = p.getSessionID();
		m_remote_port = p.getUDPPort();
		InetSocketAddress i_addr = (InetSocketAddress)addr;

		if(m_session_id == 0 && m_remote_port == 0) {
                    m_sys_log.debug("Server received Hello Packet");
                    sendPacket(new HelloPacket(m_socket.socket().getLocalPort(), 
                                                   m_session_id), 
				   new SequenceNumber(0), addr, false);
		}
		else {
		    m_sys_log.debug("Client received Hello Packet response, starting reg pkts");
		    sendRegPkt(new SequenceNumber(0, 8), 
			       new InetSocketAddress(i_addr.getAddress(), 
                                                     m_remote_port), true);
		}
		
	}
        
	private void processVideoPacket(UDPVideoPacket p, SocketAddress addr) 
		throws IOException {
		try {
                    m_sys_log.debug("Received Video pkt " + p.getSequenceNum());
                    // The sequence number used for tracking comes from the video packet's own
                    // header.
                    trackPacket((Packet)p, p.getSequenceNum(), addr);
                }
		catch(ParseException e) {
			throw new IOException("Caught ParseException: " 
				+ e.getMessage());
		}
	}

	private void processDataPkt(RUDPDataPacket p, SocketAddress addr) 
		throws IOException {
		try {
			// ParseException from the XML stage in trackPacket becomes an IOException, so
			// processBuffer closes the channel.
			trackPacket((Packet)p, p.getSequenceNum(), addr);
		}
		catch(ParseException e) {
			throw new IOException("Caught ParseException: " 
				+ e.getMessage());
		}
	}
	
	/**
	 * Stores the packet for reading, lets the tracker compute which packets are still required,
	 * and reports that set to the peer. Before setup with a crypto manager, it also consumes
	 * in-order data packets as XML negotiation messages.
	 */
	private void trackPacket(Packet p, SequenceNumber seq, 
				 SocketAddress addr) 
		throws IOException, ParseException {

		// The sequencer is locked everywhere, because readers take packets from it under the same
		// lock.
		synchronized(m_sequencer) {
			m_sequencer.add(p);
		}
		
		//add the packet to the packet tracker
		m_tracker.packetReceived(p, seq);
		Set<SequenceNumber> req = m_tracker.getPacketsRequired();
		
		//if the tracker detected a change in packets required
		if(req.size() > 0) {
			// The PRP is labelled with the received sequence number plus one.
			PacketsRequiredPacket prp = new PacketsRequiredPacket(
                                seq.increment(), req);
			
			//send the packet on the active socket
			if(m_socket != null) {
				//try to write it directly
				boolean sent = true;
				try {
				    ByteBuffer buff = ByteBuffer.wrap(prp.getPacketBytes());
					// The direct write goes out exactly as built here; only the fallback through
					// sendPacket passes processOutPacket in doWrite.
					int s = m_socket.send(buff, addr);
					if(s == 0) sent = false;
					if(s > 0) calcOutBW(s);
				}
				catch(IOException e) {
					sent = false;
				}
				//if fail to write packet directly, queue it
				if(!sent) sendPacket(prp, seq.increment(), addr, false);
			}
			else {
				// Without a socket, the PRP is encrypted here, because m_send_queue entries never
				// reach doWrite.
				Packet pkt = processOutPacket(prp); //encrypt it
				m_send_queue.add(pkt);
			}
		}
                else {
                    m_sys_log.warn("RUDPChannel has no PRP to send");
                }
		
		//process xml packets
                if(!m_is_setup && getCryptoManager() != null) { 
                    synchronized(m_sequencer) { 
                            // One parser serves the whole loop, and getNext is read once per
                            // payload, so each data packet is expected to carry one XML unit.
                            XMLProcessor parser = new XMLProcessor();
                            do {
                                p = m_sequencer.getNextPacket();
                                // Only data packets are removed from the sequencer here; any other
                                // type is left in place.
                                if(p instanceof RUDPDataPacket) {
                                        m_sequencer.clearNextPacket();
                                        byte[] b = p.getPacketPayload();
                                        parser.parseBytes(b);
                                        ProtocolUnit unit = parser.getNext();
                                        if(unit instanceof Response) {
                                                Response rsp = (Response) unit;
                                                rsp.createCommand();
                                                if(rsp.getCommand().getClass() == 
                                                        SANegotiation.class) {
                                                      processSANegotiation(rsp);
                                                }
                                                else if(rsp.getCommand().getClass() == 
                                                        EncryptChannel.class) {
                                                        processEncryptChannel(rsp);
                                                }
                                                else {
                                                        // Any other command during setup throws, and
                                                        // processBuffer then closes the channel.
                                                        throw new IOException(
                                                                "RUDP Unexpected XML rsp: " + 
                                                                rsp.getCommand().getClass().getName());
                                                }
                                        }
                                        else if(unit instanceof Message) {
                                                Message msg = (Message)unit;
                                                msg.createCommand();
                                                if(msg.getCommand().getClass() == 
                                                        SANegotiation.class) {
                                                    processSANegotiation(msg);
                                                }
                                                else if(msg.getCommand().getClass() == 
                                                        EncryptChannel.class) {
                                                        processEncryptChannel(msg);
                                                }
                                                else {
                                                        throw new IOException(
                                                                "RUDP Unexpected XML msg: " + 
                                                                msg.getCommand().getClass().getName());
                                                }
                                        }
                                }
                            } while(!m_is_setup && p != null);
                    }
                }
	}

	/**
	 * Handles the peer's EncryptChannel request. m_is_setup is set before the reply is queued, so
	 * the reply passes processOutPacket with setup already true. Without a crypto manager it
	 * answers with the channel_not_secure error.
	 */
	private void processEncryptChannel(Message msg) {
		EncryptChannel ec = (EncryptChannel)msg.getCommand();
		String rsp = null;
		if(getCryptoManager() != null) {
			getCryptoManager().setActiveSA(ec.getSAID());
                        m_is_setup = true;
			rsp = ec.createReply(msg.getTo(), msg.getFrom());
		}
		else {
			rsp = ec.createErrorReply(msg.getTo(), msg.getFrom(), 
						  "channel_not_secure");
		}
		if(rsp != null) {
                    try {
                            sendBytes(rsp.getBytes());
                    }
                    catch(IOException e) {
                            e.printStackTrace();
                    }
		}
	}

	/**
	 * Handles the reply to this side's EncryptChannel: an error reply fails the channel; otherwise
	 * the SA is activated and setup completes.
	 */
	private void processEncryptChannel(Response rsp) throws IOException {
		EncryptChannel ec = (EncryptChannel)rsp.getCommand();
                if(getCryptoManager() != null) {
                    if(rsp.getError() != null) {
                            throw new IOException("Got an error response " +
                                              "from EncryptChannel: " + 
                                              rsp.getError());
                    }
                    getCryptoManager().setActiveSA(ec.getSAID());
                    m_is_setup = true;
                }
	}

	/**
	 * Advances a negotiation this side started. An error reply or NegotiationException becomes an
	 * IOException; otherwise the next step is sent back through sendBytes.
	 */
	private void processSANegotiation(Response rsp) throws IOException {
            SANegotiation san = (SANegotiation)rsp.getCommand();
            Message msg = null;
            if(getCryptoManager() != null) {
                    try {
                            if(rsp.getError() != null) {
                                    throw new IOException("Got an error response " +
                                                      "from SANegotiation: " + 
                                                      rsp.getError());
                            }
                            SANegotiation new_san = 
                                    getCryptoManager().negotiateResponse(san);
                            // A null result ends the negotiation, and an EncryptChannel carrying
                            // the SA id, stream name and session id is sent.
                            if(new_san == null) {
                                    EncryptChannel ec = new EncryptChannel();
                                    ec.setSAID(san.getSAID());
                                    ec.setStreamName(san.getStreamName());
                                    ec.setSessionID(san.getSessionID());
                                    msg = new Message(ec);
                            }
                            else {
                                    msg = new Message(new_san);
                            }
                            sendBytes(msg.createMessage().getBytes());		
                    }
                    catch(NegotiationException e) {
                            throw new IOException(
                                    "Exception thrown while negoitiating encryption: " + 
                                    e.getMessage());
                    }
            }	
	}

	/**
	 * Answers a negotiation step from the peer. Negotiation and send errors are printed and not
	 * rethrown, and a null result sends nothing.
	 */
	private void processSANegotiation(Message msg) {
            SANegotiation san = (SANegotiation)msg.getCommand();
            if(getCryptoManager() != null) {
                    SANegotiation rsp = null;
                    try {
                            rsp = getCryptoManager().negotiateMessage(san);
                    }
                    catch(NegotiationException ne) {
                            ne.printStackTrace();
                    }
                    try {
                            if(rsp != null) {
                                    sendBytes(rsp.createReply(msg.getTo(), 
                                            msg.getFrom()).getBytes());
                            }
                    }
                    catch(IOException e) {
                            e.printStackTrace();
                    }
            }
            else {
                    String ersp = san.createErrorReply(msg.getTo(), msg.getFrom(), 
                                                        "channel_not_secure");
                    if(ersp != null) {
                        try {
                                sendBytes(ersp.getBytes());
                        }
                        catch(IOException e) {
                                e.printStackTrace();
                        }
                    }
            }
	}

	/**
	 * Confirms packets from a PRP. Sent packets that come before a listed missing sequence are
	 * taken as received and removed, with an RTT sample where possible; listed packets stay for
	 * resend.
	 */
	private void processPRPkt(PacketsRequiredPacket p, SocketAddress addr) {
		
		//expand the data from the PRP into a SequenceNumber list
		int first_seq = p.getRequiredPacket();
		int[] offsets = p.getOffsets();
		ArrayList<SequenceNumber> missing_packets = 
                        new ArrayList<SequenceNumber>();
		missing_packets.add(new SequenceNumber(first_seq, 16));
		SequenceNumber seq = new SequenceNumber(first_seq,16);
		// Offsets are cumulative: first 10 with offsets [2,3] gives missing 10, 12 and 15.
		for(int i=0; i<offsets.length; i++) {
			seq = seq.increment(offsets[i]);
			missing_packets.add(seq);
		}
		
		// iterate through the sent packets, removing any that do
		// not show up as missing in the PRP packet
		Iterator<SequenceNumber> it = m_sent_pkts.keySet().iterator();
		// A single forward walk over m_sent_pkts in send order, moving in step with the missing
		// list.
		SequenceNumber s = (it.hasNext() ? it.next() : null);
		for(SequenceNumber m : missing_packets) {
			// The walk stops at a size mismatch, so registration packets of another size stop the
			// removal.
			while((s!=null) && s.size() == m.size() && 
			      SequenceNumber.getDistance(s,m) > 0) {
				PacketSendInfo psi = m_sent_pkts.get(s);
				// Only packets sent once give a sample, because the reply to a resent packet could
				// belong to any of its sends.
				if(psi.send_count == 1) { 
					int rtt = (int)(System.currentTimeMillis() - 
						psi.send_time);
					if(rtt > 0) {
						m_rtt = smoothAverage(m_rtt, rtt);
						m_rtt_var = smoothAverage(m_rtt_var, 
						         Math.abs(rtt-m_rtt));
						m_sys_log.debug("RTT = " + m_rtt + " " + rtt);
					}
				}
                                
				it.remove();
				s = (it.hasNext() ? it.next() : null);
			}
			// A sent packet matching the missing value is kept for resend, and the walk moves past
			// it.
			if(s != null && s.value() == m.value()) {
				s = (it.hasNext() ? it.next() : null);
			}
		}
	}

	/**
	 * Weights the old value 29/32 and the new 3/32; avg 2000 with new 1000 gives (58000 + 3000) >>
	 * 5 = 1906.
	 */
	private int smoothAverage(int avg, int new_val) {
		return (29*avg + 3*new_val)>>5;
	}

	/**
	 * Registration steps 0 to 5: the initiator sends the even steps and the responder the odd
	 * ones. Each side answers a step with the next one, removing its own previous step from
	 * m_sent_pkts so that it is no longer resent.
	 */
	private void processRegPkt(RegistrationPacket p, SocketAddress addr) 
                throws IOException {
		int sess_id = p.getSessionID();
		if(sess_id != m_session_id) {
                    throw new IOException(
                        "Wrong Session ID in reg packet, got=" + sess_id + 
                        " expected=" + m_session_id); 
		}
		SequenceNumber seq = p.getSequenceNum();
		m_sys_log.debug("RUDP rcvd REG seq num = " + seq.value());
		switch(seq.value()) {
                case 0: 
                        sendRegPkt(seq.increment(), addr, true);
                        break;
                case 1:
                        PacketSendInfo psi = 
                                    m_sent_pkts.remove(new SequenceNumber(0,8));
                        sendRegPkt(seq.increment(), addr, true);
                        break;
                case 2: 
                        psi = m_sent_pkts.remove(new SequenceNumber(1,8));
                        sendRegPkt(seq.increment(), addr, true);
                        break;
                case 3:
                        psi = m_sent_pkts.remove(new SequenceNumber(2,8));
                        if(psi != null) {
                                // RTT is measured from the send of step 2 and replaces the
                                // estimate outright; the same happens on the other side at step 4.
                                m_rtt = (int)(System.currentTimeMillis() - psi.send_time);
                                m_sys_log.info("RUDP Client round trip time = " + m_rtt);
                        }
                        sendRegPkt(seq.increment(), addr, true);
                        break;
                case 4:
                        psi = m_sent_pkts.remove(new SequenceNumber(3,8));
                        if(psi != null) {
                                m_rtt = (int)(System.currentTimeMillis() - psi.send_time);
                                m_sys_log.info("RUDP Server round trip time = " + m_rtt);
                        }
                        // Step 4 ends the exchange for the responder: it connects, fixes the peer
                        // address, and sends step 5 without resend.
                        if(m_socket != null && !isConnected()) {
                                connect(addr);
                        }
                        m_remote_addr = addr;
                        sendRegPkt(seq.increment(), addr, false);
                        // With a crypto manager, the responder opens the security negotiation with
                        // an offer; otherwise the channel is ready at once.
                        if(getCryptoManager() != null) {
                                Message msg = new 
                                        Message(getCryptoManager().getOfferMessage());
                                sendBytes(msg.createMessage().getBytes());
                        }
                        else {
                            m_is_setup = true;
                        }
                        break;	
                case 5:
                        psi = m_sent_pkts.remove(new SequenceNumber(4,8));
                        // The initiator completes on step 5; with a crypto manager it waits for
                        // the negotiation to set m_is_setup.
                        if(!isConnected()) {
                                connect(addr);
                        }
                        m_remote_addr = addr;
                        if(getCryptoManager() == null) {
                                m_is_setup = true;
                        }
		}
	}

	/**
	 * Registration packets carry the step as an 8-size sequence number together with the current
	 * session id.
	 */
	private void sendRegPkt(SequenceNumber seq, SocketAddress addr, boolean allow_resend) {
		sendPacket(new RegistrationPacket(seq, 0, m_session_id), 
			   seq, addr, allow_resend);
	}
	
	/**
	 * Without a socket there is nothing to read, and true is returned.
	 */
	public synchronized boolean doRead(Object attachment) throws IOException {
            if(m_socket != null) {
                return super.doRead(attachment);
            }
            return true;
	}
	
	/**
	 * Writes queued resends first, then new packets. A failed write returns false at once and
	 * leaves that packet at the head of its list for the next call.
	 */
	public synchronized boolean doWrite(Object attachment) throws IOException {
		
		// Check list of PacketSendInfo's for packets which have
		// timedout and need to be resent right away
		Iterator<PacketSendInfo> it = m_resend_pkts.iterator();
		while(it.hasNext()) {
                    PacketSendInfo p = it.next();
                    // Resend entries already confirmed by a PRP are skipped and just removed.
                    if(m_sent_pkts.containsKey(p.seq)) {
                        m_sys_log.debug("RUDP resending packet: " + p.seq);
                        if(!sendToSocket(p)) {
                                return false;
                        }
                        if(p.resend && m_listener != null) {
                            m_listener.schedulePktTimeoutCheck(
                                this, getTimeout(), p.seq);
                        }
                    }
                    it.remove();
		}
		
		// Send the packets already in the outgoing queue
		synchronized(m_outgoing_pkts) {
                    it = m_outgoing_pkts.iterator();
                    while(it.hasNext()) {
                            PacketSendInfo p = it.next();
                            // processed makes sure a packet is encrypted only once, even when its
                            // write fails and is retried later.
                            if(!p.processed) {
                                    p.pkt = processOutPacket(p.pkt);
                                    p.processed = true;
                            }
                            if(!sendToSocket(p)) {
                                    return false;
                            }
                            // Only resendable packets are tracked and get a timeout check.
                            if(p.resend) {
                                    m_sent_pkts.put(p.seq, p);
                                    if(m_listener != null) {
                                            m_listener.schedulePktTimeoutCheck( 
                                                    this, getTimeout(), p.seq);
                                    }
                            }
                            it.remove();
                    }
                    return true;
		}
	}
	
	/**
	 * Encryption only applies once setup has completed, so negotiation traffic goes out as built.
	 */
	protected Packet processOutPacket(Packet p) throws IOException {
            
            if(isSecure() && m_is_setup) {
                return encryptPacket(p);
            }

            return p;
        }
	
	/**
	 * The datagram must be written in full; a partial or zero-byte write returns false and the
	 * packet is not marked sent. Without a socket, the packet goes to m_send_queue and counts as
	 * sent.
	 */
	protected boolean sendToSocket(PacketSendInfo p) throws IOException {
		if(m_socket != null) {
			ByteBuffer buff = ByteBuffer.wrap(p.pkt.getPacketBytes());
			int sent = m_socket.send(buff, p.addr);
			if(sent != p.pkt.getPacketLength()) {
				return false;
			}
			if(sent == 0) {
				return false;
			}
			if(sent > 0) calcOutBW(sent);
		}
		else {
			m_send_queue.add(p.pkt);
		}
		p.sent();
		return true;
	}
	
	public int getRTT() {
		return m_rtt;
	}

	public int getRTTVar() {
		return m_rtt_var;
	}
	
	/**
	 * Timeout = 3·RTT + 4·variance, at least MIN_TIMEOUT; the starting values 2000 and 0 give 6000
	 * ms.
	 */
	public int getTimeout() {
		int t = (m_rtt)*3 + (m_rtt_var)*4;
		return (t < MIN_TIMEOUT ? MIN_TIMEOUT : t);
	}
	
	/**
	 * A null list is ignored; otherwise the sequencer is told under its lock.
	 */
	public void packetLost(ArrayList<SequenceNumber> packets) {
		if(packets != null) {
                    synchronized(m_sequencer) {
                            m_sequencer.packetsLost(packets);
                    }
		}
	}
	
	public SocketAddress getRemoteSocketAddress() {
            return m_remote_addr;
	}
	
	/**
	 * Sets the session id that incoming registration packets must match.
	 */
	public void listenForSession(int sess_id) {
            m_session_id = sess_id;
	}
	
	public Packet getNextToSend() {
            if(m_send_queue.isEmpty()) {
                return null;
            }
            return m_send_queue.remove(0);
	}
	
        public boolean isSetup() {
            return m_is_setup;
        }
        
	/**
	 * Without a socket, the channel counts as connected once setup is complete.
	 */
	public boolean isConnected() {
            if(m_socket == null) {
                return m_is_setup;
            }
            return super.isConnected();
        }
	
        public SocketAddress getRemoteAddress() {
            if(m_socket == null) {
                return m_remote_addr;
            }
            return super.getRemoteAddress();
        }
        
        public SocketAddress getLocalAddress() {
            if(m_socket == null) {
                return null;
            }
            return super.getLocalAddress();
        }
        
}
