/*
 * Base for control packets: sync byte 0xAA followed by a type byte. Subclasses extend the length
 * and the encoders to add data after these two bytes.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;

import java.nio.ByteBuffer;

/*
 * |-----8 bits----||----8 bits----|-----------N bytes--------------
 * SYNC_CODE        type             extra data 
 */

public abstract class ControlPacket
	extends Packet
{
	public static final int SYNC_CODE = 0xAA;
	
	protected int m_type;
	
	public ControlPacket( int type ) {
		super(null);
		m_type = type;
	}
	
	public byte[] getPacketBytes() {
		if ( m_packet_bytes == null ) {
			// The array is sized by getPacketLength, so a subclass's longer length is allocated
			// here; only the first two bytes are written.
			m_packet_bytes = new byte[getPacketLength()];
			m_packet_bytes[0] = (byte)SYNC_CODE;
			m_packet_bytes[1] = (byte)m_type;
		}
		return m_packet_bytes;
	}	
	
	public boolean getPacketBytes( ByteBuffer buff ) {
		// Capacity is checked against the full length even though only the two header bytes are
		// put.
		if ( getPacketLength() > buff.capacity() )
			return false;
		buff.clear();
		buff.put((byte)SYNC_CODE);
		buff.put((byte)m_type);
		buff.flip();
		return true;	
	}
	
	public int getType() {
		return m_type;
	}
	
	public int getPacketLength() {
		return 2;
	}
}
