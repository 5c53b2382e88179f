package com.fennoza.protocol.udp.packets;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketParser;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 *  A UDPPacketParser parses all of the packets (VideoPackets, PacketsRequired,
 *  DataPackets and the other UDP packet types) in a stream, dispatching each
 *  packet to the parser for its sync code.
 */
public class UDPPacketParser extends PacketParser {
    /** Local reference to the video packet parser */
    protected UDPVideoPacketParser m_video_parser;

    /** Local reference to the PR packet parser */
    protected PacketsRequiredPacketParser m_pr_parser;
    
    /** Local reference to the BW packet parser */
    protected BandwidthAdjustPacketParser m_bw_parser;
    
    /** Local reference to the reg packet parser */
    protected RegistrationPacketParser m_reg_parser;
    
    /** Local reference to the data packet parser */
    protected UDPDataPacketParser m_data_parser;
    
    /** Local reference to the secure data packet parser */
    protected UDPSecureDataPacketParser m_secure_parser;

    /** Local reference to the RUDP packet parser */
    protected RUDPDataPacketParser m_rudp_data_parser;

    /** Local reference to the hello packet parser */
    protected HelloPacketParser m_hello_parser;
    
    /** Local reference to the keep-alive packet parser */
    protected KeepAlivePacketParser m_keep_alive_parser;

    /** Local reference to the reset packet parser */
    protected ResetPacketParser m_reset_parser;

    /** Local reference to the control packet parser */
    protected ControlPacketParser m_control_parser;

    /** All of the packet parsers maintained by this high level parser */
    protected List<PacketParser> m_parsers = null;


    /**
     *  Constructs a UDPPacketParser.
     */
    public UDPPacketParser() {
        // A LinkedList keeps insertion order, and that order decides which parser getNextPacket
        // drains first.
        m_parsers = new LinkedList<PacketParser>();
        
        m_video_parser = new UDPVideoPacketParser();
        m_pr_parser = new PacketsRequiredPacketParser();
        m_bw_parser = new BandwidthAdjustPacketParser();
        m_reg_parser = new RegistrationPacketParser();
        m_data_parser = new UDPDataPacketParser();
        m_secure_parser = new UDPSecureDataPacketParser();
        m_rudp_data_parser = new RUDPDataPacketParser();
        m_hello_parser = new HelloPacketParser();
        m_keep_alive_parser = new KeepAlivePacketParser();
        m_reset_parser = new ResetPacketParser();
        m_control_parser = new ControlPacketParser();

        // The order of these adds is the order packets are handed out. All queued video packets
        // come before any PR packets, and so on, regardless of arrival order.
        m_parsers.add(m_video_parser);
        m_parsers.add(m_pr_parser);
        m_parsers.add(m_bw_parser);
        m_parsers.add(m_reg_parser);
        m_parsers.add(m_data_parser);
        m_parsers.add(m_secure_parser);
        m_parsers.add(m_rudp_data_parser);
        m_parsers.add(m_hello_parser);
        m_parsers.add(m_keep_alive_parser);
        m_parsers.add(m_reset_parser);
        m_parsers.add(m_control_parser);
    }

    /**
     *  A UDPPacketParser processes the provided bytes to reconstruct all packets in the stream.
     *  @param  data    the byte to convert to packets
     *  @throws PacketParseException   thrown if the array can't be parsed
     */
    public void parse(byte[] data) throws PacketParseException {
        // Parses the whole array.
        parse(data, 0, data.length);
    }
    
    /**
     *  A UDPPacketParser processes the provided bytes from offset to length to reconstruct all packets in the stream.
     *  @param  data    the byte to convert to packets
     *  @param  offset  where in the array to begin looking for packets
     *  @param  length  how big the parse array is
     *  @throws PacketParseException   thrown if the array can't be parsed
     */
    public void parse(byte[] data, int offset, int length) throws PacketParseException {
        // The wrapped buffer shares data; its position starts at offset and its limit is offset +
        // length.
        ByteBuffer buff = ByteBuffer.wrap(data, offset, length);
        parse(buff);
    }
    
    /**
     *  Parse any packets in the provided ByteBuffer.  Note: any remaining bytes in the ByteBuffer will be parsed, and the position of the buffer will be modified one byte per parsed byte in the packet stream.
     *  @param  buff    the ByteBuffer to continue reading from
     *  @throws PacketParseException   thrown if the array can't be parsed
     */
    @Override
    public void parse(ByteBuffer buff) throws PacketParseException {
        
        // Each sub-parser must advance the position or this loop never ends. A failure throws and
        // stops the loop, but packets already parsed stay queued in the sub-parsers.
        while (buff.hasRemaining()) {
            // Peek at the type of the next packet
            byte b = buff.get(buff.position());

            // Any byte from 0x00 to 0x7F goes to the video parser; only bytes with the top bit set
            // are matched as sync codes below.
            if ((b & (1 << 7)) == 0) { // Video packets have the MSB clear
                m_video_parser.parse(buff);
            } else {
                // The labels are compared as signed bytes, so codes above 0x7F are cast. For
                // example, RegistrationPacket's 0xE0 is -32, and the keep-alive code 255 is -1.
                switch (b) {
                    case (byte)RegistrationPacket.SYNC_CODE:
                        m_reg_parser.parse(buff);
                        break;
                    case (byte)PacketsRequiredPacket.SYNC_CODE:
                        m_pr_parser.parse(buff);
                        break;
                    case -64: // bandwidth adjust packet
                        m_bw_parser.parse(buff);
                        break;
                    // Data and R-UDP packets consume all remaining bytes, so they can only be the
                    // last packet in a buffer.
                    case (byte)UDPDataPacket.SYNC_CODE:
                        m_data_parser.parse(buff);
                        break;
                    case -8: // secure data packet
                        m_secure_parser.parse(buff);
                        break;
                    case (byte)RUDPDataPacket.SYNC_CODE:
                        m_rudp_data_parser.parse(buff);
                        break;
                    case -2: // hello packet
                        m_hello_parser.parse(buff);
                        break;
                    case -1: // keep-alive packet
                        m_keep_alive_parser.parse(buff);
                        break;
                    case (byte)ResetPacket.SYNC_CODE:
                        m_reset_parser.parse(buff);
                        break;
                    case -86: // control packet
                        m_control_parser.parse(buff);
                        break;
                    default:
                        // An unknown code stops parsing; the bytes from this point stay unread in
                        // buff.
                        throw new PacketParseException("Unrecognized UDP Packet");
                }
            }
        }
    }

    @Override
    public boolean hasPackets() {
        // Returns true if any sub-parser has a parsed packet waiting.
        for(PacketParser p : m_parsers) {
            if (p.hasPackets()) return true;
        }

        return false;
    }

    @Override
    public Packet getNextPacket() {
        // Takes a packet from the first parser in list order that has one, and returns null when
        // none do.
        for(PacketParser p : m_parsers) {
            if (p.hasPackets()) return p.getNextPacket();
        }

        return null;
    }
    
    
}
