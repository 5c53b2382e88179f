package com.fennoza.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Orders a packet stream based on sequence number. Duplicates are dropped,
 * packets are put in order, and perhaps most importantly, packets that have
 * been lost for too long (and are not likely to arrive) are let go so that we
 * are able to continue flowing data.
 */
public class PacketSequencer {
	/**
	 * Used to store the packet and it's sequence value
	 */
	private class PacketElement {
		public SequenceNumber m_seq;
		public Packet m_packet;

		/**
		 * Records the time that the packet was added, it will be dropped from
		 * the list if we don't get the previous sequence before this packet
		 * times out.
		 */
		public long m_time_added;

		/**
		 * Constructor for a PacketElement
		 * 
		 * @param seq
		 *            - SequenceNumber of the given packet
		 * @param packet
		 *            - Packet with that sequence number, or null if missing
		 */
		public PacketElement(SequenceNumber seq, Packet packet) {
			m_seq = seq;
			m_packet = packet;
			m_time_added = System.currentTimeMillis();
		}
	}

	/**
	 * LinkedList containing the ordered list of packets. As the buffer grows
	 * larger, packets at the end that are missing will eventually get dropped
	 * after being waiting for too long.
	 */
	private LinkedList<PacketElement> m_packet_buffer = new LinkedList<PacketElement>();

	/**
	 * How long we will allow a packet to block others
	 */
	private int m_packet_timeout;

	/**
	 * Constructor for the PacketSequence object, initializes the packet timeout
	 * value
	 */
	public PacketSequencer() {
		m_packet_timeout = Integer.parseInt(Configuration.getProperty("packet_timeout"));
	}

