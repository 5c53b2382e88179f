/*
 * Writes bit fields into a byte array, least significant bit first, with the same window and
 * cursor rules as BitInputStream. Each writeBits call stores only the low bit_count bits of value.
 */
package com.fennoza.utils.input;

public class BitOutputStream
{
    public BitOutputStream(byte[] destination)
    {
        // A null destination gives a count of 0 and is rejected with IllegalArgumentException by
        // the next constructor.
        this(destination, 0, destination == null ? 0 : destination.length * 8);
    }

    public BitOutputStream(byte[] destination, long bit_offset, long bit_count)
    {
        if(destination == null || destination.length == 0)
        {
            throw new IllegalArgumentException("Byte buffer passed to BitOutputStream is null or empty.");
        }

        if(destination.length * 8L < (bit_count + bit_offset))
        {
            throw new IllegalArgumentException("Short buffer passed to BitOutputStream: " + (destination.length * 8L) + " < " + (bit_count + bit_offset));
        }

        m_buffer = destination;

        m_current_byte_offset = (int)(bit_offset / 8);
        m_current_bit_offset = bit_offset % 8;

        m_stream_length = bit_offset + bit_count;

        m_bits_written = 0;
    }

    public void writeBits(long value, int bit_count)
    {
        // A zero-length write returns before validation, where BitInputStream.readBits would
        // reject a count of 0.
        if(bit_count == 0)
            return;
        
        if(bit_count < 1 || bit_count > 64)
        {
            throw new IllegalArgumentException("Bit count is outside the valid range 0 < bit_count <= 64: " + bit_count);
        }

        // The check runs before anything is written, so a rejected call changes neither the buffer
        // nor the cursor.
        if(m_current_bit_offset + m_current_byte_offset * 8 +bit_count > m_stream_length)
        {
            throw new IllegalArgumentException("Bit count passed to writeBits is too large to be read from stream.");
        }

        int value_bit_offset = 0;

        while(bit_count > 0)
        {
            long bits_available = m_stream_length - (m_current_bit_offset + 8 * m_current_byte_offset);

            bits_available = bits_available > (8 - m_current_bit_offset) ? (8 - m_current_bit_offset) : bits_available;

            int bits_to_write = bit_count > bits_available ? (int)bits_available : bit_count;

            // bits_to_write is at most 8, so this int shift cannot overflow.
            long mask = (1 << bits_to_write) - 1;

            // Clears the target bits, then ORs in the value's bits. For example, writing 0b101 as
            // 3 bits at bit 2 clears bits 2..4 and sets bits 2 and 4, and the byte's other bits
            // are kept.
            m_buffer[m_current_byte_offset] &= (byte)~(mask << (int)m_current_bit_offset);
            m_buffer[m_current_byte_offset] |= (byte)(((value >> value_bit_offset) & mask) << (int)m_current_bit_offset);

            bit_count -= bits_to_write;
            value_bit_offset += bits_to_write;
            m_current_bit_offset += bits_to_write;
            m_bits_written += bits_to_write;

            if(m_current_bit_offset == 8)
            {
                m_current_bit_offset = 0;
                m_current_byte_offset += 1;

                // Each new byte is zeroed when entered, so its bits above the write position do
                // not survive. The length check stops this at the end of the stream.
                if(m_current_byte_offset * 8L < m_stream_length)
                    m_buffer[m_current_byte_offset] = 0;
            }
        }
    }


    /**
     * Counts the bits written since construction, not including the starting offset.
     */
    public long getBitsWritten()
    {
        return m_bits_written;
    }

    private byte[] m_buffer;

    private long m_bits_written;
    private int m_current_byte_offset;
    private long m_current_bit_offset;

    private long m_stream_length;
}
