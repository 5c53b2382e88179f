package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

/**
 * Variable length UDPMux message header
 */
public class VariableLengthMessageHeader extends MessageHeader
{
    /**
     * Constructor
     *
     * @param type the message type
     * @param seq_length the size of the message's sequence number
     */
    protected VariableLengthMessageHeader( int type, int seq_length )
    {
        super( type, seq_length );
        m_last_block_length = -1; // This message hasn't been added to a packet yet, so there's no way to know if it's the last message in the packet
    }

    /**
     * Constructor
     *
     * @param type the message type
     * @param seq the message sequence number
     * @param message_size number of message blocks big the current message is
     * @param first_block_index for partial messages the index of the first block we're containing in this packet
     * @param block_count  for partial messages how many blocks we're sending in  this packet
     * @param last_block_length the length in bytes of the last block in the packet
     */
    public VariableLengthMessageHeader( int type, SequenceNumber seq, int message_size, int first_block_index, int block_count, int last_block_length )
    {
        super( type, seq );
        m_message_size = message_size;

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
        // Common fields from the base header come first. appendHeader also writes them first, so
        // the two orders must stay in step.
        super.parseHeader( bis );

        try
        {           
            // Size minus one in 8 bits, giving 1 to 256 blocks.
            m_message_size = (int) bis.readBits( 8 ) + 1;

            // If the message size is larger than 1 then we have the first block index and the block count too
            if ( m_message_size > 1 )
            {
                // Work out how many bits were used to encode the message size, as we'll be encoding the message
                // offset (first block index) in the same amount of bits
                int i = 8;
                // Takes the bit width of size minus one; "1 << i - 1" means 1 << (i - 1). For 5
                // blocks, 4 is 0b100, so the index takes 3 bits.
                while ( i > 0 && ( ( m_message_size - 1 ) & ( 1 << i - 1 ) ) == 0 )
                    --i;

                if ( i == 0 )
                    throw new ParseException( "Message size appears to have no bits set." );

                m_first_index_size = i;
                m_first_block_index = (int) bis.readBits( m_first_index_size );

                // Sanity check the block index
                if ( m_first_block_index < 0 || m_first_block_index >= m_message_size )
                    throw new ParseException( "Read an invalid first block index: " + m_first_block_index );

                // The count is stored minus one in at most 6 bits. With a 3-bit index a packet
                // carries 1 to 8 blocks, and never more than 64.
                m_block_count_size = Math.min( m_first_index_size, 6 );
                m_block_count = (int) bis.readBits( m_block_count_size ) + 1;

                // Sanity check the block count
                if ( m_block_count < 0 || m_block_count > 64 || m_first_block_index + m_block_count > m_message_size )
                    throw new ParseException( "Read an invalid block count: " + m_block_count );
            }
            else
            {
                // For a single-block message the index and count are implied rather than sent, and
                // the last block length always follows.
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
            // Any read error from the bit reader surfaces as ParseException, carrying only its
            // message text.
            throw new ParseException( "BitInputStream read failed: " + ue.getMessage() );
        }
    }

    @Override
    public int getHeaderLengthBits()
    {
        // Adds to the base length: 8 size bits, the optional index and count widths, and 5 when
        // the last block length is not -1. For 5 blocks all in this packet: base + 8 + 3 + 3 + 5.
        return super.getHeaderLengthBits() + 8 + m_first_index_size + m_block_count_size + ( m_last_block_length != -1 ? 5 : 0 );
    }
    
    /**
     * Returns the bit length of this MessageHeader while taking into account if we're adding another block
     *
     * @note In V2 mux packets this helps us see if the matching message block is the last block of the message
     */
    @Override
    public int getHeaderLengthBits( MessageBlock block_to_add )
    {       
        // We're change the length of the message block as we don't want to know the last block length for a message if
        // that block isn't the last block in the message
        return super.getHeaderLengthBits() + 8 + m_first_index_size + m_block_count_size + ( m_last_block_length != -1 ? 5 : 0 )  + ( block_to_add.getIndex() == m_message_size - 1 ? 5 : 0 );
    }

    /**
     * Encode this message's header into the supplied bit stream
     * @param bos
     */
    @Override
    public void appendHeader( BitOutputStream bos )
    {
        // Important, call the base class to add common elements too
        super.appendHeader( bos );

        // Must follow the base fields, mirroring the read order in parseHeader.
        bos.writeBits( m_message_size - 1, 8 );

        // i fthe message size is bigger than 1 then we have more information
        if ( m_first_index_size > 0 )
            bos.writeBits( m_first_block_index, m_first_index_size );

        if ( m_block_count_size > 0 )
            bos.writeBits( m_block_count - 1, m_block_count_size );

        // Only a positive length is written, as length minus one in 5 bits; -1 writes nothing.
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
     * Add a block to this message header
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

        // The first index is taken from the block added while the count is 0. Only the message's
        // final block records a length, and that enables the 5-bit length field.
        if ( block.getIndex() == m_message_size - 1 )
            m_last_block_length = block.getLength();
    }

}
