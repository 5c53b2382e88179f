package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 *  Used to inform the remote party about missing packets.
 *
 *  Each PacketsRequiredPacket has a fixed section and a variable section.
 *
 *  The fixed section has the following format:
 *  <pre>
 *          ----------------------------------------------------------------------
 *         | BYTE 1    | SHORT (2 BYTES)  | SHORT (2 BYTES)  | BYTE 1          |
 *          ----------------------------------------------------------------------
 *         | 1000 0000 | Sequence Number  | Required Packet  | Offset Count    |
 *          ----------------------------------------------------------------------
 *  </pre>
 *
 *  The fixed section is followed by a variable section with 0 to 255
 *  one-byte offsets, each relative to the previous missing packet.
 */
public class PacketsRequiredPacket extends SequencedPacket {
    /** A 7 bit sync code with the 8th bit set indicates a PacketsRequiredPacket */
    public static final int SYNC_CODE = 0x80;

    /** The sequence number of the first missing packet */
    protected int m_required_packet;

    /** The offsets used to determine other missing packets */
    protected int[] m_offsets;

    /** PacketsRequiredPackets have a 16 bit sequence number */
    public static final int SEQUENCE_NUMBER_SIZE = 16;

    /**
     *  Constructs a PacketsRequiredPacket for a single missing packet (and no others).
     *  @param  seq_num  the sequence number of the PacketsRequiredPacket
     *  @param  required_packet the single missing packet
     */
    public PacketsRequiredPacket(SequenceNumber seq_num, int required_packet) {
        // An empty offset array means only required_packet is missing; the encoded packet is then
        // exactly 6 bytes.
        this(seq_num, required_packet, new int[0]);
    }
    
    /**
     *  Constructs a PacketsRequiredPacket from a seq_num, a first missing packet, and a list of offsets.
     *  @param  seq_num the sequence number of this PacketsRequiredPacket
     *  @param  required_packet  the sequence number of the first missing packet
     *  @param  offsets an array of offsets from the previous missing packet for all known missing packets
     */
    public PacketsRequiredPacket(SequenceNumber seq_num, int required_packet, int[] offsets) {
        super(seq_num, null);
        
        // Only 16-bit sequence numbers are accepted because the encoders write the value into two
        // bytes.
        if (seq_num.size() != SEQUENCE_NUMBER_SIZE) throw new IllegalArgumentException("Reverse seq number is too large");
        // required_packet must fit the unsigned 16-bit wire field, 0 to 65535.
        if (required_packet > 65535) throw new IllegalArgumentException("Initial required packet is too large");
        if (required_packet < 0) throw new IllegalArgumentException("required_packet was < 0");
        m_required_packet = required_packet;
        // The offset count goes into a single byte, so there can be at most 255 offsets.
        if (offsets.length > 255) throw new IllegalArgumentException("Too many offsets, max is 255");

        for (int i=0; i < offsets.length; i++) {
            // Each offset is written as one unsigned byte, so it must be 0 to 255.
            if (offsets[i] > 255 || offsets[i] < 0) throw new IllegalArgumentException("PR Packet offset out of range");
        }

        // The caller's array is copied, so later changes to it don't alter this packet.
        m_offsets = new int[offsets.length];
        System.arraycopy(offsets, 0, m_offsets, 0, offsets.length);
    }
    
    /**
     *  Creates a PacketsRequiredPacket from a set of SequenceNumbers.
     *  This constructor requires at least one SequenceNumber in the Set - the smallest one is used as
     *  the number from which all offsets are computed.
     *  
     *  @param  seq_num the sequence number of the PacketsRequiredPacket.
     *  @param  required_packets    the Set of missing packets to encapsulate in this PacketsRequiredPacket.
     */
    public PacketsRequiredPacket(SequenceNumber seq_num, Set<SequenceNumber> required_packets) {
        super(seq_num, null);

        // Null and empty sets are rejected because the first sorted element becomes
        // required_packet.
        if (required_packets == null) throw new IllegalArgumentException("Required packets set is null");
        if (required_packets.size() <= 0) throw new IllegalArgumentException("required packets count was <= 0");

        // Sort the required packets
        TreeSet<SequenceNumber> sorted_packets = new TreeSet<SequenceNumber>();
        // The TreeSet orders by SequenceNumber's natural ordering and drops entries that compare
        // equal.
        sorted_packets.addAll(required_packets);
    
        Iterator<SequenceNumber> it = sorted_packets.iterator();
        SequenceNumber reqd_pkt = it.next();
        m_required_packet = reqd_pkt.value();
        // Removing the first element leaves only the later packets, so the size read on the next
        // line excludes it. This removal must happen before the array is sized.
        it.remove();

        // The count and each offset are sent as one byte, so the list stops at 255 offsets or at
        // the first gap over 255; the packets left out are asked for again in a later request.
        int[] offsets = new int[Math.min(sorted_packets.size(), 255)];
        SequenceNumber prev_seq = reqd_pkt;
        int i = 0;
        while (it.hasNext() && i < offsets.length) {
            SequenceNumber current_seq = it.next();
            // Each offset is relative to the previous missing packet, not to the first. toString
            // rebuilds the list by summing offsets in order.
            int offset = SequenceNumber.getDistance(prev_seq, current_seq);
            if (offset > 255 || offset < 0) break;
            offsets[i] = offset;
            prev_seq = current_seq;

            i++;
        }
        m_offsets = new int[i];
        System.arraycopy(offsets, 0, m_offsets, 0, i);
    }

