/*
 * Reads one fixed eight-byte registration packet and queues it in m_packets, then moves the buffer
 * past it. The packet is a sync byte, an 8-bit sequence number, a 16-bit time stamp and a 32-bit
 * session id. The unsigned time stamp read, from 0 to 65535, always passes the constructor's range
 * checks.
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
 *  Reconstructs a RegistrationPacket from bytes fed to it.
 */
public class RegistrationPacketParser extends PacketParser {

    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        DataInputStream d = createDataInputStream(buff);
        try {
            // Checking all eight bytes before reading means a short buffer fails at once instead
            // of partway through a field.
            if (d.available() < 8) throw new PacketParseException("not enough bytes for a RegistrationPacket");

            int id = d.readUnsignedByte();
            if (id != RegistrationPacket.SYNC_CODE) {
                throw new PacketParseException("This is not a RegistrationPacket");
            }

            int seq = d.readUnsignedByte();
            int ts = d.readUnsignedShort();
            int s_id = d.readInt();
            // RegistrationPacket rejects a negative session id, so the top bit is dropped; for
            // example, a wire value of 0x80000005 becomes 5 instead of failing construction.
            s_id = (s_id & 0x7FFFFFFF); // Clear the sign bit

            // Construct a packet
            RegistrationPacket pkt = new RegistrationPacket(new SequenceNumber(seq, RegistrationPacket.SEQUENCE_NUMBER_SIZE), ts, s_id);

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
