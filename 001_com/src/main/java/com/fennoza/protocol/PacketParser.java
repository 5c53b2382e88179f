package com.fennoza.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Base class for all packet parsers. Packet parsers (derived from this class)
 * are responsible for taking incoming data received off the wire and parsing it
 * to retrieve protocol messages (packets). PacketParsers are dependent on the
 * Protocol used.
 */
public abstract class PacketParser {
	/**
	 * LinkedList of packets that have been received.
	 */
	protected LinkedList<Packet> m_packets = new LinkedList<Packet>();

	/**
	 * Parse the given input data to reconstruct packets.
	 * 
	 * @param buff
	 *            Data buffer with received data. This must be positioned to the
	 *            start of the new data
	 * @throws PacketParseException
	 *             This exception signals an error parsing the data
	 */
	public abstract void parse(ByteBuffer buff) throws PacketParseException;

	/**
	 * Resets the parser's state. This purges any packets that have already
	 * been received.
	 */
	public void reset() {
		m_packets.clear();
	}

	/**
	 * Check if the parser has packet(s) available.
	 * 
	 * @return
	 *         <p>
	 *         true if there are pending packets
	 *         </p>
	 *         <p>
	 *         false if there are no pending packets
	 *         </p>
	 */
	public boolean hasPackets() {
		return !m_packets.isEmpty();
	}

	/**
	 * Returns the number of available packets.
	 * 
	 * @return Number of pending packets
	 */
	public int getNumPackets() {
		return m_packets.size();
	}

	/**
	 * Retrieve the next available packet.
	 * 
	 * @return
	 *         <p>
	 *         Packet object
	 *         </p>
	 *         <p>
	 *         null if no packets were pending
	 *         </p>
	 */
	public Packet getNextPacket() {
		// An empty queue gives null rather than the exception removeFirst would throw.
		if (m_packets.isEmpty())
			return null;

		// Packets come out in the order the parser queued them.
		return m_packets.removeFirst();
	}

	/**
	 * Array-backed buffers are read in place from position to limit, and their position is left
	 * unchanged. Other buffers are copied out, which moves their position to the limit.
	 */
	protected DataInputStream createDataInputStream(ByteBuffer buff) {
		InputStream stream = null;

		if (buff.hasArray())
			stream = new ByteArrayInputStream(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining());
		else {
			byte[] bytes = new byte[buff.remaining()];
			buff.get(bytes);

			stream = new ByteArrayInputStream(bytes);
		}

		return new DataInputStream(stream);
	}
}
