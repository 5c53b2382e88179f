package com.fennoza.protocol.xml.compression;

import java.util.Arrays;

/**
 * Class implementing a flexible buffer where bits and bytes can be added. This buffer is used for bitstreaming,
 * where arbitrary length data items are next to each other in the bitstream.
 */
public class BitBuffer
{
    /**
     * Stays null until the first write. Bits are packed least significant first within each byte.
     */
    protected byte[]                 m_buffer = null;
    /**
     * Counts only complete bytes. m_bits_used holds 0 to 7 bits of the byte at index m_bytes_used.
     */
    protected int                    m_bytes_used;
    protected int                    m_bits_used = 0;
    /**
     * The read position is independent of the write position. getNextBit() advances it and
     * resetPos() rewinds it.
     */
    protected int                    m_curr_byte;
    protected int                    m_curr_bit;

    public final static int          INITIAL_SIZE = 512;
    public final static int          EXPAND_SIZE  = 128;

    /**
     * Constructor
     */
    public BitBuffer() {
        m_bytes_used = 0;
        m_curr_bit = 0;
        m_curr_byte = 0;
    }

    /**
     * Add an array of bytes to the buffer
     * @param data                  Data to add
     * @param len_bytes             Number of bytes
     */
    public void addBytes(byte[] data, int len_bytes) {
        addBytes(data,0,len_bytes);
    }

    public void addBytes(byte[] data, int offset, int len_bytes) {
        if (data == null || len_bytes <= 0) { return; }

        // A negative offset is not checked here.
        if (offset + len_bytes > data.length) { throw new IllegalArgumentException("BitBuffer cannot add " + len_bytes +
                " from a buffer of size " + data.length + " bytes"); }

        // getFreeBytes() counts a partial byte as used. Extra room is added so the next small
        // writes do not copy the array again.
        if (getFreeBytes() < len_bytes) { expandBuffer(len_bytes+EXPAND_SIZE); }

        // Whole bytes can be copied only when the buffer is byte aligned. Otherwise each byte is
        // split across two buffer bytes by addBits.
        if (m_bits_used == 0) {
            // Byte aligned, just copy
            System.arraycopy(data, offset, m_buffer, m_bytes_used, len_bytes);
            m_bytes_used += len_bytes;
        } else {
            for (int i=offset; i < offset + len_bytes; i++) {
                // The byte is sign-extended to int, but addBits masks to 8 bits, so only its own
                // bits are stored.
                addBits(data[i], 8);
            }
        }
    }

    /**
     * Add bits to the buffer. This method adds the least significant bits of data to the buffer.
     * @param data                  Data to add
     * @param len_bits              Length of data
     */
    public void addBits(int data, int len_bits)
    {
        if (len_bits <= 0) { return; }

        // The first bit write allocates INITIAL_SIZE bytes.
        if (m_buffer == null || m_buffer.length == 0) { expandBuffer(INITIAL_SIZE); }
        else if (m_bytes_used >= m_buffer.length) { expandBuffer(EXPAND_SIZE); }

        // The OR below needs the byte at m_bytes_used to start as zero. New arrays, clearBuffer()
        // and removeBytes() keep all unwritten bytes zero.
        int bits_used = 0;
        while (len_bits - bits_used > 0)
        {
            // i = Number of bits to add to current byte
            int rem = 8 - m_bits_used;
            // Example: with 5 bits of the current byte used, adding 6 bits puts the low 3 bits in
            // positions 5 to 7. The next 3 go in positions 0 to 2 of the following byte.
            int i = Math.min(rem, len_bits - bits_used);
            // The unsigned shift and the mask keep only the i bits wanted, so sign bits and higher
            // bits of data are ignored.
            int b = data >>> bits_used;
            // Mask
            b = b & ( (1 << i) - 1);

            // Shift b to insert it at m_bits_used
            b = b << m_bits_used;

            bits_used += i;

            // Add the bits to the current byte
            m_buffer[m_bytes_used] |= b;

            // Check if we have a full byte
            if (m_bits_used+i == 8) {
                // New byte
                m_bits_used = 0;
                m_bytes_used++;
                // Growing here keeps m_buffer[m_bytes_used] a valid index for the next OR.
                if (m_bytes_used >= m_buffer.length ) { expandBuffer(EXPAND_SIZE); }
            } else {
                // Not a full byte
                m_bits_used += i;
            }
        }
    }

