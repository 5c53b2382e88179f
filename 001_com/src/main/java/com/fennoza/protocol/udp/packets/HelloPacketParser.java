/*
 * Decodes one hello packet: it checks the size and sync byte, then reads the port and session id.
 * It adds the packet to m_packets and advances the buffer past what was read.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HelloPacketParser
	extends PacketParser
{
	
	public HelloPacketParser() {
		super();
	}
	
	public void parse( ByteBuffer buff )
		throws PacketParseException
	{
		DataInputStream d = createDataInputStream(buff);
		try {
			// All 7 bytes must be present before anything is read.
			if ( d.available() < 7 )
				throw new PacketParseException("not enough bytes for a HelloPacket, " + d.available());
			int id = d.readUnsignedByte();
			if ( id != HelloPacket.SYNC_CODE )
				throw new PacketParseException("This is not a HelloPacket");
			int port = d.readUnsignedShort();
			int s_id = d.readInt();
			// The top bit is cleared, so a session id sent with its high bit set comes back with
			// that bit cleared, as a different, non-negative value.
			s_id = s_id & 0x7FFFFFFF;
			HelloPacket pkt = new HelloPacket(port,s_id);
			m_packets.add(pkt);
			// Advances by the bytes consumed: remaining minus what the stream still has available.
			buff.position(buff.position()+buff.remaining()-d.available());
		} catch ( EOFException eofe ) {
			throw new PacketParseException("Not enough bytes available");
		} catch ( IOException ioe ) {
			throw new PacketParseException("Failed reading from the buffer");
		}
	}	
}
