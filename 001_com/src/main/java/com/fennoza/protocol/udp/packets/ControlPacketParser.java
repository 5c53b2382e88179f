/*
 * Decodes a control packet. It checks the sync byte and reads the type. For echo requests and
 * responses, every remaining byte becomes the payload; any other type is an error. A growable
 * scratch array holds the payload while it is read.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ControlPacketParser
	extends PacketParser
{
	/**
	 * Starts at 1024 bytes, grows to fit a larger payload and never shrinks; each packet gets its
	 * own copy through Arrays.copyOf.
	 */
	protected byte[] m_payload = new byte[1024];
	
	public ControlPacketParser() {
		super();
	}
	
	public void parse( ByteBuffer buff )
		throws PacketParseException
	{
		DataInputStream d = createDataInputStream(buff);
		try {
			int id = d.readUnsignedByte();
			// EchoControlPacket.SYNC_CODE is the 0xAA inherited from ControlPacket.
			if ( id != EchoControlPacket.SYNC_CODE )
				throw new PacketParseException("This is not a Control Packet");
			if ( d.available() < 1 )
				throw new PacketParseException("Control Packet missing a type field.");
			int type = d.readUnsignedByte();
			switch ( type ) {
				// A request type is built with is_response false.
				case EchoControlPacket.ECHO_REQUEST_TYPE:
					if ( d.available() > 0 ) {
						// The payload is everything after the two header bytes: a 7-byte packet
						// yields 5 payload bytes.
						int payload_len = d.available();
						if ( payload_len > m_payload.length ) {
							m_payload = new byte[payload_len];
						}
						d.read(m_payload,0,payload_len);
						EchoControlPacket pkt = new EchoControlPacket(false,Arrays.copyOf(m_payload,payload_len));
						m_packets.add(pkt);
					} else {
						EchoControlPacket pkt = new EchoControlPacket(false);
						m_packets.add(pkt);
					}
					break;
				// A response type is built with is_response true.
				case EchoControlPacket.ECHO_RESPONSE_TYPE:
					if ( d.available() > 0 ) {
						int payload_len = d.available();
						if ( payload_len > m_payload.length ) {
							m_payload = new byte[payload_len];
						}
						d.read(m_payload,0,payload_len);
						EchoControlPacket pkt = new EchoControlPacket(true,Arrays.copyOf(m_payload,payload_len));
						m_packets.add(pkt);
					} else {
						EchoControlPacket pkt = new EchoControlPacket(true);
						m_packets.add(pkt);
					}					
					break;
				default:
					throw new PacketParseException("Got a unknown Control Packet type: " + type);
			} 
			// Advances the buffer by the bytes consumed, the same way as the other parsers.
			buff.position(buff.position()+buff.remaining()-d.available());
		} catch ( EOFException eofe ) {
			throw new PacketParseException("Not enough bytes available");
		} catch ( IOException ioe ) {
			throw new PacketParseException("Failed reading from the buffer");
		}
	}	
}
