package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;

import java.nio.ByteBuffer;

/**
 *  RegistrationPacket carries the session ID used by the sender.
 */
public class RegistrationPacket extends SequencedVideoPacket {
    /** RegistrationPackets include a VideoTimeStamp */
    public static final int SYNC_CODE = 0xE0;

    /**
     * The sequence number is 8 bits and is written as a single byte.
     */
    public static final int SEQUENCE_NUMBER_SIZE = 8;

    /** Session ID */
    protected int m_session_id;

    /**
     *  Constructs a reg packet.
     *  @param seq_num  the sequence number for this packet
     *  @param time_stamp   the session time stamp for this packet
     *  @param session_id   the session id for this packet
     */
    public RegistrationPacket(SequenceNumber seq_num, int time_stamp, int session_id) {
        // The payload is null; the time stamp and session id are the only fields.
        super(seq_num, time_stamp, null);

        if (seq_num.size() != SEQUENCE_NUMBER_SIZE) throw new IllegalArgumentException("seq_num size isn't correct: " + seq_num.size() + ", " + SEQUENCE_NUMBER_SIZE);
        if (time_stamp < 0) throw new IllegalArgumentException("time_stamp was < 0");
        // The time stamp must be 0 to 0xFFFF to fit its two-byte field.
        if (time_stamp > 0xFFFF) throw new IllegalArgumentException("time_stamp was too large");
        // Negative session ids are rejected. The parser clears the sign bit, so any value it reads
        // passes this check.
        if (session_id < 0) throw new IllegalArgumentException("session_id was < 0");

        m_session_id = session_id;
    }

    /**
     *  @return the session id for this registration packet
     */
    public int getSessionID() {
        return m_session_id;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getPacketBytes() {
        // The bytes are built on the first call and cached; later calls return the same array.
        if (m_packet_bytes == null) {
            m_packet_bytes = new byte[8]; // size + fixed fields

            m_packet_bytes[0] = (byte)SYNC_CODE;
            // The cast keeps only the low 8 bits of the sequence value.
            m_packet_bytes[1] = (byte)m_seq.value();
            m_packet_bytes[2] = (byte)(m_time_stamp >> 8);
            m_packet_bytes[3] = (byte)(m_time_stamp);

            // The session id is big-endian, most significant byte first; for example, 0x01020304
            // is written as 01 02 03 04.
            m_packet_bytes[4] = (byte)(m_session_id >> 24);
            m_packet_bytes[5] = (byte)(m_session_id >> 16);
            m_packet_bytes[6] = (byte)(m_session_id >> 8);
            m_packet_bytes[7] = (byte)(m_session_id >> 0);
        }

        return m_packet_bytes;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getPacketBytes(ByteBuffer buff) {
        // Returns false if the buffer's capacity is below the fixed 8 bytes.
        if (getPacketLength() > buff.capacity()) return false;

        buff.clear();
        buff.put((byte)SYNC_CODE);
        buff.put((byte)m_seq.value());
        buff.putShort((short)m_time_stamp);
        // putShort and putInt follow the buffer's byte order; the default big-endian order matches
        // the array form.
        buff.putInt(m_session_id);

        // The payload has been marshalled
        buff.flip();

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getPacketLength() {
        // This must stay in step with both getPacketBytes forms.
        return 8; // 8 is 1 byte SYNC_CODE, 1 byte sequence number, 2 byte time stamp, and 4 byte session id
    }

    /**
     *  @param i    an integer to be turned into a sequence number
     *  @return the generated sequence number for a reg packet
     */
    public static SequenceNumber newSeq(int i) {
        return new SequenceNumber(i, SEQUENCE_NUMBER_SIZE);
    }
}
