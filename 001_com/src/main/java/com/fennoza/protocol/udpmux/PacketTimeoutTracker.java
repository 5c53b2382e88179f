package com.fennoza.protocol.udpmux;

import com.fennoza.protocol.SequenceNumber;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a class that tracks packets that have been sent by some logical
 * channel and that can be timed out if too much time has passed.
 * 
 * Each packet passed to packetSent() is given a deadline of
 * System.currentTimeMillis plus its 'timeout' parameter.
 * 
 */
public class PacketTimeoutTracker {

	// This keeps track of the seq number/deadline of each sent packet.
	private LinkedList<PacketTimeoutEntry<SequenceNumber,Long>> m_sent_packets = 
		new LinkedList<PacketTimeoutEntry<SequenceNumber,Long>>();
	
	/**
	 * The packetSent() method accepts a seq number of the packet that was
	 * just sent, and a 'timeout' for that packet that represents the
	 * difference between the current time of this machine, in milliseconds,
	 * and the time that this packet should be declared as timed out.
	 * 
	 * This tracker is in charge of keeping track of all of the packets
	 * that have been sent but have not been declared as timed out/acked.
	 * 
	 * @param seq sequence number that keeps track of the packet.
	 * @param timeout the duration, in milliseconds, starting from right now,
	 * when this packet should be timed out.
	 */
	public void packetSent(SequenceNumber seq, long timeout) {
		synchronized(m_sent_packets) {
			// Entries are appended in call order. They are ordered by deadline only if each
			// timeout is at least the previous one's.
			m_sent_packets.add(
					new PacketTimeoutEntry<SequenceNumber, Long>(seq, timeout+System.currentTimeMillis()));
		}
	}
	
	/**
	 * Acks a message with the given seq. If the given seq is in the
	 * send queue, it is removed, otherwise nothing is done.
	 * @param seq
	 */
	public void packetAcked(SequenceNumber seq) {
		synchronized(m_sent_packets) {
			for (Iterator<PacketTimeoutEntry<SequenceNumber,Long>> it =
					m_sent_packets.iterator();
				it.hasNext();) {
				PacketTimeoutEntry<SequenceNumber,Long> e = it.next();
				// Only the first matching entry is removed. A sequence number sent twice needs two
				// acks.
				if (seq.equals(e.getKey())) {
					it.remove();
					return;
				}
			}
		}
	}
	
	/**
	 * Remove all of the packets in this tracker that have timed out.
	 * @return a list of the SequenceNumbers whose packet has timed out, or
	 * an empty list if no packets have timed out.
	 */
	public List<SequenceNumber> getTimeouts() {
		long now = System.currentTimeMillis();
		List<SequenceNumber> res = new LinkedList<SequenceNumber>();
		
		synchronized(m_sent_packets) {
			
			// Remove all of the packets that have timed out
			for (
					Iterator<PacketTimeoutEntry<SequenceNumber,Long>> it =
					m_sent_packets.iterator();
					it.hasNext();
			) {
				PacketTimeoutEntry<SequenceNumber,Long> e = it.next();
				// Strictly greater: an entry is not timed out at exactly its deadline.
				if (now > e.getValue()) {
					// This packet has timed out, add the sequence number
					// to the return list and remove this entry from
					// the timeout list.
					res.add(e.getKey());
					it.remove();
				}
			}
		}
		
		return res;
	}
	
	/**
	 * @return System time, in milliseconds, of when the oldest tracked entry
	 * times out, or -1 if there are no entries.
	 */
	public long getNextTimeout() {
		synchronized(m_sent_packets) {
			if (m_sent_packets.isEmpty()) {
				return -1;
			}
			
			// Returns the deadline of the first-added entry. This is the earliest deadline only
			// when entries were added in deadline order.
			return m_sent_packets.getFirst().getValue();
		}
	}

}
