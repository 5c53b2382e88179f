package com.fennoza.protocol.tcp.packets;

import com.fennoza.protocol.security.crypto.SecurityAssociation;

public class TCPSecurePacket extends TCPPacket{
	
	public static final int SYNC_CODE = 0xCC;
	public static final int HEADER_SIZE = 4; // 3 byte base header plus the SA id
	public static final int MAX_PAYLOAD_SIZE = 2*1024; 
	
	private int m_sa_id;
	
	public TCPSecurePacket(byte[] payload, int sa_id){
		this(payload, 0, payload.length, sa_id);
	}
	
	/**
	 * The SA id must lie between 0 and SecurityAssociation.MAX_ID, since the header stores it as a
	 * single byte.
	 */
	public TCPSecurePacket(byte[] payload, int start, int length, int sa_id){
		super(payload, start, length);
		
		if (sa_id < 0 || sa_id > SecurityAssociation.MAX_ID){
			throw new IllegalArgumentException("Security assosiation ID must be 8 bit: "+sa_id);
		}
		
		m_sa_id = sa_id;
	}
	
	/**
	 * Returns the Id of this packet's security association.
	 * @return the security association id as an integer.
	 */
	public int getSAID(){
		return m_sa_id;	
	}
	
	/**
	 * Returns all the bytes of this <code>Packet</code>.
	 * @return The byte[] of this <code>Packet</code>.
	 */
	public byte[] getPacketBytes() {
		// This repeats rather than reuses the base method because SYNC_CODE and HEADER_SIZE here
		// hide the TCPPacket fields of the same name.
		if (m_packet_bytes == null){
			m_packet_bytes = new byte[m_payload.length+HEADER_SIZE];
		
			// Set up the Header
			m_packet_bytes[0] = (byte)SYNC_CODE;
			// This is the TCPPacket header with the SA id added as a fourth byte. The length field
			// counts only the payload, not the SA id byte.
			m_packet_bytes[1] = (byte)((m_payload.length & 0xFF00) >> 8);
			m_packet_bytes[2] = (byte)((m_payload.length));
			m_packet_bytes[3] = (byte)m_sa_id;
			
			System.arraycopy(m_payload, 0, m_packet_bytes, HEADER_SIZE, m_payload.length);			
		}
		
		return m_packet_bytes;
	}
	
	/**
	 * Returns the current length of this <code>Packet</code> in bytes.
	 * @return The length of this <code>Packet</code>.
	 */
	public int getPacketLength() {
		return m_payload.length + HEADER_SIZE;
	}
}
