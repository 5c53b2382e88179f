package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.protocol.SequenceNumber;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  UDPDataPacketParser parses a UDPDataPacket from an incoming stream.
 *  @see PacketParser
 */
public class UDPDataPacketParser extends PacketParser {

    /**
     * Reads a 2-byte header and takes every remaining byte as payload, so this parser consumes the
     * rest of the buffer.
     */
    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);

        try {
            // The sync byte is not checked. The dispatcher only routes here when it sees
            // UDPDataPacket.SYNC_CODE.
            d.readUnsignedByte(); // Ignore sync code

            int seq = d.readUnsignedByte();
            // If no bytes follow the header, the empty payload is rejected here.
            byte[] bytes = new byte[d.available()];
            if (bytes.length == 0) {
                throw new PacketParseException("Empty payload");
            }
            d.read(bytes);

            UDPDataPacket pkt = new UDPDataPacket(new SequenceNumber(seq, UDPDataPacket.SEQUENCE_NUMBER_SIZE), bytes);

            // Add this Packet to the set of parsed packets
            m_packets.add(pkt);

            // Reposition the buffer to past this packet's bytes
            buff.position(buff.position() + buff.remaining() - d.available());
            
        } catch (EOFException eofe) {
            throw new PacketParseException("Not enough bytes available");
        } catch (IOException ioe) {
            throw new PacketParseException("Failed reading from the buffer");
        }
    }

}
