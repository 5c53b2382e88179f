package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;

import java.nio.ByteBuffer;

/**
 * A reliable data packet: sync byte 0xFC, a 16-bit big-endian sequence number, and at least one
 * payload byte.
 */
public class RUDPDataPacket extends SequencedPacket {
    /** 
     *  The sync code for a reliable UDP packet.
     */
    public static final int SYNC_CODE = 0xFC;

    /**
     *  The sequence number size in bits.
     */
    public static int SEQUENCE_NUMBER_SIZE = 16;

    /**
     * The header is the sync byte plus two sequence-number bytes.
     */
    private static int HEADER_SIZE = 3;

    /**
     *  Constructs a R-UDPDataPacket with the provided payload field (the SYNC
     *  byte is added on access).
     *  @param  seq             the sequence number for this packet.
     *  @param  payload         the payload for this packet.
     */
    public RUDPDataPacket(SequenceNumber seq, byte[] payload) {
        this(seq, payload, 0, payload != null ? payload.length : 0);
    }

    /**
     *  Constructs a R-UDPDataPacket with the provided payload field (the SYNC
     *  byte is added on access).
     *  @param  seq             the sequence number for this packet.
     *  @param  payload         the payload for this packet.
     *  @param  offset          the offset to the provided payload
     *  @param  length          the number of bytes to consider from the provided payload array
     */
    public RUDPDataPacket(SequenceNumber seq, byte[] payload, int offset, int length) {
        super(seq, payload, offset, length);

        if (seq.size() != SEQUENCE_NUMBER_SIZE) throw new IllegalArgumentException("Sequence number is the wrong size: " + seq.size());
        if (payload.length == 0) throw new IllegalArgumentException("Payload must be at least 1 byte.");
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getPacketBytes() {
        // A new array is built on every call; it is not cached in m_packet_bytes.
        byte[] packet = new byte[HEADER_SIZE + m_payload.length];
        packet[0] = (byte)SYNC_CODE;
        // The sequence number is written as 16 bits
        packet[1] = (byte)((m_seq.value() & 0xFF00)>>8);
        // This is the low byte of the sequence number; with the line above, 0x1234 becomes 0x12,
        // 0x34.
        packet[2] = (byte)m_seq.value();

        System.arraycopy(m_payload, 0, packet, HEADER_SIZE, m_payload.length);
        return packet;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getPacketBytes(ByteBuffer buff) {
        // Returns false if the buffer's capacity can't hold the header plus the whole payload.
        if (getPacketLength() > buff.capacity()) return false;
        buff.clear();
        buff.put((byte)SYNC_CODE);
        buff.putShort((short)m_seq.value());
        // The whole of m_payload follows the 3-byte header.
        buff.put(m_payload);

        buff.flip();

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getPacketLength() {
        // For example, a 100-byte payload gives 103.
        return m_payload.length + HEADER_SIZE;
    }

    @Override
    public String toString() {
        return "[RUDP " + m_seq.value() + "]";
    }
}
