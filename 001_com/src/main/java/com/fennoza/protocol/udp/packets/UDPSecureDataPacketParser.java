/*
 * Parses a secure data packet from a ByteBuffer. It checks the sync byte, reads a one-byte SA ID,
 * takes all remaining bytes as the payload and appends the new packet to m_packets.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class UDPSecureDataPacketParser extends PacketParser
{
	public UDPSecureDataPacketParser()
	{
		super();
	}
	
	@Override
	public void parse(ByteBuffer buff) throws PacketParseException
	{
		DataInputStream d = createDataInputStream(buff);
		try {
			int id = d.readUnsignedByte();
			if (id != UDPSecureDataPacket.SYNC_CODE) {
				throw new PacketParseException("Packet not a Secure Data Packet: " + id);
			}
			int sa_id = d.readUnsignedByte();
			// If no payload bytes follow the header, the empty payload is rejected here.
			byte[] bytes = new byte[d.available()];
			if (bytes.length == 0) {
				throw new PacketParseException("Empty payload");
			}
			d.read(bytes);
			UDPSecureDataPacket pkt = new UDPSecureDataPacket(bytes, sa_id);
			m_packets.add(pkt);
			// Advances buff past what the stream consumed: the buffer's end minus the bytes the
			// stream left unread.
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
