package com.fennoza.protocol.ev_realtime;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <CODE>EV_REALTIME</CODE> implementation of the PacketRequestTracker class.
 * <br><BR>
 * This implementation acts on requests for missing packets.  A requested packet is resent once
 * a certain number of sent packets have been acked since it was last sent.
 */
public class PacketRequestTracker extends com.fennoza.protocol.PacketRequestTracker
{
    /** the name of this protocol */
    public static final String NAME = "EV_REALTIME";


    /** the last PacketsRequiredPacket we received, used to avoid resending old requests */
    private SequenceNumber m_last_request;
    /** a map of the packets that have been sent and not yet acked, maps seq to slot */
    private HashMap<SequenceNumber, SequenceNumber> m_nacked_packets;
    /** a map of the time when the packets were last sent */
    private HashMap<SequenceNumber, Long> m_nacked_timestamps;
    /** the next slot to record something in m_nacked_packets */
    private SequenceNumber m_next_send_slot;
    /** the index of the slot for the highest packet we've seen acked in */
    private SequenceNumber m_highest_acked_slot;
    /** the size of the video's sequence numbering space */
    private int m_video_seq_size = -1;


    /**
     * Constructs a new PacketRequestTracker.
     */
    public PacketRequestTracker()
    {
        // The constructor reuses clear() so that first use and reset start from the same state.
        clear();
    }


    // inherit javadoc
    public ArrayList<SequenceNumber> packetRequestReceived(PacketsRequiredPacket p)
    {
        // is this from a previous request?
        if (m_last_request == null)
            m_last_request = p.getSequenceNum();
        else
        { // yes, ignore it
            // Requests whose sequence number is not after the last accepted one are stale or
            // duplicated; they get an empty list and change no state.
            if (p.getSequenceNum().compareTo(m_last_request) <= 0)
                return new ArrayList<SequenceNumber>();
            else
                m_last_request = p.getSequenceNum();
        }

        // The missing list is first_seq followed by cumulative offsets. Example: first 10, offsets
        // {2, 3} gives 10, 12, 15.
        int first_seq = p.getRequiredPacket();
        int[] offsets = p.getOffsets();
        ArrayList<SequenceNumber> missing_packets = new ArrayList<SequenceNumber>();

        missing_packets.add(new SequenceNumber(first_seq, m_video_seq_size));
        SequenceNumber current_seq = new SequenceNumber(first_seq, m_video_seq_size);
        for(int i = 0; i < offsets.length; i++)
        {
            current_seq = current_seq.increment(offsets[i]);
            missing_packets.add(current_seq);

        }

        // prune out the packets that have been acked
        Iterator i = m_nacked_packets.keySet().iterator();
        while(i.hasNext())
        {
            SequenceNumber seq = (SequenceNumber)i.next();
            // A tracked packet counts as acked when it is absent from the request and before its
            // last listed packet; packets after that point are left undecided.
            if (!missing_packets.contains(seq) && (SequenceNumber.getDistance(seq, current_seq) > 0))
            {
                // update m_highest_acked_slot
                if (m_highest_acked_slot == null)
                    m_highest_acked_slot = m_nacked_packets.get(seq);
                else
                {
                    SequenceNumber acked_slot = m_nacked_packets.get(seq);
                    if (SequenceNumber.getDistance(m_highest_acked_slot, acked_slot) > 0)
                        m_highest_acked_slot = acked_slot;
                }

                // remove any record of this packet
                i.remove();
                m_nacked_timestamps.remove(seq);
            }
        }

        // count up all the packets the user wants (and we did nack) that we should resend
        ArrayList<SequenceNumber> packets_to_resend = new ArrayList<SequenceNumber>();
        i = missing_packets.iterator();
        // Until some ack has been seen, nothing is resent.
        while(i.hasNext() && (m_highest_acked_slot != null))
        {
            SequenceNumber seq = (SequenceNumber)i.next();
            SequenceNumber slot = m_nacked_packets.get(seq);
            if (slot == null)
                continue;
            int dist = SequenceNumber.getDistance(slot, m_highest_acked_slot);

            // The property is parsed on every request. Example: threshold 3, slot 5, highest acked
            // slot 8 gives a distance of 3, so the packet is resent.
            if (dist >= Integer.parseInt(Configuration.getProperty("request_before_resend")))
                packets_to_resend.add(seq);
        }

        return packets_to_resend;
    }

    /**
     * Resets the internal state.
     */
    public void clear()
    {
        m_last_request = null;
        m_nacked_packets = new HashMap<SequenceNumber, SequenceNumber>();
        m_nacked_timestamps = new HashMap<SequenceNumber, Long>();
        m_next_send_slot = new SequenceNumber(0, 16);
        m_highest_acked_slot = null;
    }

    /**
     * Records that a packet has been sent which requires acking, so that we can keep track of the sequence numbers
     * AND the number of acks that have gone past since we last sent the packet.
     *
     * @param p the packet that has been sent
     */
    public void packetSent(SequencedVideoPacket p)
    {
        // Sending again overwrites the slot and time, so the ack count restarts from this send.
        m_nacked_packets.put(p.getSequenceNum(), m_next_send_slot);
        m_next_send_slot = m_next_send_slot.increment();
        m_nacked_timestamps.put(p.getSequenceNum(), new Long(System.currentTimeMillis()));
    }

    /**
     * First determines whether it can resend the given packet.  This avoids recreating packets that will
     * not be resent anyway.
     *
     * @param p the packet to resend
     * @return true if the packet has been resent, false if it is not awaiting an ack
     */
    public boolean resendPacket(SequencedVideoPacket p)
    {
        if(p==null)
            return false;

        // Only packets still awaiting an ack are recorded as sent again; acked or unknown ones
        // return false.
        if (m_nacked_packets.containsKey(p.getSequenceNum()))
        {
            packetSent(p);
            return true;
        }
        else
            return false;
    }

    /**
     * Sets the sequence size, this should be equal to the size of the sequence number space of the video
     * packets.
     *
     * @param seq_size the size of the video's sequence numbers
     */
    protected void setSeqSize(int seq_size)
    {
        if (seq_size <= 0)
            throw new IllegalArgumentException("Video sequence number size can't be <= 0");

        m_video_seq_size = seq_size;
    }
}
