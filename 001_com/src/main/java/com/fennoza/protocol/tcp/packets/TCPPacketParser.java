package com.fennoza.protocol.tcp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The PacketParser is used to parse Packets that are sent through a data
 * channel. The parser reads a byte array, and using the assumption of the
 * protocol it is assigned will know what should be included in the header of
 * the packet, and what shouldn't be.
 * 
 *
 */
public class TCPPacketParser extends PacketParser{

	/**
	 * A temporary buffer to hold data until a full packet can be made.
	 */
	private ByteBuffer m_buffer;

	/**
	 * Passed to mark(). Before any reset() the stream has read at most the sync byte and the
	 * length field, which is well within this limit.
	 */
	private static final int READ_LIMIT = 4*1024; // Size of the buffer we can read from

	/**
	 * Default Constructor.
	 */
	public TCPPacketParser() {
		// The buffer starts empty, so the first parse() always grows it to fit its input.
		m_buffer = ByteBuffer.allocate(0);
	}

	/**
	 * encodes the array into a ByteBuffer and calls the other parse method
	 * 
	 * @param data
	 *            byte array containing one or more packets
	 * @throws PacketParseException
	 */
	public void parse(byte[] data) throws PacketParseException {
		parse(ByteBuffer.wrap(data));
	}

	/**
	 * encodes the array into a ByteBuffer and calls the other parse method
	 * 
	 * @param data
	 *            byte array containing one or more packets
	 * @param offset
	 *            offset into the byte array
	 * @param len
	 *            length to be used of the array
	 * @throws PacketParseException
	 */
	public void parse(byte[] data, int offset, int len)
			throws PacketParseException {
		parse(ByteBuffer.wrap(data, offset, len));
	}

	/**
	 * resets the parser to a base level state
	 */
	public void reset() {
		super.reset();
		m_buffer.clear();
	}

	/**
	 * parses a buffer of different telemetry packets
	 * 
	 * @param buff
	 *            ByteBuffer to use
	 * @throws PacketParseException
	 */
	public void parse(ByteBuffer buff) throws PacketParseException{
		if (buff == null)
			throw new PacketParseException("ByteBuffer was null");

		// The buffer grows only when the new data does not fit in the free space. Leftover bytes
		// from the previous call, still in write mode after compact(), are copied first so their
		// order is kept.
		if (buff.remaining() > m_buffer.remaining()) {
			// Need to re-allocate m_buffer to hold more data
			m_buffer.flip();
			ByteBuffer _buffer = ByteBuffer.allocate(m_buffer.remaining()
					+ buff.remaining());
			_buffer.put(m_buffer);
			m_buffer = _buffer;
		}

		m_buffer.put(buff);

		parseBuffer();
	}

	/**
	 * Parses the buffer that was loaded into the main m_buffer and breaks it
	 * down into individual <code>Packet</code>'s. Also handles the header and
	 * data together. Should be called after m_buffer has been loaded with data.
	 * @throws PacketParseException 
	 */
	protected void parseBuffer() throws PacketParseException {
		// Read mode: parsing covers the leftover bytes followed by the new data.
		m_buffer.flip();

		if (m_buffer.remaining() <= 0)
			return;

		DataInputStream input = createDataInputStream(m_buffer);
		int read = 0;

		TCPPacket pkt;
		int length;

		try {
			while (input.available() > 0) {
				// Read forward until we find a SYNC_CODE
				read = 0;

				// Any byte other than the two sync codes is skipped. The mark is set before each
				// byte, so reset() returns to the last sync byte read.
				while (read != TCPPacket.SYNC_CODE && read != TCPSecurePacket.SYNC_CODE && input.available() > 0) {
					input.mark(READ_LIMIT);
					read = input.readUnsignedByte();
				}

				if (read == TCPPacket.SYNC_CODE) {
					if (input.available() < TCPPacket.HEADER_SIZE) {
						// didnt have a full header
						break;
					}

					// reads in the header
					length = input.readUnsignedShort();
					// An oversized length is treated as a false sync. reset() goes back to the
					// sync byte, and one byte is skipped so the scan resumes just after it.
					if (length > TCPPacket.MAX_PAYLOAD_SIZE){
						// Packet too big, ignore it and start again at next byte
						Slf4jLoggerManager.getSystemLogger().warn("TCP Parser ignoring large packet size " + length);
						input.reset();
						input.readUnsignedByte(); // move forward a little
						continue;
					}

					// The packet is incomplete, so the loop ends with the mark still on its sync
					// byte, and the bytes are kept for the next call.
					if (length > input.available()) {
						// not enough data was available to create a whole packet
						break;
					}

					// creates a packet
					byte[] payload = new byte[length];
					read = input.read(payload);
					if (read == payload.length) {
						pkt = new TCPPacket(payload);
						m_packets.add(pkt);
						// Moving the mark past the packet keeps the final reset() from retaining
						// it.
						input.mark(READ_LIMIT); // successful read, reset mark
					}
				}
				else if (read == TCPSecurePacket.SYNC_CODE){
					if (input.available() < TCPSecurePacket.HEADER_SIZE){
						// didn't have a full header
						break;
					}
					
					// reads in the header
					length = input.readUnsignedShort();
					if (length > TCPSecurePacket.MAX_PAYLOAD_SIZE){
						// Packet too big, ignore it and start again at next byte
						Slf4jLoggerManager.getSystemLogger().debug("Parser ignoring large packet size " + length);
						input.reset();
						input.readUnsignedByte(); // move forward a little
						continue;
					}
					
					if (length > input.available()) {
						// not enough data was available to create a whole packet
						break;
					}
					
					// get the SA ID
					int sa_id = input.readUnsignedByte();
					// creates a packet
					byte[] payload = new byte[length];
					read = input.read(payload);
					if (read == payload.length) {
						TCPSecurePacket tcp_pkt = new TCPSecurePacket(payload, sa_id);
						m_packets.add(tcp_pkt);
						input.mark(READ_LIMIT); // successful read, reset mark
					}
				}
				
			} // while data is available
		} catch (EOFException eofe) {
			// Any exception ends the scan, but the step below still keeps bytes from the last
			// mark.
			Slf4jLoggerManager.getSystemLogger().warn("EOFException caught while parsing");
		} catch (IOException ioe) {
			Slf4jLoggerManager.getSystemLogger().warn("IOException caught while parsing");
		}

		// keep data from the mark forward
		try {
			// This keeps everything from the last mark on and relies on available() counting
			// exactly the unread bytes of m_buffer. E.g. with limit 100 and 12 bytes available,
			// position 88 keeps 12 bytes, and compact() moves them to the front in write mode.
			input.reset();
			m_buffer.position(m_buffer.limit() - input.available());
			m_buffer.compact();
		} catch (IOException ioe) {
			Slf4jLoggerManager.getSystemLogger().warn("IOException while sorting out buffers");
			// If reset() fails, all buffered data is dropped.
			m_buffer.clear();
		}
	}
}
