/*
 * Holds one video payload with a 16-bit time stamp and serializes it as a 5-byte header (sync
 * byte, big-endian payload length, big-endian time stamp) followed by the payload, the layout
 * TCPVideoPacketParser reads back.
 */
package com.fennoza.protocol.tcp.packets;

import com.fennoza.protocol.VideoPacket;

/**
 * This class is used to hold a complete video packet.
 * 
 *
 */
public class TCPVideoPacket extends VideoPacket {
	
	public static final int SYNC_CODE = 0xAA;
	public static final int PKT_HDR_SIZE = 5;
	public static final int MAX_PKT_SIZE = 1200;

	public TCPVideoPacket(int time_stamp, byte[] payload){
		super(time_stamp, payload);
		
		// The time stamp must fit the two header bytes written in getPacketBytes, so 65535 is
		// accepted and 65536 is rejected.
		if (time_stamp > 65535) // 2^16-1
			throw new IllegalArgumentException("time_stamp is too large: "+time_stamp);
		
		if (time_stamp < 0)
			throw new IllegalArgumentException("time_stamp was < 0: "+time_stamp);
	}
	
	public TCPVideoPacket(int time_stamp, byte[] payload, int offset, int length){
		super(time_stamp, payload, offset, length);
		
		if (time_stamp > 65535) // 2^16-1
			throw new IllegalArgumentException("time_stamp is too large: "+time_stamp);
		
		if (time_stamp < 0)
			throw new IllegalArgumentException("time_stamp was < 0: "+time_stamp);
	}
	
	@Override
	public byte[] getPacketBytes() {
		// The wire bytes are built on the first call and the same array is returned afterwards.
		if (m_packet_bytes == null) {
			m_packet_bytes = new byte[m_payload.length + PKT_HDR_SIZE];

			m_packet_bytes[0] = (byte) SYNC_CODE;
			// Length is split high byte first, e.g. 1200 (0x04B0) becomes 0x04, then 0xB0.
			m_packet_bytes[1] = (byte) ((m_payload.length & 0xFF00) >> 8);
			m_packet_bytes[2] = (byte) ((m_payload.length));
			m_packet_bytes[3] = (byte) ((m_time_stamp & 0xFF00) >> 8);
			m_packet_bytes[4] = (byte) (m_time_stamp);

			System.arraycopy(m_payload, 0, m_packet_bytes, PKT_HDR_SIZE,
					m_payload.length);
		}

		return m_packet_bytes;
	}

	@Override
	public int getPacketLength() {
		return m_payload.length + PKT_HDR_SIZE;
	}
}
