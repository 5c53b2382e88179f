/*
 * Sends video over UDP and handles the receiver's feedback. sendPacket records every video packet
 * in a request tracker so that later packets-required requests can be matched. doRead drains one
 * batch of incoming packets. It merges every resend list, keeps the newest bandwidth adjust and
 * answers keep-alive messages. After the batch it calls the resend listener and the bandwidth
 * listener at most once each. resendPacket goes through the priority send path, and only when the
 * tracker allows it.
 */
package com.fennoza.protocol.udp;

import com.fennoza.protocol.BandwidthAdjustListener;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketRequestTracker;
import com.fennoza.protocol.PacketResendListener;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udp.packets.BandwidthAdjustPacket;
import com.fennoza.protocol.udp.packets.KeepAlivePacket;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;

public class UDPVideoSenderChannel
	extends UDPDataChannel
{
	private PacketRequestTracker m_request_tracker;
	/**
	 * Sequence of the last accepted bandwidth adjust; null until the first one arrives, so the
	 * first is always accepted.
	 */
	private SequenceNumber m_last_bwp_seq;
	private BandwidthAdjustListener m_bandwidth_listener;
	private PacketResendListener m_resend_listener;
	/**
	 * Time in ms of the last packets-required request; 0 means none has been received.
	 */
	private long m_last_request_ts = 0;
	
	public UDPVideoSenderChannel()
		throws IOException
	{
		this(null,true);
	}
	
	public UDPVideoSenderChannel( boolean drain_socket )
		throws IOException
	{
		this(null,drain_socket);
	}	
	
	public UDPVideoSenderChannel( DatagramChannel channel, boolean drain_socket )
		throws IOException
	{
		super(channel,drain_socket);
		m_request_tracker = PacketRequestTracker.newInstance(16);
		m_last_bwp_seq = null;
	}
	
	public void setBandwidthListener( BandwidthAdjustListener bandwidth_listener ) {
		m_bandwidth_listener = bandwidth_listener;
	}
	
	public void setResendListener( PacketResendListener resend_listener ) {
		m_resend_listener = resend_listener;
	}
	
	public boolean sendPacket(Packet packet)
		throws BufferOverflowException, IOException
	{
		// Only video packets are recorded; other packets pass straight to the base channel.
		if ( packet instanceof UDPVideoPacket ) {
			m_request_tracker.packetSent((UDPVideoPacket)packet);
		}
		return super.sendPacket(packet);
	}
	
	public boolean resendPacket(UDPVideoPacket packet)
		throws BufferOverflowException, IOException
	{
		// Returns false and sends nothing when the tracker refuses the resend.
		if ( m_request_tracker.resendPacket(packet) ) {
			super.sendPriorityPacket((Packet)packet);
			return true;
		}
		return false;
	}
	
	public boolean doRead(Object attachment)
		throws IOException
	{
		boolean res = super.doRead(attachment);
		// When not connected, queued packets are left unread and no listener is called.
		if ( !super.isConnected() ) {
			return res;
		}
		
		// The lists from all requests in the batch are gathered, each packet once.
		ArrayList<SequenceNumber> packets_to_resend = new ArrayList<SequenceNumber>();
		int new_bandwidth = -1;
		Packet p;
		while ( (p = readPacket()) != null) {
			if ( p instanceof PacketsRequiredPacket ) {
				PacketsRequiredPacket prp = (PacketsRequiredPacket)p;
				ArrayList<SequenceNumber> requested = m_request_tracker.packetRequestReceived(prp);
				// removeAll then addAll keeps each sequence once and moves repeats to the end:
				// with [5,6] and a request for [6,7] the list becomes [5,6,7].
				packets_to_resend.removeAll(requested);
				packets_to_resend.addAll(requested);
				if ( requested.size() > 0 || prp.getOffsets().length > 0 ) {
				} else {
				}
				// The timestamp is updated for every request, including empty ones.
				m_last_request_ts = System.currentTimeMillis();
			} else if ( p instanceof BandwidthAdjustPacket ) {
				SequenceNumber seq = ((BandwidthAdjustPacket)p).getSequenceNum();
				// A distance of zero or less is ignored: after 10, a second 10 is skipped and 11
				// is taken; a later accepted adjust in the same batch overrides an earlier one.
				if ( (m_last_bwp_seq != null) &&
					 (SequenceNumber.getDistance(m_last_bwp_seq,seq) <= 0) )
				{
					// ignore stale or repeated adjustments
					continue;
				}
				new_bandwidth = ((BandwidthAdjustPacket)p).getBandwidth();
				m_last_bwp_seq = seq;
			} else if ( p instanceof KeepAlivePacket ) {
				if ( ((KeepAlivePacket)p).isMessage() ) {
					super.sendPacket(new KeepAlivePacket(false));					
				}
				// keep-alive responses are dropped
			} else {
				Slf4jLoggerManager.getSystemLogger().warn(
						"Got an unexpected packet type from UDP channel: " + p
						);
			}
		}

		if ( (m_resend_listener != null) && 
			 (packets_to_resend != null) &&
			 (packets_to_resend.size() > 0) )
		{
			// One callback per doRead carries the merged list from the whole batch.
			m_resend_listener.resendPackets(packets_to_resend);
		}
		if ( (m_bandwidth_listener != null) &&
			 new_bandwidth != -1 )
		{
			m_bandwidth_listener.adjustBandwidth(new_bandwidth);
		}
		
		return res;
	}

	public Protocol getProtocol() {
		return Protocol.EV_UDP;
	}

	/**
	 * Returns 0 when no request has been received yet.
	 */
	public long getTimeSinceLastRequest() {
		if ( m_last_request_ts == 0 )
			return 0;
		return System.currentTimeMillis() - m_last_request_ts;
	}
	
}
