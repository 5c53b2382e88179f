package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;

import java.nio.ByteBuffer;

/**
 * ResetPacket is a one-byte packet consisting only of its sync code.
 */
public class ResetPacket extends Packet {
    /**
     *  A 7 bit sync code with the 8th bit set indicates a Reset Packet
     */
    public static final int SYNC_CODE = 0xFD;

    /**
     *  Constructs a reset packet. This class doesn't have any state.
     */
    public ResetPacket() {
        // A reset packet has no payload.
        super(null);
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getPacketBytes() {
        if (m_packet_bytes == null) {
            // getPacketLength is 1, so the cached array holds only the sync byte.
            m_packet_bytes = new byte[getPacketLength()]; // size + fixed fields

            m_packet_bytes[0] = (byte)SYNC_CODE;
        }

        return m_packet_bytes;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getPacketBytes(ByteBuffer buff) {
        // Any buffer with capacity of at least 1 works. It is cleared and flipped to hold exactly
        // the sync byte.
        if (getPacketLength() > buff.capacity()) return false;

        buff.clear();
        buff.put((byte)SYNC_CODE);

        buff.flip();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getPacketLength() {
        return 1; // 1 byte SYNC_CODE
    }
}
