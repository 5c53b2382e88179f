/*
 * Describes a bulk message segment header: on top of the base header it carries an 8-bit message
 * size, stored as size minus one, and an 8-bit index of the segment's first block. parseHeader
 * reads these fields, and parseMessageSegment then slices every remaining byte of the buffer into
 * 32-byte blocks numbered from that index. appendHeader writes the same fields in the same order,
 * so the two must stay in step.
 */
package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a header for a bulk messages.
 */
public class BulkMessageHeader extends MessageHeader {

    /**
     * Leaves the message size and first block index for parseHeader to fill in from the received
     * bits.
     */
    protected BulkMessageHeader(int type, int seq_length) {
        super(type, seq_length);
    }

    public BulkMessageHeader(int type, SequenceNumber seq, int first_block_index, int message_size) {
        super(type, seq);
        m_message_size = message_size;
        m_first_block_index = first_block_index;
    }

    @Override
    public MessageSegment parseMessageSegment(byte[] bytes, int offset) throws ParseException {

        // Roughly check independent of the header bits we've
        // got the right number of bytes.
        if (offset >= bytes.length) {
            throw new ParseException("No bytes available in buffer.");
        }

        // Example: size 5 and first index 2 leave 3 blocks, and 70 bytes give 1 + 69/32 = 3
        // blocks, which passes. With 40 bytes the packet holds only 2 blocks, and 40 % 32 = 8, so
        // it is rejected: only the message's last block may be short.
        int blocks_remaining_in_message = m_message_size - m_first_block_index;
        int blocks_in_packet = 1 + ((bytes.length - offset - 1) / MessageBlock.BLOCK_SIZE);

        if (blocks_remaining_in_message > blocks_in_packet) {
            if ((bytes.length - offset) % MessageBlock.BLOCK_SIZE != 0) {
                throw new ParseException(
                        "The data remaining in the buffer does not evenly divide into complete blocks.");
            }
        } else if (blocks_in_packet > blocks_remaining_in_message) {
            throw new ParseException("There are more blocks in the packet than the message expects.");
        }

        List<MessageBlock> blocks = new ArrayList<MessageBlock>();
        int block_index = m_first_block_index;
        // Blocks are indexed consecutively from m_first_block_index, and only the final one can be
        // shorter than BLOCK_SIZE.
        while (offset < bytes.length) {
            int block_length = Math.min(MessageBlock.BLOCK_SIZE, bytes.length - offset);
            MessageBlock block = MessageBlockPool.get();
            try {
                block.setIndex(block_index++);
                block.setContent(bytes, offset, block_length);
            } catch (MuxProtocolException e) {
                throw new ParseException("Caught exception while creating message block.", e);
            }
            blocks.add(block);
            offset += MessageBlock.BLOCK_SIZE;
        }

        return new MessageSegment(this, blocks);
    }

    @Override
    public void parseHeader(BitInputStream bis) throws ParseException {
        super.parseHeader(bis);
        try {
            // Size is encoded as n - 1
            m_message_size = (int) bis.readBits(8) + 1;
            m_first_block_index = (int) bis.readBits(8);
        } catch (UtilsException ue) {
            throw new ParseException("BitInputStream read failed: " + ue.getMessage());
        }
        // The size decodes to 1..256 and the index to 0..255, and the index must fall inside the
        // message.
        if (m_first_block_index >= m_message_size) {
            throw new ParseException("Bad index for first block.");
        }
    }

    @Override
    public int getHeaderLengthBits() {
        return super.getHeaderLengthBits() + 8 + 8;
    }

    @Override
    public void appendHeader(BitOutputStream bos) {
        super.appendHeader(bos);
        // Encoded as n - 1
        bos.writeBits(m_message_size - 1, 8);
        bos.writeBits(m_first_block_index, 8);
    }

    /**
     * Matches parseMessageSegment, which consumes the buffer up to its end, so no other segment
     * can follow this one.
     */
    @Override
    boolean mustBeLast() {
        return true;
    }

    @Override
    public void addBlock(MessageBlock block) {
        m_message_size++;
        if (m_first_block_index == 0) {
            m_first_block_index = block.getIndex();
        }
    }

}
