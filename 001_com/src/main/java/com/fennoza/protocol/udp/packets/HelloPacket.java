/*
 * Encodes a 7-byte hello packet: sync byte 0xFE, a 16-bit UDP port and a 32-bit session id,
 * big-endian. It can be written to a cached array or into a ByteBuffer.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;

import java.nio.ByteBuffer;

/*
 * This is the format of a Hello Packet
 * 
 * |---8 bits----|---16 bits----|---32 bits----|
 *      SYNC       UDP PORT      SESSION ID
 */
public class HelloPacket
	extends Packet
{
	public static final int SYNC_CODE  = 0xFE;
	
	protected int m_udp_port;
	protected int m_session_id;
	
	/**
	 * The default constructor gives port 0 and session 0.
	 */
	public HelloPacket() {
		this(0,0);
	}
	
	public HelloPacket( int port, int sess_id ) {
		super(null);
		m_udp_port = port;
		m_session_id = sess_id;
	}

	public byte[] getPacketBytes() {
		if ( m_packet_bytes == null ) {
			m_packet_bytes = new byte[getPacketLength()];
			m_packet_bytes[0] = (byte)SYNC_CODE;
			// The byte cast keeps the low 8 bits of each shift: port 5004 (0x138C) gives 0x13 then
			// 0x8C.
			m_packet_bytes[1] = (byte)(m_udp_port >> 8);
			m_packet_bytes[2] = (byte)(m_udp_port);
			m_packet_bytes[3] = (byte)(m_session_id >> 24);
			m_packet_bytes[4] = (byte)(m_session_id >> 16);
			m_packet_bytes[5] = (byte)(m_session_id >> 8);
			m_packet_bytes[6] = (byte)(m_session_id);
		}
		return m_packet_bytes;
	}

	public boolean getPacketBytes( ByteBuffer buff ) {
		// The ByteBuffer path writes the same layout; putShort and putInt follow the buffer's byte
		// order, which is big-endian by default.
		if ( getPacketLength() > buff.capacity() ) 
			return false;
		buff.clear();
		buff.put((byte)SYNC_CODE);
		buff.putShort((short)m_udp_port);
		buff.putInt(m_session_id);
		buff.flip();
		return true;
	}
	
	public int getPacketLength() {
		return 7;
	}
	
	public int getSessionID() {
		return m_session_id;
	}
	
	public int getUDPPort() {
		return m_udp_port;
	}
}
