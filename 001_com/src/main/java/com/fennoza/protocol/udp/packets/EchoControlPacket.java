/*
 * Echo control packet: the 2-byte control header, type 1 for a request or 2 for a response,
 * followed by any payload. The payload length is added to the base length, so both encoders size
 * their output to include it.
 */
package com.fennoza.protocol.udp.packets;

import java.nio.ByteBuffer;

/*
 * This is the format of an Echo Control Packet
 * 
 * |---8 bits----|--8 bits--|--N bytes--|
 *      SYNC        type       payload    
 */
public class EchoControlPacket
	extends ControlPacket
{
	public static final int ECHO_REQUEST_TYPE = 1;
	public static final int ECHO_RESPONSE_TYPE = 2;

	public EchoControlPacket( boolean is_response ) {
		this(is_response,null);
	}
	
	/**
	 * A null payload becomes an empty array, giving a 2-byte packet; a non-null payload is stored
	 * by reference.
	 */
	public EchoControlPacket( boolean is_response, byte[] payload ) {
		super(is_response?ECHO_RESPONSE_TYPE:ECHO_REQUEST_TYPE);
		if ( payload != null ) {
			m_payload = new byte[payload.length];
			m_payload = payload;
		} else {
			m_payload = new byte[0];
		}
	}	
	
	public boolean isResponse() {
		return (getType() == ECHO_RESPONSE_TYPE);
	}
	
	@Override
	public byte[] getPacketBytes() {
		// The base call allocates getPacketLength bytes (2 plus the payload) and writes the
		// header; the payload is then copied to offset 2 on every call.
		super.getPacketBytes();
		if ( m_payload.length > 0 )
			System.arraycopy(m_payload, 0, m_packet_bytes, 2, m_payload.length);
		return m_packet_bytes;
	}
	
	@Override
	public boolean getPacketBytes(ByteBuffer buff) {
		// Capacity is checked against the full length, including the payload.
		if ( getPacketLength() > buff.capacity() )
			return false;
		buff.clear();
		buff.put((byte)SYNC_CODE);
		buff.put((byte)m_type);
		buff.put(m_payload);
		buff.flip();
		return true;
	}
	
	public int getPacketLength() {
		return super.getPacketLength()+m_payload.length;
	}
}
