package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;

/**
 *  UDPDataPacket is a sequenced data packet with an 8 bit sequence number.
 *  @see UDPDataPacketParser
 */
public class UDPDataPacket extends SequencedPacket {
    /** The sync code for a UDP packet. */
    public static final int SYNC_CODE = 0xF0;

    /**
     * The sequence number is 8 bits and is written as one header byte.
     */
    public static int SEQUENCE_NUMBER_SIZE = 8;

    /**
     * The header is the sync byte plus the one-byte sequence number.
     */
    public static final int PKT_HDR_SIZE = 2;

    /**
     *  The maximum packet size for an individual packet.
     */
    public static final int MAX_PKT_SIZE = 1200;

    /**
     *  Constructs a UDPDataPacket with the provided payload field (the SYNC
     *  byte is added on access).
     *  @param  seq             the sequence number for this packet.
     *  @param  payload         the payload for this packet.
     */
    public UDPDataPacket(SequenceNumber seq, byte[] payload) {
        super(seq, payload);

        if (seq.size() != SEQUENCE_NUMBER_SIZE) throw new IllegalArgumentException("Sequence number is the wrong size: " + seq.size());
        // An empty payload is rejected, so every packet is at least 3 bytes.
        if (payload.length == 0) throw new IllegalArgumentException("Payload must be at least 1 byte.");
    }

    /**
     *  Constructs a UDPDataPacket with the provided payload field (the SYNC
     *  byte is added on access).
     *  @param  seq             the sequence number for this packet.
     *  @param  payload         the payload for this packet.
     *  @param  offset          the offset to the provided payload
     *  @param  length          the number of bytes to consider from the provided payload array
     */
    public UDPDataPacket(SequenceNumber seq, byte[] payload, int offset, int length) {
        super(seq, payload, offset, length);

        if (seq.size() != SEQUENCE_NUMBER_SIZE) throw new IllegalArgumentException("Sequence number is the wrong size: " + seq.size());
        if (payload.length == 0) throw new IllegalArgumentException("Payload must be at least 1 byte.");
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getPacketBytes() {
        // A new array is built on every call; it is not cached in m_packet_bytes.
        byte[] packet = new byte[PKT_HDR_SIZE + m_payload.length];
        packet[0] = (byte)SYNC_CODE;
        // Only the low 8 bits of the sequence value are written.
        packet[1] = (byte)((byte)m_seq.value() & 0xFF);

        System.arraycopy(m_payload, 0, packet, PKT_HDR_SIZE, m_payload.length);
        return packet;
    }

    @Override
    public int getPacketLength() {
        // For example, a 50-byte payload gives 52.
        return m_payload.length + PKT_HDR_SIZE;
    }

    /**
     *  Construct a new SequenceNumber for the construction of a UDPDataPacket.
     *  @param i    the sequence number to associate with the returned object
     *  @return a suitable sequence number for a UDPDataPacket.
     */
    public static SequenceNumber newSeq(int i) { return new SequenceNumber(i, SEQUENCE_NUMBER_SIZE); }
    
    @Override
    public String toString() { return "UDPDataPkt " + m_seq.value(); }


}
