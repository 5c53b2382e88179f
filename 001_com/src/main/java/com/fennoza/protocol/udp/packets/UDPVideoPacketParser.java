/*
 * Parses a video packet from a ByteBuffer: a 16-bit timestamp, then a 16-bit sequence number, then
 * all remaining bytes as payload, and appends a UDPVideoPacket to m_packets.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.protocol.SequenceNumber;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class UDPVideoPacketParser extends PacketParser {
	/**
	 * Scratch buffer reused across parse calls that only grows; it can be shared safely because
	 * the UDPVideoPacket constructor copies the payload out of it.
	 */
	private byte[] m_payload = null;
	
	public UDPVideoPacketParser() {
		super();
		m_payload = new byte[2048];
	}
	
	@Override
	public void parse(ByteBuffer buff) throws PacketParseException {
		DataInputStream d = createDataInputStream(buff);
		try {
			int ts = d.readUnsignedShort();
			// A set top bit marks some other packet type; the packet constructor would also reject
			// any timestamp above 0x7fff.
			if ((ts & 0x8000) != 0) {
				throw new PacketParseException("This is not a UDP Video Packet");
			}			
			int seq = d.readUnsignedShort();
			int payload_len = d.available();
			if (payload_len > m_payload.length) {
				m_payload = new byte[payload_len];
			}
			d.read(m_payload, 0, payload_len);
			
			UDPVideoPacket pkt = new UDPVideoPacket(new SequenceNumber(seq, UDPVideoPacket.SEQUENCE_NUMBER_SIZE), ts, m_payload, 0, payload_len);
			m_packets.add(pkt);
			buff.position((buff.position() + buff.remaining()) - d.available());
		}
		catch (EOFException eofe) {
			throw new PacketParseException("Not enough bytes available");
		}
		catch (IOException ioe) {
			throw new PacketParseException("Failed reading from the buffer");
		}
	}
}
