/*
 * Encodes a 7-byte bandwidth adjust packet: sync byte 0xC0, a 16-bit sequence and a 32-bit
 * bandwidth, both big-endian. It can be written to a cached byte array or into a caller's
 * ByteBuffer.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;

import java.nio.ByteBuffer;

/*
 * This is the format of a Bandwidth Adjust Packet
 * 
 * |---8 bits----|--16 bits--|--32 bits--|
 *      SYNC        Sequence    Bandwidth    
 */
public class BandwidthAdjustPacket
	extends SequencedPacket
{
	public static final int SYNC_CODE  = 0xC0;
	public static final int SEQUENCE_NUMBER_SIZE = 16;
	
	protected int m_bandwidth;
	
	/**
	 * Throws IllegalArgumentException for a negative bandwidth or a sequence that is not 16 bits
	 * wide.
	 */
	public BandwidthAdjustPacket( SequenceNumber seq, int bandwidth ) {
		super(seq,null);
		if ( bandwidth < 0 )
			throw new IllegalArgumentException("bandwidth was < 0");
		if ( seq.size() != SEQUENCE_NUMBER_SIZE )
			throw new IllegalArgumentException("seq size is wrong: " + seq.size() + ", " + SEQUENCE_NUMBER_SIZE);
		m_bandwidth = bandwidth;
	}	
	
	public byte[] getPacketBytes() {
		// Built once and cached; a bandwidth of 300000 (0x000493E0) gives bytes 3 to 6 as 00 04 93
		// E0.
		if ( m_packet_bytes == null ) {
			m_packet_bytes = new byte[7];
			m_packet_bytes[0] = (byte)SYNC_CODE;
			m_packet_bytes[1] = (byte)((m_seq.value()&0xFF00)>>8);
			m_packet_bytes[2] = (byte)(m_seq.value()&0xFF);
			m_packet_bytes[3] = (byte)((m_bandwidth&0xFF000000)>>24);
			m_packet_bytes[4] = (byte)((m_bandwidth&0xFF0000)>>16);
			m_packet_bytes[5] = (byte)((m_bandwidth&0xFF00)>>8);
			m_packet_bytes[6] = (byte)(m_bandwidth&0xFF);
		}
		return m_packet_bytes;
	}	
	
	public boolean getPacketBytes( ByteBuffer buff ) {
		// Checks capacity rather than remaining space because clear resets the buffer; after flip
		// it holds exactly the 7 bytes, ready to read.
		if ( 7 > buff.capacity() )
			return false;
		buff.clear();
		buff.put((byte)SYNC_CODE);
		buff.putShort((short)m_seq.value());
		buff.putInt(m_bandwidth);
		buff.flip();
		return true;
	}
	
	public int getBandwidth() {
		return m_bandwidth;
	}
	
	/**
	 * Creates a sequence with the 16-bit width the constructor requires.
	 */
	public static SequenceNumber newSeq( int value ) {
		return new SequenceNumber( value, SEQUENCE_NUMBER_SIZE );
	}
}
