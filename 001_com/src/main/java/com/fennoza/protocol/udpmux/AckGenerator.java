package com.fennoza.protocol.udpmux;

import com.fennoza.protocol.SequenceNumber;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class for generating acks for a receiver.
 */
public class AckGenerator {
	/**
	 * Once more than 200 arrivals are tracked, the oldest entry is dropped.
	 */
	private static final int MAX_ACK_LIST_SIZE = 200;
	
	private class AckEntry {
		AckEntry(long ts, SequenceNumber seq) {
			this.ts = ts;
			this.seq = seq;
			this.acked_count = 0;
		}
		
		@Override
		public String toString() {
			return "{"+seq.value()+", "+acked_count+"}";
		}
		
		long ts;
		int acked_count;
		SequenceNumber seq;
	}
	
	private LinkedList<AckEntry> m_ack_list = new LinkedList<AckEntry>();
	
	/**
	 * Add a packet received arrival event.
	 * @param seq SequenceNumber of the received packet.
	 */
	public synchronized void packetReceived(SequenceNumber seq) {
		
		// Newest entries go at the head, so the list runs from most recent to least recent.
		m_ack_list.addFirst(new AckEntry(System.currentTimeMillis(), seq));
		
		if (m_ack_list.size() > MAX_ACK_LIST_SIZE) {
			m_ack_list.removeLast();
		}
	}
	
	/**
	 * Generate a list of sequence numbers representing all of the most-recently
	 * received packets designated for acknowledgement behavior.
	 * @param max_acks The maximum number of times an entry can be returned 
	 * in the ack list.
	 * @return A list of acks in least-recent-to-most-recent order.
	 */
	public synchronized List<SequenceNumber> generateAcks(int max_acks) {
		// Entries are walked newest-first and each is prepended, so the result ends up
		// oldest-first.
		LinkedList<SequenceNumber> res = new LinkedList<SequenceNumber>();
		
		long now = System.currentTimeMillis();
		for (Iterator<AckEntry> it = m_ack_list.iterator(); it.hasNext(); ) {
			AckEntry e = it.next();
			
			// Stops at the first entry that has reached max_acks. Older entries behind it are
			// never returned. With max_acks <= 0 the result is always empty.
			if (e.acked_count >= max_acks) {
				return res;
			}
			res.addFirst(e.seq);
			e.acked_count++;
		}
		return res;
	}

	public synchronized void clear() {
		m_ack_list.clear();
	}	
}
