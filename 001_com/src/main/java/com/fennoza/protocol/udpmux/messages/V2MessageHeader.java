package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

/**
 * Message header for V2 mux packets. On the wire: a 5-bit type, a 4-bit stream index, the sequence
 * number, and the message size minus one in 8 bits. These are followed by the optional first block
 * index, block count and last block length.
 */
public class V2MessageHeader extends MessageHeader
{

    /**
     * Constructor
     *
     * @param type the message type
     * @param seq_length the size of the message's sequence number
     */
    protected V2MessageHeader( int type, int seq_length )
    {
        super( type, seq_length );
        m_last_block_length = -1; // This message hasn't been added to a packet yet, so there's no way to know if it's the last message in the packet
    }

    /**
     * Constructor
     *
     * @param type the message type
     * @param stream_idx the message stream index
     * @param seq the message sequence number
     * @param message_size number of message blocks big the current message is
     * @param first_block_index for partial messages the index of the first block we're containing in this packet
     * @param block_count  for partial messages how many blocks we're sending in  this packet
     * @param last_block_length the length in bytes of the last block in the packet
     */
    public V2MessageHeader( int type, int stream_idx, SequenceNumber seq, int message_size, int first_block_index, int block_count, int last_block_length )
    {
        super( type, seq );
        m_message_size = message_size;
        m_stream_idx = stream_idx;

        Initialise( first_block_index, block_count, last_block_length );
    }

    /**
     * Parse the bit stream and initialise the MessageHeader
     *
     * @param bis
     * @throws ParseException
     */
    @Override
    public void parseHeader( BitInputStream bis ) throws ParseException
    {
        try
        {
            // The 5-bit type that appendHeader writes first is not read here, so the stream must
            // already be past it when this is called.
            m_stream_idx = (int) bis.readBits( 4 );
            int raw_seq = (int) bis.readBits( m_seq_length );
            m_seq = new SequenceNumber( raw_seq, m_seq_length );
            // The size is stored minus one, so 8 bits cover messages of 1 to 256 blocks.
            m_message_size = (int) bis.readBits( 8 ) + 1;

            // If the message size is larger than 1 then we have the first block index and the block count too
            if ( m_message_size > 1 )
            {
                // Work out how many bits were used to encode the message size, as we'll be encoding the message
                // offset (first block index) in the same amount of bits
                int i = 8;
                // Finds the highest set bit of size minus one; "1 << i - 1" shifts by i - 1. For a
                // 10-block message, 9 is 0b1001, which gives 4 bits, enough for indices 0 to 9.
                while ( i > 0 && ( ( m_message_size - 1 ) & ( 1 << i - 1 ) ) == 0 )
                    --i;

                if ( i == 0 )
                    throw new ParseException( "Message size appears to have no bits set." );

                m_first_index_size = i;
                m_first_block_index = (int) bis.readBits( m_first_index_size );

                // Sanity check the block index
                if ( m_first_block_index < 0 || m_first_block_index >= m_message_size )
                    throw new ParseException( "Read an invalid first block index: " + m_first_block_index );

                // The count field is never wider than 6 bits, so one packet holds at most 64
                // blocks of a message. With 200 blocks the index uses 8 bits and the count 6.
                m_block_count_size = Math.min( m_first_index_size, 6 );
                m_block_count = (int) bis.readBits( m_block_count_size ) + 1;

                // Sanity check the block count
                if ( m_block_count < 0 || m_block_count > 64 || m_first_block_index + m_block_count > m_message_size )
                    throw new ParseException( "Read an invalid block count: " + m_block_count );
            }
            else
            {
                // A one-block message sends no index or count fields. Because 0 + 1 equals the
                // size, the last block length is always read.
                m_first_block_index = 0;
                m_first_index_size = 0;
                m_block_count = 1;
                m_block_count_size = 0;
            }

            // If the first message block index and the block count count equal the message size then this message starts
            // and finishes in this packet, so if we didn't start at the beginning of the message then this must be the
            // last message in this packet.   If we include the last block of the message in this packet, then we need
            // to know the size of the last block too.
            //
            if ( m_first_block_index + m_block_count == m_message_size )
            {
                // To save a bit we currently only allow 32 byte blocks at the average MTU size we'll be seeing
                m_last_block_length = (int) bis.readBits( 5 ) + 1;

                // Sanity check the block length
                if ( m_last_block_length < 1 || m_last_block_length > 32 )
                    throw new ParseException( "Got invalid last block lenght: " + m_last_block_length );
            }
            else
            {
                m_last_block_length = -1; // There is no last block in this packet, because not all of the message was passed to this packet
            }
        }
        catch ( UtilsException ue )
        {
            throw new ParseException( "BitInputStream read failed: " + ue.getMessage() );
        }
    }

    @Override
    public int getHeaderLengthBits()
    {
        // -1 marks the last block length as absent. Example: a 10-bit sequence and 10 blocks, all
        // in this packet, give 5 + 4 + 10 + 8 + 4 + 4 + 5 = 40 bits.
        return 5 + 4 + m_seq.size() +  8 + m_first_index_size + m_block_count_size + ( m_last_block_length != -1 ? 5 : 0 );
    }
    
    /**
     * Returns the bit length of this MessageHeader while taking into account if we're adding another message block
     *
     * @note In V2 mux packets this helps us see if the matching message block is the last block of the message
     */
    @Override
    public int getHeaderLengthBits( MessageBlock block_to_add )
    {       
        // We're change the length of the message block as we don't want to know the last block length for a message if
        // that block isn't the last block in the message
        return 5 + 4 + m_seq.size() + 8 + m_first_index_size + m_block_count_size + ( m_last_block_length != -1 ? 5 : 0 )  + ( block_to_add.getIndex() == m_message_size - 1 ? 5 : 0 );
    }

    /**
     * Encode this message's header into the supplied bit stream
     * @param bos
     */
    @Override
    public void appendHeader( BitOutputStream bos )
    {
        // Field order and widths must match parseHeader, with the type consumed by the caller
        // before it runs.
        bos.writeBits( m_type, 5 );
        bos.writeBits( m_stream_idx, 4 );
        bos.writeBits( m_seq.value(), m_seq.size() );
        bos.writeBits( m_message_size - 1, 8 );

        // i fthe message size is bigger than 1 then we have more information
        if ( m_first_index_size > 0 )
            bos.writeBits( m_first_block_index, m_first_index_size );

        if ( m_block_count_size > 0 )
            bos.writeBits( m_block_count - 1, m_block_count_size );

        // The length is written minus one in 5 bits, covering 1 to 32; the -1 absent marker writes
        // nothing.
        if ( m_last_block_length > 0 )
            bos.writeBits( m_last_block_length - 1, 5 );
    }

    /**
     * Returns true if this message header must be the last one in the packet
     */
    @Override
    boolean mustBeLast()
    {
        return false;
    }

    /**
     * Add a block to a V2 message header
     */
    @Override
    public void addBlock( MessageBlock block )
    {
        // We are storing the index of the first block in this message that was added to this packet, so lets only set
        // it for the first block
        if ( m_block_count == 0 )
            m_first_block_index = block.m_index;

        // Add to the current number of block for this message
        ++m_block_count;

        // The first block index comes only from the block added while the count is still 0. Only
        // the message's final block sets the last block length, which adds the 5-bit length field
        // to the header.
        if ( block.getIndex() == m_message_size - 1 )
            m_last_block_length = block.getLength();
    }

}
