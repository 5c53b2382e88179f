/*
 * Receives video over UDP and sends feedback to the sender. doRead pulls parsed packets from the
 * base channel. It passes each video packet to a bandwidth monitor and a sequence tracker, queues
 * the accepted ones for readPacket, and answers keep-alive messages. It then sends one datagram
 * that can carry a packets-required request, a bandwidth adjust request, or both joined together.
 * Losses reported by the tracker are passed to an optional listener. doRead and
 * sendBandwidthAdjust share one bandwidth sequence counter and one rate-limit timestamp.
 */
package com.fennoza.protocol.udp;

import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.LostPacketListener;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketTracker;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.udp.packets.BandwidthAdjustPacket;
import com.fennoza.protocol.udp.packets.KeepAlivePacket;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;

public class UDPVideoReceiverChannel
	extends UDPDataChannel
	implements LostPacketListener
{
	/**
	 * FIFO of video packets the tracker accepted; only doRead adds to it and only readPacket
	 * removes from it.
	 */
	private LinkedList<VideoPacket> m_video_packets =
		new LinkedList<VideoPacket>();
	private PacketTracker m_tracker;
	private BandwidthMonitor m_monitor;
	private LostPacketListener m_listener;
	
	/**
	 * Both counters are 16-bit, start at a random value and are replaced by their increment after
	 * each packet that uses them.
	 */
	private SequenceNumber m_prp_seq;
	private SequenceNumber m_bap_seq;
	/**
	 * Time in ms of the last bandwidth request; -1 means none has been sent, so the first request
	 * is never throttled.
	 */
	private long m_last_bw_request;
	
	public UDPVideoReceiverChannel()
		throws IOException
	{
		// Integer.parseInt throws NumberFormatException if either configuration property is
		// missing or not an integer.
		this(null,
				Integer.parseInt(Configuration.getProperty("max_latency")),
				Integer.parseInt(Configuration.getProperty("bandwidth_modifier")),
				true
				);
		
	}
	
	public UDPVideoReceiverChannel( boolean drain_socket )
		throws IOException
	{
		this(null,
				Integer.parseInt(Configuration.getProperty("max_latency")),
				Integer.parseInt(Configuration.getProperty("bandwidth_modifier")),
				drain_socket
				);
		
	}	
	
	public UDPVideoReceiverChannel( int max_latency, int bandwidth_modifier )
		throws IOException
	{
		this(null,max_latency,bandwidth_modifier,true);
	}
	
	public UDPVideoReceiverChannel( DatagramChannel channel,
									int max_latency,
									int bandwidth_modifier,
									boolean drain_socket
									)
		throws IOException
	{
		super(channel,drain_socket);
		m_tracker = PacketTracker.newInstance();
		// The tracker reports losses back through packetLost, which forwards them to m_listener.
		m_tracker.setLostListener(this);
		m_monitor = BandwidthMonitor.newInstance(max_latency, bandwidth_modifier);
		// Math.random()*65535.0 truncated to int gives a start value from 0 to 65534.
		m_prp_seq = new SequenceNumber((int)(Math.random()*65535.0), 16);
		m_bap_seq = new SequenceNumber((int)(Math.random()*65535.0), 16);
		m_last_bw_request = -1;
		m_listener = null;
	}
	
	public void setLostListener( LostPacketListener listener ) {
		m_listener = listener;
	}
	
	/**
	 * Returns false only when the base read fails; otherwise returns true, or throws IOException
	 * when the tracker needs more than 50 packets.
	 */
	public boolean doRead(Object attachment)
		throws IOException
	{
		if ( super.doRead(attachment) ) {
			int new_bandwidth = -1;
			Packet p;
			boolean no_bail = false;
			while ( (p = super.readPacket()) != null) {
				// queue accepted video packets for readPacket()
				if (p instanceof UDPVideoPacket) {
					// The monitor sees every video packet, even ones the tracker rejects; the last
					// positive value in the batch wins.
					int bw = m_monitor.packetReceived((UDPVideoPacket)p);
					if ( bw > 0 )
						new_bandwidth = bw;
					// Packets the tracker rejects are not queued and do not count as accepted.
					if ( m_tracker.packetReceived((SequencedVideoPacket)p) ) {
						no_bail = true;
						m_video_packets.add((VideoPacket)p);
					}
				} else if ( p instanceof KeepAlivePacket && ((KeepAlivePacket)p).isMessage() ) {
					super.sendPacket(new KeepAlivePacket(false));
				}
			}
			// When nothing was accepted, neither a request nor a bandwidth adjust is sent, even if
			// the monitor proposed a new bandwidth.
			if ( !no_bail )
				return true; // no video packet was accepted
			
			Set<SequenceNumber> packets_required = m_tracker.getPacketsRequired();
			
			Packet send_packet = null;
			if ( packets_required != null && packets_required.size() > 0 ) {
				// At 51 or more missing packets the tracker is cleared and nothing is sent; at 50
				// a normal request goes out.
				if ( packets_required.size() > 50 ) {
					Slf4jLoggerManager.getSystemLogger().warn(
							"Number of packets required is too high, resetting: " + packets_required.size()
							);
					m_tracker.clear();
					throw new IOException("Too Many PRPs");
				}
				
				PacketsRequiredPacket prp = new PacketsRequiredPacket(m_prp_seq,packets_required);
				m_prp_seq = m_prp_seq.increment();
				if ( packets_required.size() > 1 ) {
				}
				// The request bytes are wrapped in a plain Packet so the bandwidth adjust bytes
				// can be appended below.
				send_packet = new Packet(prp.getPacketBytes());
			}
			
            // The delay is read again on every call and compared in ms, so configuration changes
            // take effect without a restart.
            int bw_interval = Integer.parseInt(Configuration.getProperty("bandwidth_request_delay"));
            // With a delay of 1000 and the last request at 5000 ms, a value at 5800 is skipped and
            // one at 6001 is sent; exactly 1000 ms is skipped because the test is strict.
            if ( new_bandwidth != -1 &&
				(m_last_bw_request == -1 || 
				 (System.currentTimeMillis()) - m_last_bw_request > bw_interval) 
				)
			{
				BandwidthAdjustPacket bap = new BandwidthAdjustPacket(m_bap_seq, new_bandwidth);
				m_bap_seq = m_bap_seq.increment();
				m_last_bw_request = System.currentTimeMillis();
				
				// The monitor is told that a change was requested, so it can account for the
				// pending adjustment.
				m_monitor.changeRequested();
				
				// The combined datagram is the request bytes followed by the 7 bandwidth adjust
				// bytes.
				if ( send_packet != null ) {
					int current_length = send_packet.getPacketBytes().length;
					int bap_length     = bap.getPacketBytes().length;
					byte[] bytes = new byte[current_length+bap_length];
					System.arraycopy(send_packet.getPacketBytes(), 0, bytes, 0, current_length);
					System.arraycopy(bap.getPacketBytes(), 0, bytes, current_length, bap_length);
					send_packet = new Packet(bytes);
				} else {
					send_packet = new Packet(bap.getPacketBytes());
				}
				
			}
			
			if ( send_packet != null ) {
				super.sendPacket(send_packet);
			}
			
			return true;
		}
		return false;
	}
	
	public boolean doWrite(Object attachment)
		throws IOException
	{
		return super.doWrite(attachment);
	}
	
	/**
	 * Returns the oldest accepted video packet, or null when the queue is empty.
	 */
	public VideoPacket readPacket() {
		if ( m_video_packets.size() > 0 )
			return m_video_packets.removeFirst();
		return null;
	}
	
	/**
	 * Uses the same throttle and counter as doRead, but requires a positive value, sends the
	 * adjust packet alone and does not call changeRequested.
	 */
	public void sendBandwidthAdjust( int new_bandwidth )
		throws IOException
	{
		int bw_interval = Integer.parseInt(Configuration.getProperty("bandwidth_request_delay"));
		if ( new_bandwidth > 0 && 
			 (m_last_bw_request == -1 ||
			(System.currentTimeMillis()) - m_last_bw_request > bw_interval) 
			)
		{
			BandwidthAdjustPacket bap = new BandwidthAdjustPacket(m_bap_seq, new_bandwidth);
			m_bap_seq = m_bap_seq.increment();
			m_last_bw_request = System.currentTimeMillis();
			super.sendPacket(bap);			
		} else {
			// Before any request has been sent, the logged interval is the current time plus one,
			// because m_last_bw_request is -1.
			Slf4jLoggerManager.getSystemLogger().debug(
					"Not sending bandwidth adjust: " + new_bandwidth + ", interval = " + (System.currentTimeMillis() - m_last_bw_request) + " ms"
					);
			
		}
	}
	
	public Protocol getProtocol() {
		return Protocol.EV_UDP;
	}

	public BandwidthMonitor getBandwidthMonitor() {
		return m_monitor;
	}

	/**
	 * Tracker callback; the list is dropped when no listener has been set.
	 */
	public void packetLost(ArrayList<SequenceNumber> packets) {
		if ( m_listener != null ) {
			m_listener.packetLost(packets);
		}		
	}

	
	/**
	 * The constructor always sets m_monitor, so the 0 fallback is reached only if that changes.
	 */
	public int getStreamBW() {
		return (m_monitor != null)?m_monitor.getStreamBandwidth():0;
	}

	public int getClientBW() {
		return (m_monitor != null)?m_monitor.getClientBandwidth():0;
	}
}
