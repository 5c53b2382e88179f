package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.util.TreeSet;

/**
 * Packet used for network link testing
 *
 */
public class UDPMuxLinkTestPacket extends UDPMuxPacketV1
{
    /**
     * Written in a 2-bit type field, so the value must stay within 0 to 3.
     */
    public static final int UDP_MUX_LINK_TEST_PACKET_TYPE = 2;
    
    /**
     * Fixed field widths: the whole header is 2 + 14 + 16 + 16 + 8 + 16 = 72 bits.
     */
    public static final int TEST_PACKET_SEQUENCE_SIZE = 14;
    public static final int TEST_PACKET_SENDER_ID_SIZE = 16;
    public static final int TEST_PACKET_TIMESTAMP_SIZE = 16;
    
    public static final int TEST_TYPE_SIZE = 8;
    public static final int TEST_REPLY_LEN_SIZE = 16;
    
    // Type not yet set
    public static final int TEST_TYPE_NONE = 0;
    
    // Request packet
    public static final int TEST_TYPE_REQ = 1;
    
    // Acknowledgement packet
    public static final int TEST_TYPE_ACK = 2;
    
    private int   m_test_type;    // The test type (TEST_TYPE_*)
    
    private int   m_reply_length;    // Requested length of the reply
    
    public UDPMuxLinkTestPacket()
    {
        // The sequence is built with the 14-bit size that Initialise requires.
        super( new SequenceNumber( 0, TEST_PACKET_SEQUENCE_SIZE ), 0L );
        m_test_type = TEST_TYPE_NONE;
        m_reply_length = 0;
    }
    
    public UDPMuxLinkTestPacket( SequenceNumber seq, long sender_id, int ts, int test_type, int reply_length, byte[] payload, int offset, int length )
    {
        super( seq, sender_id, ts, payload, offset, length );
        m_test_type   = test_type;
        m_reply_length = reply_length;
    }
    
    /**
     * Get the maximum header length of this packet in bits
     */
    @Override
    public int getHeaderLengthBits()
    {
        // Type              2 bits
        // Sequence         14 bits
        // Sender ID        16 bits
        // Timestamp        16 bits
        // Test Type         8 bits
        // Reply len        16 bits
        
        return 2 + TEST_PACKET_SEQUENCE_SIZE + TEST_PACKET_SENDER_ID_SIZE + TEST_PACKET_TIMESTAMP_SIZE + TEST_TYPE_SIZE + TEST_REPLY_LEN_SIZE;
    }
    
    @Override
    public int getType()
    {
        return UDP_MUX_LINK_TEST_PACKET_TYPE;
    }
    
    static UDPMuxPacket parse( byte[] bytes, int offset, int length ) throws ParseException
    {
        try
        {
            UDPMuxLinkTestPacket packet = new UDPMuxLinkTestPacket();
            return UDPMuxLinkTestPacket.doParse( packet, bytes, offset, length );
        }
        catch ( Exception e )
        {
            throw new ParseException( e );
        }
    }
    
    @Override
    protected void parseHeader( BitInputStream bit_stream ) throws ParseException
    {
        try
        {
            // Skip the packet type
            bit_stream.readBits( 2 );
            
            // Fields are read in the same order and widths that appendPacketHeaderBits writes
            // them.
            int raw_seq =    (int) bit_stream.readBits( TEST_PACKET_SEQUENCE_SIZE);
            SequenceNumber seq_num = new SequenceNumber( raw_seq, TEST_PACKET_SEQUENCE_SIZE );
            
            long sender_id = bit_stream.readBits( TEST_PACKET_SENDER_ID_SIZE );
            int ts = (int)   bit_stream.readBits( TEST_PACKET_TIMESTAMP_SIZE );
            
            int test_type =  (int) bit_stream.readBits( TEST_TYPE_SIZE );
            int reply_length =  (int) bit_stream.readBits( TEST_REPLY_LEN_SIZE );
            
            // Values read from the wire always fit the 16-bit ID and 14-bit sequence checks in
            // Initialise.
            Initialise( seq_num, sender_id, ts, test_type, reply_length );
        }
        catch ( Exception e )
        {
            // All exceptions are caught, so an IllegalArgumentException from Initialise also
            // becomes ParseException.
            throw new ParseException( "Failed to parse UDPMuxLinkTestPacket type: " + e.getMessage() );
        }
    }

    /**
     * Set the basic packet elements
     *
     * @param seq  the sequence number for this packet
     * @param id the ID for the sender of this packet
     * @param timestamp the value of the timestamp field
     */
    @Override
    public void Initialise( SequenceNumber seq, long id, int timestamp )
    {
        // Make sure that our sender ID is only TEST_PACKET_SENDER_ID_SIZE bits long
        if ( ( id & ~0x0000ffff ) != 0 )
            throw new IllegalArgumentException( "UDPMuxLinkTestPacket Sender ID is too large: " + id );
        
        // Make sure that our sequence number is the correct size
        if ( seq.size() != TEST_PACKET_SEQUENCE_SIZE )
            throw new IllegalArgumentException( "sequence number passed to UDPMuxLinkTestPacket constructor "
                                                + "isn't the correctsize: " + seq.size() + " != " + TEST_PACKET_SEQUENCE_SIZE );

        // Reached only when the ID fits 16 bits (0x10000 and above are rejected) and the sequence
        // is 14 bits wide.
        m_seq                 = seq;
        m_id                  = id;
        m_id_size             = TEST_PACKET_SENDER_ID_SIZE;
        m_timestamp           = timestamp;

        // A fresh empty ack set; appendPacketHeaderBits never writes acks for this packet type.
        m_packets_acked       = new TreeSet<SequenceNumber>();
    }

    /**
     * Set the basic packet elements along with the test type and reply length
     * 
     * @param seq
     * @param sender_id
     * @param ts
     * @param test_type
     * @param reply_length 
     */
    public void Initialise( SequenceNumber seq, long sender_id, int ts, int test_type, int reply_length )
    {
        Initialise( seq, sender_id, ts );
        m_test_type      = test_type;
        m_reply_length    = reply_length;
    }

    /**
     * The UDPMuxLinkTestPacket doesn't add any packet acks into the packet
     */
    @Override
    protected void appendPacketHeaderBits( BitOutputStream bos )
    {
        // No ack or SA fields are written, so the header is exactly the 72 bits
        // getHeaderLengthBits reports.
        bos.writeBits( getType(),  2 );
        bos.writeBits( m_seq.value(), TEST_PACKET_SEQUENCE_SIZE );
        bos.writeBits( m_id,          TEST_PACKET_SENDER_ID_SIZE );
        bos.writeBits( m_timestamp,   TEST_PACKET_TIMESTAMP_SIZE );
        bos.writeBits( m_test_type,   TEST_TYPE_SIZE );
        // Read back as 0 to 65535, since the field is 16 bits.
        bos.writeBits( m_reply_length, TEST_REPLY_LEN_SIZE );
    }
    
    public int getReplyLength()
    {
        return m_reply_length;
    }
    
    public int getTestType()
    {
        return m_test_type;
    }

}
