package com.fennoza.protocol.udpmux;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;

import java.util.LinkedList;

/**
 * Estimates receive rate over a sliding time window and returns a new rate when arrivals fall
 * behind or packets are skipped.
 */
public class BandwidthMonitor {
	private class HistoryEntry {
		@Override
		public String toString() {
			return "History: seq="+seq+", ts="+packet_tsl;
		}
		
		public SequenceNumber seq = null;
		public int packet_size = 0;
		public int packet_tsl = 0;		// This is from the packet data.
		public int received_tsl = 0;
		public long time_received = 0;
	}
	
	private LinkedList<HistoryEntry> m_history = new LinkedList<HistoryEntry>();
	/**
	 * Window length in ms. The oldest entries are trimmed once either time total reaches this
	 * value.
	 */
	private int m_max_history = 1000; // milliseconds
	private long m_last_received_time = -1;
	
	private int m_latency_cutoff;
	private int m_bw_modifier;
	
	private int m_tsl_diff_acc = 0;
	
	/**
	 * Running byte and time totals over the entries kept in the history.
	 */
	private int m_total_stream_bytes = 0;
	private int m_total_stream_time = 0;
	private int m_total_client_bytes = 0;
	private int m_total_client_time = 0;
	
	/**
	 * Create a new bandwidth monitor with default latency threshold and 
	 * estimation modifier.
	 */
	public BandwidthMonitor() {
		this(1000, 85);
	}
	
	public BandwidthMonitor(int latency_cutoff, int bw_modifier) {
		setParams(latency_cutoff, bw_modifier);
	}
	
	public void setParams(int latency_cutoff, int bw_modifier) {
		// -200 means "keep the current value". Passing it from the constructor leaves the field at
		// 0.
		if (latency_cutoff != -200) {
			m_latency_cutoff = latency_cutoff;
		}
		if (bw_modifier != -200) {
			m_bw_modifier = bw_modifier;
		}
	}
	
	/**
	 * Inform the bandwidth monitor that a packet has been received.
	 * @param pkt {@link UDPMuxPacket} that has been received.
	 * @return -1 if no bandwidth change should be performed, or a bandwidth
	 * estimation if a bandwidth change is heuristically determined to be in
	 * order.
	 */
	public int packetReceived(UDPMuxPacket pkt) {
		boolean adjust = false;
		long curr = System.currentTimeMillis();
		// The first packet gets received_tsl 0.
		if (m_last_received_time == -1) {
			m_last_received_time = curr;
		}
		HistoryEntry h = new HistoryEntry();
		h.seq = pkt.getSequenceNum();
		h.packet_size = pkt.getPacketBytes().length;
		h.packet_tsl = pkt.getTimestamp();
		// received_tsl is the local gap since the previous arrival. packet_tsl is the value
		// carried in the packet.
		h.received_tsl = (int)(curr - m_last_received_time);
		h.time_received = curr;
		
		m_last_received_time = curr;
		
		m_total_stream_bytes += h.packet_size;
		m_total_client_bytes += h.packet_size;
		
		m_total_stream_time += h.received_tsl;
		m_total_client_time += h.packet_tsl;
		
		int tsl = 0;
		if (!m_history.isEmpty()) {
			HistoryEntry prev = m_history.getLast();
			
			if (prev != null)
			{
				// Only consecutive sequence numbers feed the accumulator. A gap or a reordering
				// requests an adjustment instead.
				if (SequenceNumber.getDistance(prev.seq, h.seq) == 1) {
					tsl = (int)(h.time_received - prev.time_received); 
					// Adds the measured gap minus packet_tsl, floored at 0. Example: a 40 ms gap
					// with packet_tsl 30 adds 10.
					m_tsl_diff_acc += tsl - h.packet_tsl;
					if (m_tsl_diff_acc < 0) {
						m_tsl_diff_acc = 0;
					}
					if (m_tsl_diff_acc > m_latency_cutoff) {
						adjust = true;
					}
				}
				else {
					// Packets were skipped
					adjust = true;
				}
			}
		}
		
		m_history.add(h);

		int stream_speed = 0;
		int client_speed = 0;
		// Keeps at least 3 entries. The totals are reduced as each entry is removed, so they
		// always match the list.
		while ((m_history.size() > 3) && ((m_total_stream_time >= m_max_history) || (m_total_client_time  >= m_max_history))) {
			HistoryEntry e = m_history.removeFirst();
			
			m_total_stream_bytes -= e.packet_size;
			m_total_client_bytes -= e.packet_size;
			
			m_total_stream_time -= e.received_tsl;
			m_total_client_time -= e.packet_tsl;
		}
				
		// bytes*8000/ms gives bits per second. Example: 12000 bytes over 1000 ms is 96000. The
		// product is taken as a long so it cannot overflow.
		stream_speed = m_total_stream_time == 0 ? 0 : (int)Math.min((long)m_total_stream_bytes*8000 / m_total_stream_time, Integer.MAX_VALUE);
		client_speed = m_total_client_time == 0 ? 0 : (int)Math.min((long)m_total_client_bytes*8000 / m_total_client_time, Integer.MAX_VALUE);
		
		if (adjust) {
			// Scales client_speed by m_bw_modifier percent. Example: 100000 * 85 / 100 = 85000.
			int res = (client_speed * m_bw_modifier) / 100;
			// The accumulator is reset only when it triggered the adjustment. A skip-triggered
			// adjustment leaves it as is.
			if (m_tsl_diff_acc > m_latency_cutoff) {
				m_tsl_diff_acc = 0;
			}
			return res;
		}
		
		return -1;
	}
}
