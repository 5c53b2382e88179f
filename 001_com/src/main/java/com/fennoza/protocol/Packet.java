package com.fennoza.protocol;

import java.nio.ByteBuffer;

/**
 * <p>
 * Base class for all protocol specific packets.
 * </p>
 * 
 * <p>
 * Packet objects represent a communications packet, and these are used to send
 * protocol specific communication between a client and a server.
 * </p>
 */
public class Packet implements Comparable<Packet> {
	/**
	 * The packet payload. This is the data that comprises the packet - the
	 * headers are not stored here.
	 */
	protected byte[] m_payload;

	/**
	 * A byte array representing this packet.
	 */
	protected byte[] m_packet_bytes;

	/**
	 * Constructs a Packet from the given payload.
	 * 
	 * @param payload
	 *            packet payload
	 */
	public Packet(byte[] payload) {
		this(payload, 0, payload != null ? payload.length : 0);
	}

	/**
	 * Constructs a Packet from the given payload.
	 * 
	 * @param payload
	 *            packet payload
	 */
	public Packet(byte[] payload, int start, int length) {
		setPayloadBytes(payload, start, length);

		m_packet_bytes = null;
	}

	/**
	 * Copies payload[start, start + length), so later changes to the caller's array don't reach
	 * this packet. Null gives an empty payload, and a range outside the array throws
	 * IndexOutOfBoundsException.
	 */
	protected void setPayloadBytes(byte[] payload, int start, int length) {
		if (payload != null) {
			m_payload = new byte[length];
			System.arraycopy(payload, start, m_payload, 0, length);
		} else {
			m_payload = new byte[0];
		}
	}

	/**
	 * Gets the raw packet payload.
	 * 
	 * @return the packet payload
	 */
	public byte[] getPacketPayload() {
		return m_payload;
	}

	/**
	 * Gets the bytes of this packet.
	 * 
	 * @return the packet bytes
	 */
	public byte[] getPacketBytes() {
		return m_payload;
	}

	/**
	 * Puts this packet into a byte buffer.
	 * 
	 * @return false if the packet does not fit into the buffer
	 */
	public boolean getPacketBytes(ByteBuffer buff) {
		// Compared against capacity, not remaining, because the buffer is cleared first. On
		// success the buffer is flipped and ready to be read.
		if (m_payload.length > buff.capacity())
			return false;
		buff.clear();
		buff.put(m_payload);
		buff.flip();
		return true;
	}

	/**
	 * Gets the length of the packet in bytes.
	 * 
	 * @return int the length of this packet in bytes
	 */
	public int getPacketLength() {
		return m_payload.length;
	}

	/**
	 * String representation of this packet.
	 * 
	 * @return a string
	 */
	public String toString() {
		return "Packet";
	}

	@Override
	public int compareTo(Packet pkt) {
		// Only an argument of exactly class Packet is accepted, and subclasses throw. Any two
		// plain Packets compare equal.
		if (pkt.getClass() != Packet.class)
			throw new IllegalArgumentException("Tried to compare against something that isn't a packet: " + pkt.getClass());

		return 0;
	}
}
