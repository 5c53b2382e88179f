/*
 * Reads one reliable-UDP data packet from the buffer's current position and queues it in
 * m_packets, then moves the buffer past it. The packet is a sync byte, a 16-bit sequence number
 * and a payload. The payload takes every byte left in the buffer, so no later packet in the same
 * buffer can follow it.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.protocol.SequenceNumber;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RUDPDataPacketParser extends PacketParser {

    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);
        try {
            int id = d.readUnsignedByte();
            if (id != RUDPDataPacket.SYNC_CODE) {
                throw new PacketParseException("Not a R-UDP Data Packet!");
            }

            int seq = d.readUnsignedShort();
            // If nothing follows the header, the array is empty and the RUDPDataPacket constructor
            // rejects it, which surfaces through the IllegalArgumentException handler below.
            byte[] bytes = new byte[d.available()];
            d.read(bytes);

            RUDPDataPacket pkt = new RUDPDataPacket(new SequenceNumber(seq, RUDPDataPacket.SEQUENCE_NUMBER_SIZE), bytes);
            m_packets.add(pkt);

            // Reposition the buffer to past this packet's bytes
            buff.position(buff.position() + buff.remaining() - d.available());

        } catch (EOFException eofe) {
            throw new PacketParseException("Not enough bytes available");
        } catch (IOException ioe) {
            throw new PacketParseException("Failed reading from the buffer");
        } catch (IllegalArgumentException iae) {
            throw new PacketParseException("Invalid R-UDP Data Packet");
        }
    }

}
