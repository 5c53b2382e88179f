/*
 * Two-byte keep-alive: sync byte 0xFF, then 1 for a message or 0 for a reply. Both video channels
 * answer a message by sending a reply with the flag false.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;

import java.nio.ByteBuffer;

public class KeepAlivePacket
	extends Packet
{
	public static final int SYNC_CODE  = 0xFF;
	
	/**
	 * True marks a message the peer answers; false marks the reply.
	 */
	protected boolean m_msg = true;
	
	public KeepAlivePacket( boolean msg ) {
		super(null);
		m_msg = msg;
	}	
	
	public byte[] getPacketBytes() {
		if ( m_packet_bytes == null ) {
			// Built once and cached on the first call.
			m_packet_bytes = new byte[getPacketLength()];
			m_packet_bytes[0] = (byte)SYNC_CODE;
			m_packet_bytes[1] = m_msg ? (byte)1 : (byte)0;
			for ( int i = 2; i < getPacketLength(); i++ )
				m_packet_bytes[1] = (byte)0;
		}
		return m_packet_bytes;
	}

	public boolean getPacketBytes( ByteBuffer buff ) {
		// Checks capacity rather than remaining space because clear resets the buffer before the
		// two bytes are put.
		if ( getPacketLength() > buff.capacity() ) 
			return false;
		
		buff.clear();
		buff.put((byte)SYNC_CODE);
		buff.put((byte)(m_msg?1:0));
		buff.flip();
		return true;
	}
	
	public int getPacketLength() {
		return 2;
	}
	
	public boolean isMessage() {
		return m_msg;
	}
}
