package com.fennoza.protocol.ev_realtime;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * <CODE>EV_REALTIME</CODE> implementation of the PacketTracker class.  It considers dropping packets
 * after they reach a certain age, so that the video does not stop waiting for a packet that would
 * not have been displayed anyway.
 */
public class PacketTracker extends com.fennoza.protocol.PacketTracker
{
    /** the name of this protocol */
    public static final String NAME = "EV_REALTIME";

    /** the maximum number of fails in tracking the packet before terminating the stream */
    private static final int MAX_TRACK_FAILS = 20;


    // data structures

	/** keeps information about the packet */
	private class PacketStatus
	{
		/** the sequence number of the packet */
		public SequenceNumber m_seq;
		/** true if this packet has been received, false otherwise */
		public boolean m_received = false;
		/** the time we first requested the packet */
		public long m_first_requested = -1;
	};


    // variables

	/** a reference to a very small dummy sequence number, for use with packets that aren't sequenced */
	protected SequenceNumber m_dummy_seq = new SequenceNumber(0);

	/** the list of PacketStatuses that we track */
	protected LinkedList<PacketStatus> m_packet_status = null;

	/** the number of fails in tracking the packet(s), if this gets too high we need to terminate the stream */
	protected int m_track_fails = 0;

	
	// local functions

	/**
	 * Constructs a new PacketTracker.
	 */
    public PacketTracker()
    {
        m_packet_status = new LinkedList<PacketStatus>();
    }


    // inherit javadoc
    public synchronized boolean packetReceived(SequencedVideoPacket pkt) throws IOException
    {
        return packetReceived(pkt, pkt.getSequenceNum());
    }

	/**
	 * Indicates that the given packet has been received.  The receiver passes in the basic Packet
	 * and the full sequence number of the packet, NOT the SequencedVideoPacket.  This is because it can always
	 * construct a fake sequence number as a dummy (as players may want to have an idea of how often packets
	 * are being sent).  It updates our records.
	 *
	 * @param pkt the packet that has been received.
	 * @param pkt_seq the sequence number for this packet
	 * @return false if the packet was already recorded or is out of the tracked range, true if the list was updated
	 * @exception IOException if the receiver is no longer tracking anything remotely like the packet it receives
	 */
	public synchronized boolean packetReceived(Packet pkt, SequenceNumber pkt_seq) throws IOException
	{
		PacketStatus status = null;

		// The first packet seeds a received entry and a placeholder for the next one. Pruning
		// below then leaves only the expected next packet.
		if (m_packet_status.isEmpty())
		{
			status = new PacketStatus();
			status.m_received = true;
			status.m_seq = pkt_seq;
			m_packet_status.add(status);

			status = new PacketStatus();
			status.m_seq = pkt_seq.increment();
			m_packet_status.add(status);
		}
		else if (m_packet_status.getFirst().m_seq.equals(pkt_seq))
		{
			// received the front
			m_packet_status.getFirst().m_received = true;
		}
		else if (SequenceNumber.getDistance(m_packet_status.getLast().m_seq, pkt_seq) > 0)
		{
			// A packet beyond the end fills the gap with unreceived entries. Example: last 7,
			// packet 10 adds 8, 9 and 10, marks 10 received, then appends placeholder 11. The loop
			// always runs at least once, so status is set.
			SequenceNumber seq = m_packet_status.getLast().m_seq.increment();
			while (SequenceNumber.getDistance(seq, pkt_seq) >= 0)
			{
				status = new PacketStatus();
				status.m_seq = seq;
				m_packet_status.add(status);

				seq = seq.increment();
			}

			status.m_received = true;
			status = new PacketStatus();
			status.m_seq = seq;
			m_packet_status.add(status);
		}
		else if ((SequenceNumber.getDistance(m_packet_status.getFirst().m_seq, pkt_seq) >= 0) &&
				(SequenceNumber.getDistance(m_packet_status.getFirst().m_seq, pkt_seq) < m_packet_status.size()))
		{
			// The list index is the distance from the first entry.
			status = m_packet_status.get(SequenceNumber.getDistance(m_packet_status.getFirst().m_seq, pkt_seq));

			if (status.m_received)
			{
	            // Duplicates count as tracking failures. The count resets on each packet accepted
	            // and on clear, so only more than 20 failures in a row end the stream.
	            if (++m_track_fails > MAX_TRACK_FAILS)
			    {
			        m_track_fails = 0;
			        throw new IOException("Tracking Failed, stream error");
			    }
	            else
			        return false;
			}
			else
			{
				status.m_received = true;
			}

			// When the placeholder itself arrives, a new one is appended, so the list still ends
			// one past the highest packet seen.
			if (m_packet_status.getLast().m_seq.equals(pkt_seq))
			{
				status = new PacketStatus();
				status.m_seq = pkt_seq.increment();
				m_packet_status.add(status);
			}
		}
		else
		{
            if (++m_track_fails > MAX_TRACK_FAILS)
            {
                m_track_fails = 0;
                throw new IOException("Tracking Failed, stream error");
            }
            else
                return false;
		}

		// remove anything received from the top of our list
		Iterator<PacketStatus> it = m_packet_status.iterator();
		// Received entries are popped from the front, so the first entry is always one still
		// awaited.
		while (it.hasNext() && it.next().m_received)
			it.remove();

		// If everything was received, one entry for the expected next packet is kept.
		if (m_packet_status.isEmpty())
		{
			status = new PacketStatus();
			status.m_seq = pkt_seq.increment();
			m_packet_status.add(status);
		}

        m_track_fails = 0;
        return true;
	}

