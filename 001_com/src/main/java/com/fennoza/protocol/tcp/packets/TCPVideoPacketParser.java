package com.fennoza.protocol.tcp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The TCPVideoPacketParser is used to parse TCPPackets that are sent through a
 * data channel. The parser reads a byte array, and using the assumption of the
 * protocol it is assigned will know what should be included in the header of
 * the packet, and what shouldn't be.
 * 
 *
 */
public class TCPVideoPacketParser extends PacketParser {

	/**
	 * A temporary buffer to hold data until a full packet can be made.
	 */
	protected ByteBuffer m_buffer;
	
	private static final int READ_LIMIT = 4*1024; // Size of the buffer we can read from

	/**
	 * Default Constructor.
	 */
	public TCPVideoPacketParser() {
		// The buffer starts with READ_LIMIT bytes free, so small inputs fit without growing it.
		m_buffer = ByteBuffer.allocate(READ_LIMIT);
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
	public void parse(ByteBuffer buff) throws PacketParseException {
		if (buff == null)
			throw new PacketParseException("ByteBuffer was null");

		// Grow only when the new data exceeds the free space, copying leftover bytes first to keep
		// their order.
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
	protected void parseBuffer() throws PacketParseException{
		m_buffer.flip();
		
		if (m_buffer.remaining() <= 0)
			return;
		
		DataInputStream input = createDataInputStream(m_buffer);
		final int size = TCPVideoPacket.PKT_HDR_SIZE;
		
		int read = 0;
		int time_stamp;
		int length;
		TCPVideoPacket pkt;

		
		try {
		while (input.available() > 0) {
			// Read forward until we find a SYNC_CODE
			read = 0;

			// The mark is set before each byte, so reset() returns to the last sync byte read.
			while (read != TCPVideoPacket.SYNC_CODE && input.available() > 0){
				input.mark(READ_LIMIT);
				read = input.readUnsignedByte();
				
				if (read != TCPVideoPacket.SYNC_CODE) {
					Slf4jLoggerManager.getSystemLogger().debug("Parser read unexpected byte: " + (char)read);
				}
			}
			
			if (read == TCPVideoPacket.SYNC_CODE) {
				if (input.available() < size) {
					// didnt have a full header
					break;
				}

				// reads in the header
				length = input.readUnsignedShort();
				// An oversized length is treated as a false sync: go back to the sync byte and
				// resume the scan one byte later.
				if (length > TCPVideoPacket.MAX_PKT_SIZE){
					// Packet too big, ignore it and start again at next byte
					Slf4jLoggerManager.getSystemLogger().debug("Parser ignoring large packet size " + length);
					input.reset();
					input.readUnsignedByte(); // move forward a little
					continue;
				}
				
				// The two timestamp bytes must be present as well as the payload; e.g. length 100
				// needs 102 bytes left.
				if ((length+2) > input.available()) {
					// not enough data was available to create a whole packet

					break;
				}
				
				// The timestamp follows the length and comes before the payload, matching
				// TCPVideoPacket.getPacketBytes().
				time_stamp = input.readUnsignedShort();
				// Create the packet
				byte[] payload = new byte[length];
				read = input.read(payload);
				if (read == payload.length) {
					pkt = new TCPVideoPacket(time_stamp, payload);
					m_packets.add(pkt);
					// Moving the mark past the packet keeps the final reset() from retaining it.
					input.mark(READ_LIMIT); // successful read, reset mark
				}
			}

		} // while data is available
		}
		catch (EOFException eofe){
			Slf4jLoggerManager.getSystemLogger().warn("EOFException caught while parsing");
		}
		catch (IOException ioe){
			Slf4jLoggerManager.getSystemLogger().warn("IOException caught while parsing");
		}

		// keep data from the mark forward
		try {
			// Everything from the last mark on is kept for the next call and compacted to the
			// front of the buffer.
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
