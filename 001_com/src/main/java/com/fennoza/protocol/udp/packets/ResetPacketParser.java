package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  Reconstructs a ResetPacket from bytes fed to it.
 */
public class ResetPacketParser extends PacketParser {

    /**
     * Consumes exactly one byte. Any following bytes stay in the buffer for the next packet.
     */
    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);
        try {
            // An empty buffer is rejected before the read.
            if (d.available() < 1) throw new PacketParseException("not enough bytes for a ResetPacket");

            // The sync byte is read as unsigned, so it is compared against 0xFD directly.
            int id = d.readUnsignedByte();
            if (id != ResetPacket.SYNC_CODE) {
                throw new PacketParseException("This is not a ResetPacket");
            }


            // Construct a packet
            ResetPacket pkt = new ResetPacket();

            // Add this packet to list of packets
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
