/*
 * Describes a header for a message whose total payload length, 1 to 8192 bytes, fixes its size in
 * 32-byte blocks. For a multi-block message, parseHeader reads a first block index and a block
 * count whose bit widths are derived from that size, so a single-block message carries nothing
 * beyond the base header. appendHeader writes the same fields with the same widths, and
 * getHeaderLengthBits adds those widths to the base length.
 */
package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

/**
 * Represents a header for specific length messages.
 */
public class FixedLengthMessageHeader extends MessageHeader {

    protected int m_payload_length;

    protected FixedLengthMessageHeader(int type, int seq_length, int payload_length) {
        super(type, seq_length);

        if (payload_length < 1 || payload_length > 8192) {
            throw new IllegalArgumentException(
                    "Passed an invalid payload length to FixedLengthMessageHeader: " + payload_length);
        }
        // The block count rounds up: 100 bytes give 1 + 99/32 = 4 blocks, and 8192 bytes give 256.
        m_message_size = 1 + ((payload_length - 1) / MessageBlock.BLOCK_SIZE);
        m_payload_length = payload_length;
    }

    protected FixedLengthMessageHeader(int type, SequenceNumber seq, int payload_length) {
        super(type, seq);

        if (payload_length < 1 || payload_length > 8192) {
            throw new IllegalArgumentException(
                    "Passed an invalid payload length to FixedLengthMessageHeader: " + payload_length);
        }
        m_message_size = 1 + ((payload_length - 1) / MessageBlock.BLOCK_SIZE);
        m_payload_length = payload_length;
    }

    public FixedLengthMessageHeader(int type, SequenceNumber seq, int payload_length,
            int first_block_index, int block_count, int last_block_length) {
        this(type, seq, payload_length);
        Initialise(first_block_index, block_count, last_block_length);
    }

    @Override
    public void parseHeader(BitInputStream bis) throws ParseException {
        super.parseHeader(bis);

        if (m_message_size > 1) {
            // Work out how many bits were encoded for the block index.
            int i;
            // Finds the position of the highest set bit of size minus one, which is the width
            // needed for indexes 0..size-1. For size 4, the value 3 has bit 1 set, giving 2 bits.
            for (i = 8; i > 0 && ((m_message_size - 1) & (1 << (i - 1))) == 0; --i);
            if (i == 0) {
                throw new ParseException("Message size appears to have no bits set.");
            }
            m_first_index_size = i;
            try {
                m_first_block_index = (int) bis.readBits(m_first_index_size);
                if (m_first_block_index < 0 || m_first_block_index >= m_message_size) {
                    throw new ParseException(
                            "Read an invalid first block index: " + m_first_block_index);
                }
                // The count is stored as n - 1 in at most 6 bits, so a segment holds at most 64
                // blocks. For size 4 the 2-bit field gives 1 to 4, and the index plus the count
                // may not pass the message size.
                m_block_count_size = Math.min(m_first_index_size, 6);
                m_block_count = (int) bis.readBits(m_block_count_size) + 1;
                if (m_block_count < 0 || m_block_count > 64
                        || m_first_block_index + m_block_count > m_message_size) {
                    throw new ParseException("Read an invalid block count: " + m_block_count);
                }
            } catch (UtilsException ue) {
                throw new ParseException("BitInputStream read failed: " + ue.getMessage());
            }
        } else {
            m_first_block_index = 0;
            m_first_index_size = 0;
            m_block_count = 1;
            m_block_count_size = 0;
        }
        // Only a segment that reaches the message's final block gets a short-block length, such as
        // 100 % 32 = 4; -1 marks a segment that ends earlier.
        if (m_first_block_index + m_block_count == m_message_size) {
            m_last_block_length = m_payload_length % MessageBlock.BLOCK_SIZE;
        } else {
            m_last_block_length = -1;
        }
    }

    @Override
    public int getHeaderLengthBits() {
        return super.getHeaderLengthBits() + m_first_index_size + m_block_count_size;
    }

    @Override
    public void appendHeader(BitOutputStream bos) {
        super.appendHeader(bos);
        if (m_first_index_size > 0) {
            bos.writeBits(m_first_block_index, m_first_index_size);
        }
        if (m_block_count_size > 0) {
            bos.writeBits(m_block_count - 1, m_block_count_size);
        }
    }

    @Override
    boolean mustBeLast() {
        return false;
    }

    /**
     * Adding a block changes no header field here; the block range comes from the fields set at
     * construction or parse time.
     */
    @Override
    public void addBlock(MessageBlock block) {
    }

}