	/**
	 * Adds the packet to the ordered list of packets.
	 * 
	 * @param seq
	 *            - SequenceNumber to add
	 * @param packet
	 *            - Packet associated with that SequenceNumber
	 */
	private void add(SequenceNumber seq, Packet packet) {
		// Shift binds looser than minus, so this is 1 << (size - 1). For example, seq.size() of 16
		// clears the buffer once it reaches 32768 slots.
		if (m_packet_buffer.size() == 1 << seq.size() - 1)
			reset();

		// The first packet seeds the buffer with its own slot and an empty slot for the next
		// expected number. After every add, the last slot is an empty placeholder one past the
		// newest number seen.
		if (m_packet_buffer.isEmpty()) {
			m_packet_buffer.add(new PacketElement(seq, packet));
			m_packet_buffer.add(new PacketElement(seq.increment(), null));

			return;
		}

		int distance = SequenceNumber.getDistance(m_packet_buffer.getFirst().m_seq, seq);
		if (distance < 0) // Packet received is older than oldest packet in
							// buffer, just ignore it - it's too old.
			return;

		// At or past the placeholder, empty slots are appended up to seq, the last slot is filled,
		// and a new placeholder is added. For example, last 5 and seq 8 appends 6, 7 and 8; slots
		// 5 to 7 stay empty and 9 is appended.
		if (seq.compareTo(m_packet_buffer.getLast().m_seq) >= 0) {
			SequenceNumber x = m_packet_buffer.getLast().m_seq.increment();
			while (seq.compareTo(m_packet_buffer.getLast().m_seq) > 0) {
				m_packet_buffer.add(new PacketElement(x, null));
				x = x.increment();
			}

			m_packet_buffer.getLast().m_packet = packet;
			m_packet_buffer.getLast().m_time_added = System.currentTimeMillis();

			m_packet_buffer.add(new PacketElement(seq.increment(), null));
		} else {
			// Inside the window, the matching slot is filled and its timeout restarts. A duplicate
			// simply replaces the stored packet.
			ListIterator<PacketElement> it = m_packet_buffer.listIterator(m_packet_buffer.size());
			while (it.hasPrevious()) {
				PacketElement pe = it.previous();

				if (pe.m_seq.equals(seq)) {
					pe.m_packet = packet;
					pe.m_time_added = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Add a packet received over the wire.
	 * 
	 * @param packet
	 *            - Packet received
	 */
	public void add(Packet packet) {
		if (packet instanceof SequencedVideoPacket)
			add(((SequencedVideoPacket) packet).getSequenceNum(), packet);
		else if (packet instanceof SequencedPacket)
			add(((SequencedPacket) packet).getSequenceNum(), packet);
	}

	/**
	 * Retrieves the next packet in the sequence buffer. If the packet we're
	 * looking for has been missing too long, it gets dropped.
	 * 
	 * @return Next packet in the sequence
	 */
	public Packet getNextPacket() {
		// Expired leading slots are dropped whether they are empty or filled. The packet returned
		// stays in the buffer until clearNextPacket removes it.
		long time = System.currentTimeMillis();
		for (Iterator<PacketElement> it = m_packet_buffer.iterator(); it.hasNext();) {
			PacketElement next = it.next();
			SequenceNumber seq = next.m_seq;

			if (time - next.m_time_added > m_packet_timeout)
				it.remove();
			else if (next.m_packet != null)
				return next.m_packet;
			else
				// if no packet return null
				return null;
		}
		return null;
	}

	/**
	 * Collects consecutive filled slots up to the first live gap without removing them.
	 * clearSegment removes them afterwards.
	 */
	public ArrayList<Packet> getNextSegment() {
		ArrayList<Packet> packets = new ArrayList<Packet>();
		long time = System.currentTimeMillis();
		for (Iterator<PacketElement> it = m_packet_buffer.iterator(); it.hasNext();) {
			PacketElement next = it.next();
			SequenceNumber seq = next.m_seq;

			if (time - next.m_time_added > m_packet_timeout)
				it.remove();
			else if (next.m_packet != null)
				packets.add(next.m_packet);
			else
				// if no packet return packets
				return packets;
		}

		return packets;
	}

	/**
	 * Called to remove the packet(s) associated with the next segment
	 */
	public void clearSegment() {
		// Removes leading filled or expired slots and stops at the first empty slot still within
		// its timeout.
		if (m_packet_buffer.isEmpty())
			return;

		long time = System.currentTimeMillis();

		for (Iterator<PacketElement> it = m_packet_buffer.iterator(); it.hasNext();) {
			PacketElement to_remove = it.next();
			if (to_remove.m_packet == null && (time - to_remove.m_time_added) <= m_packet_timeout)
				break;
			it.remove();
		}
	}

	/**
	 * Called to remove the packet associated with the next sequence number
	 */
	public void clearNextPacket() {
		// Removes the head slot whether or not it holds a packet. Pairs with getNextPacket.
		if (!m_packet_buffer.isEmpty())
			m_packet_buffer.removeFirst();
	}

	/**
	 * Resets the status of the sequencer. This list will now look as it did
	 * when it was created for the first time
	 */
	public void reset() {
		m_packet_buffer.clear();
	}

	/**
	 * Remove the sequence numbers from the PacketSequencer's queue so that it
	 * won't wait for packets that have been lost
	 * 
	 * @param pkts
	 *            - list of packets that were lost
	 */
	public void packetsLost(List<SequenceNumber> pkts) {
		// Matching slots are removed wherever they sit, so the sequencer stops waiting on them.
		if (pkts == null)
			return;

		for (SequenceNumber s : pkts) {
			for (Iterator<PacketElement> it = m_packet_buffer.iterator(); it.hasNext();) {
				if (it.next().m_seq.equals(s))
					it.remove();
			}
		}
	}

	/**
	 * Checks if the sequencer holds any packet
	 * 
	 * @return
	 *         <p>
	 *         true - at least one packet is waiting in the buffer
	 *         </p>
	 *         <p>
	 *         false - no packets are waiting
	 *         </p>
	 */
	public boolean hasData() {
		// True if any slot holds a packet, even one behind a gap that getNextPacket would still
		// wait on.
		for (Iterator<PacketElement> it = m_packet_buffer.iterator(); it.hasNext();) {
			PacketElement next = it.next();
			if (next.m_packet != null) {
				Slf4jLoggerManager.getSystemLogger().debug("Packet seq has data: " + m_packet_buffer.size());

				return true;
			}
		}

		Slf4jLoggerManager.getSystemLogger().debug("Packet seq doesn't have data: " + m_packet_buffer.size());

		return false;
	}
}