    /**
     *  @return the first missing packet for which this packet was generated
     */
    public int getRequiredPacket() {
        return m_required_packet;
    }

    /**
     *  @return the offsets of the other missing packets, each from the previous missing packet
     */
    public int[] getOffsets() {
        // Returns a copy so callers cannot modify the stored offsets.
        int[] offsets = new int[m_offsets.length];
        System.arraycopy(m_offsets, 0, offsets, 0, m_offsets.length);
        return offsets;
    }
    
    /** {@inheritDoc} */
    @Override
    public byte[] getPacketBytes() {
        // The bytes are built on the first call and cached; later calls return the same array.
        if (m_packet_bytes == null) {
            // The size is 6 fixed bytes plus one per offset, matching getPacketLength.
            m_packet_bytes = new byte[m_offsets.length + 6]; // size + fixed fields

            m_packet_bytes[0] = (byte)SYNC_CODE;
            
            // Add the sequence number to the byte array
            m_packet_bytes[1] = (byte)((m_seq.value() & 0xFF00)>>8);
            // The sequence number is big-endian, high byte first; for example, 0x1234 is written
            // as 0x12 then 0x34.
            m_packet_bytes[2] = (byte)m_seq.value();

            // Now add the initial required packet
            m_packet_bytes[3] = (byte)((m_required_packet & 0xFF00)>>8);
            m_packet_bytes[4] = (byte)m_required_packet;
            // The (byte) cast keeps the bit pattern, so a count of 200 is stored as -56 and read
            // back as 200 by the parser's unsigned read.
            m_packet_bytes[5] = (byte)m_offsets.length;

            for (int i=0; i < m_offsets.length; i++) {
                m_packet_bytes[i + 6] = (byte)m_offsets[i];
            }
        }

        return m_packet_bytes;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean getPacketBytes(ByteBuffer buff) {
        // Returns false without writing if the buffer's capacity is too small. Capacity is checked
        // rather than remaining because the buffer is cleared first.
        if (getPacketLength() > buff.capacity()) return false;

        // clear discards whatever the buffer held. The flip at the end leaves position 0 and limit
        // equal to the packet length.
        buff.clear();
        buff.put((byte)SYNC_CODE);
        // The value matches the byte-array form only while the buffer keeps ByteBuffer's default
        // big-endian order.
        buff.putShort((short)m_seq.value());
        buff.putShort((short)m_required_packet);
        buff.put((byte)m_offsets.length);
        
        for (int i=0; i < m_offsets.length; i++) {
            buff.put((byte)m_offsets[i]);
        }

        buff.flip();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getPacketLength() {
        // This must stay in step with getPacketBytes; for example, 3 offsets give 9 bytes.
        return m_offsets.length + 6; // 6 is 1 byte SYNC_CODE, 2 byte sequence number, 2 byte representing the missing packet and 1 byte for offset count
    }

    /** @return a string representation of this PR packet showing the explicit missing packets */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("[ ");
        buff.append(m_required_packet);

        // Offsets are accumulated from the first packet; for example, required 10 with offsets [2,
        // 5] prints "[ 10, 12, 17 ]".
        int acc = m_required_packet;

        for (int i=0; i < m_offsets.length; i++) {
            buff.append(", ");

            acc += m_offsets[i];
            buff.append(acc);
        }

        buff.append(" ]");
        return buff.toString();
    }

    /**
     *  Construct a new SequenceNumber for the construction of a PacketsRequiredPacket
     *  @param i    the sequence number
     *  @return a suitable sequence number for a PacketsRequiredPacket
     */
    public static SequenceNumber newSeq(int i) { return new SequenceNumber(i, SEQUENCE_NUMBER_SIZE); }
}
