/*
 * Reads one packets-required packet from the buffer's current position and queues it in m_packets.
 * The packet is a sync byte, a 16-bit sequence number, a 16-bit first missing packet, a one-byte
 * offset count and that many one-byte offsets. On success the buffer is moved past the bytes read,
 * and every failure is reported as a PacketParseException.
 */
package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;
import com.fennoza.protocol.SequenceNumber;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  Reconstructs a PacketsRequiredPacket from the byte stream provided to it.
 *
 *  @see PacketParser
 */
public class PacketsRequiredPacketParser extends PacketParser {

    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);

        try {
            // Check the sync byte
            int id = d.readUnsignedByte();
            if (id != PacketsRequiredPacket.SYNC_CODE) {
                throw new PacketParseException("Not a PR Packet!");
            }

            // Read the sequence number
            int seq = d.readUnsignedShort();

            // Read the initial required packet and the offset count
            int required_pkt = d.readUnsignedShort();
            int length = d.readUnsignedByte();

            // The count byte allows up to 255 offsets; checking it against the bytes left rejects
            // a short packet early, so a count of 3 with only 2 bytes left fails here.
            if (d.available() < length) throw new PacketParseException("Length is larger than bytes remaining");

            int[] offsets = new int[length];

            for (int i=0; i < length; i++) {
                offsets[i] = d.readUnsignedByte();
            }

            PacketsRequiredPacket pkt = new PacketsRequiredPacket(new SequenceNumber(seq, PacketsRequiredPacket.SEQUENCE_NUMBER_SIZE), required_pkt, offsets);
            m_packets.add(pkt);

            // Reposition the buffer to past this packet's bytes
            buff.position(buff.position() + buff.remaining() - d.available());

        } catch (EOFException eofe) {
            throw new PacketParseException("UDPVideoPacketParser Not enough bytes available");
        } catch (IOException ioe) {
            throw new PacketParseException("UDPVideoPacketParser failed reading from the buffer");
        } catch (Exception e) {
            // Any other exception is also wrapped, so callers of parse only ever see
            // PacketParseException.
            throw new PacketParseException("UDPVideoPacketParser unexpected exception " + e);
        }
    }
}
