package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.security.crypto.SecurityAssociation;

import java.nio.ByteBuffer;

/**
 * Wire format: one sync byte (SYNC_CODE), one byte of SA ID, then the payload.
 */
public class UDPSecureDataPacket extends Packet
{
	/** Synchronization code that identifies a packet as a secure data packet. */
	public static final int SYNC_CODE = 0xF8;
	
	/** Size of a Secure Data Packet header. */
	private static int HEADER_SIZE = 2;
	
	/** 
	 * The ID of the Security Association that is used to 
	 * encrypt/authenticate/validate this packet, if applicable.
	 */	
	private int m_sa_id;
	
	/**
	 * Construct a new UDPSecurePacket using the given payload and
	 * the given SA ID. 
	 * @param payload The payload data for the packet (must contain at least one element).
	 * @param sa_id The ID of the security association (0 to SecurityAssociation.MAX_ID) that identifies how this packet
	 * must be encrypted/authenticated/hashed for the receiving party.
	 */
	public UDPSecureDataPacket(final byte[] payload, final int sa_id)
	{
		// A null payload fails at payload.length, or earlier, with an exception other than the
		// IllegalArgumentException below.
		super(payload);
		if ((payload.length == 0)) {
			throw new IllegalArgumentException("Payload must be at least 1 byte.");
		}
		if (sa_id < 0x00 || sa_id > SecurityAssociation.MAX_ID) {
			throw new IllegalArgumentException(
					"Security Assosiation ID isn't in the valid range: " + sa_id);
		}
		
		m_sa_id = sa_id;
	}
	
	/**
	 * Return the packet in byte-array format, so that it can be sent over a 
	 * UDP socket.
	 */
	@Override
	public byte[] getPacketBytes()
	{
		byte[] packet = new byte[HEADER_SIZE + m_payload.length];
		
		packet[0] = (byte)SYNC_CODE;
		// Only the low 8 bits of the SA ID are written, so the parser reads back sa_id & 0xFF.
		packet[1] = (byte)(m_sa_id & 0xFF);
		
		System.arraycopy(m_payload, 0, packet, HEADER_SIZE, m_payload.length);
		
		return packet;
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
		// Checked against capacity, not remaining, because the buffer is cleared before writing.
		if (getPacketLength() > buff.capacity()) {
			return false;
		}

		buff.clear();

		buff.put((byte)SYNC_CODE);
		buff.put((byte)(m_sa_id & 0xFF));
		buff.put(m_payload);

		// After the flip, position is 0 and limit equals getPacketLength(), so the buffer is ready
		// to be sent.
		buff.flip();

		return true;
	}
	
	@Override
	public int getPacketLength()
	{
		return m_payload.length + HEADER_SIZE;
	}
	
	@Override
	public byte[] getPacketPayload()
	{
		return m_payload;
	}
	
	public int getSecID() {
		return m_sa_id;
	}
}
