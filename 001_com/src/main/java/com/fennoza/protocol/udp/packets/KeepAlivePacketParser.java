package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  KeepAlivePacketParser reconstructs a KeepAlivePacket based on
 *  the parsed stream.
 *
 *  @see KeepAlivePacket
 *  @see PacketParser
 */
public class KeepAlivePacketParser extends PacketParser {

    /**
     * Parses one keep-alive packet at the buffer's position. It expects sync byte 255 and then a
     * flag byte. Only a flag of 1 builds the packet with true; any other value builds it with
     * false.
     */
    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);
        try {
            // Both bytes are checked up front, so a one-byte buffer fails with this message
            // instead of an EOF.
            if (d.available() < 2) throw new PacketParseException("not enough bytes for a KeepAlivePacket");
            int id = d.readUnsignedByte();
            if (id != 255) {
                throw new PacketParseException("This is not a KeepAlivePacket");
            }

            int msg = d.readUnsignedByte();
            KeepAlivePacket pkt = new KeepAlivePacket(msg == 1);
            m_packets.add(pkt);
            // Read past any bytes that this parser doesn't know about (once again, malleability).
            for (int i = 2; i < pkt.getPacketLength() && (d.available() > 0); i++) {
                // Extra bytes are read and discarded. The loop also stops when the stream runs
                // dry, so a short trailer never raises EOF.
                d.readUnsignedByte();
            }

            // Reposition the buffer to past this packet's bytes
            buff.position(buff.position() + buff.remaining() - d.available());

        } catch (EOFException eofe) {
            throw new PacketParseException("Not enough bytes available");
        } catch (IOException ioe) {
            throw new PacketParseException("Failed reading from the buffer");
        }
    }
}
