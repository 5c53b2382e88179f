package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;

import java.nio.ByteBuffer;

/**
 * Wire format: 2-byte timestamp, then the 2-byte sequence value, both high byte first, followed by
 * the payload.
 */
public class UDPVideoPacket extends SequencedVideoPacket {
	public static final int MAX_PKT_SIZE = 1200;
	public static final int PKT_HDR_SIZE = 4;
	public static final int SEQUENCE_NUMBER_SIZE = 16;
	
	/**
	 * Create a new UDPVideoPacket with the given sequence number, timestamp and payload.
	 * @param seq_num
	 * @param time_stamp
	 * @param payload
	 */
	public UDPVideoPacket(SequenceNumber seq_num, int time_stamp, byte[] payload) {
		this(seq_num, time_stamp, payload, 0, payload.length);
	}
	
	public UDPVideoPacket(SequenceNumber seq_num, int time_stamp, byte[] payload, int offset, int length) {
		super(seq_num, time_stamp, null);
		if (seq_num.size() != SEQUENCE_NUMBER_SIZE) {
			throw new IllegalArgumentException("sequence number is the wrong size: "+
							seq_num.size()+", "+SEQUENCE_NUMBER_SIZE);	
		}
		// Timestamps are limited to 15 bits (0..0x7FFF), so the top bit of the first header byte
		// is always 0. UDPVideoPacketParser relies on that bit.
		if (time_stamp > 0x7fffL) {
			throw new IllegalArgumentException("time_stamp is too large: "+time_stamp);
		}
		if (time_stamp < 0) {
			throw new IllegalArgumentException("time_stamp was < 0: "+time_stamp);
		}
		
		// Copy the payload data
		m_payload = new byte[length];
		// The slice is copied, so the packet never shares the caller's array. UDPVideoPacketParser
		// depends on this because it reuses its scratch buffer.
		System.arraycopy(payload, offset, m_payload, 0, length);
	}
	
	@Override
	public byte[] getPacketBytes() {
		byte[] bytes = new byte[m_payload.length + PKT_HDR_SIZE];
		bytes[0] = (byte)((m_time_stamp & 0xFF00) >> 8);
		bytes[1] = (byte)(m_time_stamp & 0x00FF);
		// Example: sequence value 0x1234 becomes bytes 0x12, 0x34.
		bytes[2] = (byte)((m_seq.value() & 0xFF00) >> 8);
		bytes[3] = (byte)(m_seq.value() & 0x00FF);
		System.arraycopy(m_payload, 0, bytes, PKT_HDR_SIZE, m_payload.length);
		return bytes;
	}
	
	/**
	 * Set the packet bytes in the given ByteBuffer. The buffer is cleared, the packet
	 * is written into it and the buffer is then flipped for reading.
	 *
	 * If the given ByteBuffer is too small, this method will return false and the
	 * given ByteBuffer will not be modified.
	 *
	 * @param buff A ByteBuffer to place packet data into.
	 * @return Whether there was enough room for the packet data in buff and the given ByteBuffer
	 * was modified.
	 */
	@Override
	public boolean getPacketBytes(ByteBuffer buff) {
		// Compared with capacity because clear() discards the current position and limit.
		if (m_payload.length + PKT_HDR_SIZE > buff.capacity()) {
			return false;
		}

		try {
			buff.clear();

			// putShort follows the buffer's byte order. This layout matches getPacketBytes() only
			// while buff keeps the default big-endian order.
			buff.putShort((short)m_time_stamp);

			buff.putShort((short)m_seq.value());

			buff.put(m_payload);
			buff.flip();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		return true;
	}
	
	@Override
	public int getPacketLength() {
		return m_payload.length + PKT_HDR_SIZE;
	}
	
	public static SequenceNumber newSeq(int value) {
		return new SequenceNumber(value, SEQUENCE_NUMBER_SIZE);
	}
	
	@Override
	public String toString() {
		return "UDPVideoPkt " + m_seq.value();
	}
}