    /**
     * Resize buffer
     * @param expand Number of bytes to expand buffer with
     */
    private void expandBuffer(int expand)
    {
        // Growing copies the whole array. New bytes are zero, as addBits requires.
        if (m_buffer == null)
        {
            m_buffer = new byte[expand];
        } else {
            byte[] new_buffer = new byte[m_buffer.length + expand];
            System.arraycopy(m_buffer, 0, new_buffer, 0, m_buffer.length);
            m_buffer = new_buffer;
        }
    }

    /**
     * Get number of free bytes in buffer
     * @return Number of free bytes
     */
    private int getFreeBytes() {
        if (m_buffer == null) { return 0; }
        return m_buffer.length - getTotalBytesUsed();
    }

    /**
     * Get next bit. Input buffer must be reset before using this method.
     * @return Next bit. If end of stream has been reached, -1 is returned
     */
    public int getNextBit() {
        if (m_buffer == null || m_buffer.length == 0) { return -1; }
        // Reading stops at the write position. In the last, partial byte only its first
        // m_bits_used bits are returned.
        if (m_curr_byte > m_bytes_used) { return -1; }
        if (m_curr_byte >= m_bytes_used && m_curr_bit >= m_bits_used) { return -1; }

        int b = m_buffer[m_curr_byte];
        // The byte is sign-extended, but the & 1 keeps just the single bit.
        int res = (b >>> m_curr_bit) & 1;
        m_curr_bit++;
        if (m_curr_bit == 8) {
            // Next byte
            m_curr_byte++;
            m_curr_bit = 0;
        }
        return res;
    }

    /**
     * Reset read position to start of buffer.
     */
    public void resetPos() {
        // Only rewinds reading. The data and the write position are kept.
        m_curr_bit = 0;
        m_curr_byte = 0;
    }

    /**
     * Clear buffer, removing all added data
     */
    public void clearBuffer() {
        if (m_buffer != null) {
            // Zeroing is needed because addBits ORs into existing bytes.
            Arrays.fill(m_buffer, (byte)0);
        }
        m_bits_used = 0;
        m_bytes_used = 0;
        m_curr_bit = 0;
        m_curr_byte = 0;
    }

    /**
     * Get the number of complete bytes used, not counting a partially filled byte
     * @return Number of complete bytes
     */
    public int getBytesUsed() {
        return m_bytes_used;
    }

    /**
     * Get number of bits used for byte not completed
     * @return 0 if bits make up full bytes
     */
    public int getBitsUsed() {
        return m_bits_used;
    }

    /**
     * Get the internal bit buffer
     * @return Bit buffer
     */
    public byte[] getBuffer() {
        return m_buffer;
    }

    /**
     * Get the number of bytes used in buffer
     * @return Number of bytes, bits not making a full byte is also added to count
     */
    public int getTotalBytesUsed() {
        return m_bytes_used + (m_bits_used > 0 ? 1 : 0);
    }

    /**
     * Remove bytes from start of buffer, remaining bytes are moved to start of buffer and internal counters updated
     * @param bytes     Number of bytes to remove
     */
    public void removeBytes(int bytes) {
        // Calculate the number of bytes being used
        int bytes_used = getTotalBytesUsed();
        // bytes must be between 0 and getTotalBytesUsed(). A larger value makes to_keep negative
        // and the allocation throws. The read position is not adjusted.
        int to_keep = bytes_used - bytes;
        byte[] keep = new byte[to_keep];
        System.arraycopy(m_buffer, bytes, keep, 0, to_keep);

        // Clear buffer
        Arrays.fill(m_buffer, (byte)0);
        // Move the replacement array over
        System.arraycopy(keep, 0, m_buffer, 0, to_keep);
        // Example: 3 full bytes plus 2 bits make 4 bytes in use. Removing 1 keeps 3, and
        // m_bytes_used becomes 2 with m_bits_used still 2.
        m_bytes_used = to_keep;

        // m_bytes_used must only count full bytes, so the partially written byte is not included
        if ( m_bits_used > 0 && m_bytes_used > 0 ) { m_bytes_used--; }
        // Removing every byte in use also removes the partially written byte
        if (to_keep == 0) { m_bits_used = 0; }
    }
}
