/*
 * Reads unsigned bit fields from a byte array, least significant bit first, within a window of
 * bit_count bits that starts at bit_offset. A cursor made of a byte index and a bit within that
 * byte advances with each readBits call, and RemainderAsBytes drains the rest of the window in
 * whole bytes.
 */
package com.fennoza.utils.input;

import com.fennoza.utils.UtilsException;

public class BitInputStream
{
    public BitInputStream(byte[] bits) throws UtilsException
    {
        // Covers the whole array; a null array gives a count of 0 and is rejected by the next
        // constructor.
        this(bits, 0, bits == null ? 0 : bits.length * 8);
    }

    public BitInputStream(byte[] bits, long bit_offset, long bit_count) throws UtilsException
    {
        if(bits == null || bits.length == 0)
        {
            throw new UtilsException("Byte buffer passed to BitInputStream is null or empty.");
        }

        // Multiplying by 8L keeps the size check in long arithmetic, so large arrays do not
        // overflow int.
        if(bits.length * 8L < bit_count + bit_offset)
        {
            throw new UtilsException("Short buffer passed to BitInputStream: " + (bits.length * 8L) + " < " + (bit_count + bit_offset));
        }

        m_buffer = bits;

        // A bit offset of 13, for example, starts the cursor at byte 1, bit 5.
        m_current_byte_offset = (int)(bit_offset / 8);
        m_current_bit_offset = bit_offset % 8;

        m_stream_length = bit_offset + bit_count;

        m_bits_read = 0;
    }


    public long readBits(int bit_count) throws UtilsException
    {
        if(bit_count < 1 || bit_count > 64)
        {
            throw new UtilsException("Bit count is outside the valid range 0 < bit_count <= 64: " + bit_count);
        }

        // The check runs before any bits are read, so a rejected call leaves the cursor where it
        // was.
        if(m_current_bit_offset + m_current_byte_offset * 8 + bit_count > m_stream_length)
        {
            throw new UtilsException("Bit count passed to readBits is too large to be read from stream.");
        }

        long value = 0;
        int value_bit_offset = 0;

        // Each pass takes what is left of the current byte. For example, reading 6 bits from bit 5
        // takes bits 5..7 as value bits 0..2, then bits 0..2 of the next byte as value bits 3..5.
        while(bit_count > 0)
        {
            long bits_available = m_stream_length - (m_current_bit_offset + 8 * m_current_byte_offset);

            bits_available = bits_available > (8 - m_current_bit_offset) ? (8 - m_current_bit_offset) : bits_available;

            int bits_to_read = bit_count > bits_available ? (int)bits_available : bit_count;

            long mask = (1 << bits_to_read) - 1;

            // The mask strips the sign bits that shifting a negative byte brings in.
            value |= ((m_buffer[m_current_byte_offset] >> (int)m_current_bit_offset) & mask) << value_bit_offset;

            bit_count -= bits_to_read;
            value_bit_offset += bits_to_read;
            m_current_bit_offset += bits_to_read;
            m_bits_read += bits_to_read;

            if(m_current_bit_offset == 8)
            {
                m_current_bit_offset = 0;
                m_current_byte_offset += 1;
            }
        }

        return value;
    }

    /**
     * Reads the remainder 8 bits at a time, so the cursor need not sit on a byte boundary; only
     * the remaining count must be a multiple of 8.
     */
    public byte[] RemainderAsBytes() throws UtilsException
    {
        long bits_available = m_stream_length - (m_current_bit_offset + 8 * m_current_byte_offset);

        if(bits_available % 8 != 0)
        {
            throw new UtilsException("The remaining number of bits doesn't fall on a byte boundary.");
        }

        byte[] new_bytes = new byte[(int)(bits_available / 8)];

        for(int i = 0; i < new_bytes.length; ++i)
        {
            new_bytes[i] = (byte)readBits(8);
        }

        return new_bytes;
    }

    public long getBitsRead()
    {
        return m_bits_read;
    }

    private byte[] m_buffer;

    private long m_bits_read;
    private int m_current_byte_offset;
    private long m_current_bit_offset;

    private long m_stream_length;
}
