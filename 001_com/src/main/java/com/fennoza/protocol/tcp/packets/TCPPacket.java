package com.fennoza.protocol.tcp.packets;

import com.fennoza.protocol.Packet;

public class TCPPacket extends Packet{

	public static final int SYNC_CODE = 0xBB;
	public static final int HEADER_SIZE = 3;
	public static final int MAX_PAYLOAD_SIZE = 2*1024;
	
	public TCPPacket(byte[] payload){
		super(payload);
	}
	
	public TCPPacket(byte[] payload, int start, int length){
		super(payload, start, length);
	}
	
	/**
	 * Returns all the bytes of this <code>Packet</code>.
	 * @return The byte[] of this <code>Packet</code>.
	 */
	public byte[] getPacketBytes(){
		// The full packet bytes are built once and cached in m_packet_bytes.
		if (m_packet_bytes == null){
			m_packet_bytes = new byte[m_payload.length+HEADER_SIZE];
			
			// Set up the Header
			m_packet_bytes[0] = (byte)SYNC_CODE;
			// The header is the sync byte, then the payload length as a big-endian 16-bit value;
			// e.g. a 300-byte payload gives 0xBB, 0x01, 0x2C.
			m_packet_bytes[1] = (byte)((m_payload.length & 0xFF00) >> 8);
			m_packet_bytes[2] = (byte)((m_payload.length));
		
			System.arraycopy(m_payload, 0, m_packet_bytes, HEADER_SIZE, m_payload.length);
		}
		
		return m_packet_bytes;
	}
	
	/**
	 * Returns the current length of this <code>Packet</code> in bytes.
	 * @return The length of this <code>Packet</code>.
	 */
	public int getPacketLength(){
		return m_payload.length + HEADER_SIZE;
	}
}
