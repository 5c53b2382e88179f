/*
 * Decodes one bandwidth adjust packet from the buffer and adds it to m_packets. It then advances
 * the buffer past the bytes it consumed. Every failure is reported as PacketParseException.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.protocol.SequenceNumber;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BandwidthAdjustPacketParser
	extends PacketParser
{
	
	public BandwidthAdjustPacketParser() {
		super();
	}
	
	public void parse( ByteBuffer buff )
		throws PacketParseException
	{
		DataInputStream d = createDataInputStream(buff);
		try {
			// All 7 bytes must be present before anything is read.
			if ( d.available() < 7 )
				throw new PacketParseException("not enough bytes for a BandwidthAdjustPacket");
			int id = d.readUnsignedByte();
			if ( id != BandwidthAdjustPacket.SYNC_CODE )
				throw new PacketParseException("This is not a BandwidthAjustPacket");
			
			SequenceNumber seq = new SequenceNumber(d.readUnsignedShort(),BandwidthAdjustPacket.SEQUENCE_NUMBER_SIZE);
			int bw = d.readInt();
			// The top bit is cleared so the value is never negative and the constructor's check
			// cannot fail: 0x80000010 becomes 16.
			bw = bw & 0x7FFFFFFF;  
			BandwidthAdjustPacket pkt = new BandwidthAdjustPacket(seq,bw);
			m_packets.add(pkt);
			// Advances by the bytes the stream consumed, that is remaining minus what is still
			// available: with 10 remaining and 3 left, the position moves 7.
			buff.position(buff.position()+buff.remaining()-d.available());
		} catch ( IllegalArgumentException iae ) {
			throw new PacketParseException("Got exception parsing packet: " + iae.getMessage());
		} catch ( EOFException eofe ) {
			throw new PacketParseException("Not enough bytes available");
		} catch ( IOException ioe ) {
			throw new PacketParseException("Failed reading from the buffer");
		}
	}	
}