	/**
	 * Returns a set of SequenceNumbers for packets that we are missing, i.e. they have not been
     * received already.  The only catch is that we try not to request packets that have no hope
     * of being received.
	 *
	 * @return a Set (a TreeSet, to be precise) of SequenceNumbers for the packets we do not have
	 * @exception IOException if the first packet in our list has been received (this should never happen)
	 */
	public synchronized Set<SequenceNumber> getPacketsRequired() throws IOException
	{
		if (m_packet_status.isEmpty())
			return new TreeSet<SequenceNumber>();
		else if (m_packet_status.getFirst().m_received)
			throw new IOException("The first packet in our list has been received, seq = " + m_packet_status.getFirst().m_seq);

		// make sure that we are not trying to request any packets that have been sent too long ago to show up
		// let packet loss happen to the max, just to prevent much otherwise unavoidable latency
		TreeSet<SequenceNumber> packet_list = new TreeSet<SequenceNumber>();
		ArrayList<SequenceNumber> dropped_packets = null;
		// A missing entry is stamped on the first call that sees it. It is dropped on a later call
		// once more than m_packet_timeout ms have passed.
		int max_wait_time = m_packet_timeout;
		
		Iterator<PacketStatus> it = m_packet_status.iterator();
		while (it.hasNext())
		{
			PacketStatus status = it.next();
            if (!status.m_received)
			{
				if (status.m_first_requested == -1)
				    status.m_first_requested = System.currentTimeMillis();
				else if (System.currentTimeMillis() - status.m_first_requested > max_wait_time)
				{
				    if (dropped_packets == null)
				        dropped_packets = new ArrayList<SequenceNumber>();
				    
				    // add it to our list of dropped packets
				    dropped_packets.add(status.m_seq);

				    // stop waiting for it; the entry stays so list index still equals distance
				    status.m_received = true;
				    
				    // move on
				    continue;
				}

                packet_list.add(status.m_seq);
			}
		}

		// remove anything no longer awaited from the top of our list
		while (!m_packet_status.isEmpty() && m_packet_status.getFirst().m_received)
			m_packet_status.removeFirst();

		// The listener is told once per call, with all packets dropped in that call, and only if
		// there were any.
		if ((m_listener != null) && (dropped_packets != null))
		    m_listener.packetLost(dropped_packets);
		
		return packet_list;
	}

	
    /**
     * Clears this PacketTracker so that it can be started fresh on a new connection.
     */
    public synchronized void clear()
    {
        m_track_fails = 0;
        m_packet_status.clear();
    }
}
