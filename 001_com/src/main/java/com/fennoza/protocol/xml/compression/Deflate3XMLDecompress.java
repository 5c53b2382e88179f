package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.ParseException;

import java.nio.ByteBuffer;

/**
 * Deflate3XMLDecompress is decompressing in a similar manner as Deflate2, but it expects a 4 byte adler value in front of each xml block
 * and also a 4 byte end-of-compression marker.
 */
public class Deflate3XMLDecompress extends Deflate2XMLDecompress
{
    /**
     * Holds received bytes until a whole block is present. position() is the number of bytes held.
     */
    protected ByteBuffer m_buffer = null;
    public Deflate3XMLDecompress() {
        this(4096);
    }
    public Deflate3XMLDecompress(int buffer_size) {
        m_buffer = ByteBuffer.allocate(buffer_size);
    }

    /**
     * Return the smallest power of 2 (at least 2) not less than i. roundup(255) = 256
     * @param i     Value to round up
     * @return      Rounded value
     */
    private int roundup(int i) {
        // Example: roundup(5000) = 8192 and roundup(1) = 2.
        int pot;

        for (pot = 2; i > pot; pot *= 2) ;
        return pot;
    }

    @Override
    public String decompressXML(byte[] data, int offset, int length) throws ParseException
    {
        try {
            if (m_zstream == null || data == null) { return null; }

            // Make sure the bytebuffer can hold the new data
            if (m_buffer.remaining() < length) {
                // Grows to a power of two that fits the held bytes plus the new data, and copies
                // the held bytes across.
                ByteBuffer buffer = ByteBuffer.allocate( roundup(m_buffer.position()+length) );
                if (m_buffer.position() > 0){
                    m_buffer.flip();
                    buffer.put(m_buffer);
                }
                m_buffer = buffer;
            }

            m_buffer.put(data, offset, length);

            int end_idx = -1;
            long adler = 0;

            StringBuffer tmp = new StringBuffer();

            // Decompress all compression blocks in the buffer
            do {
                // Several whole blocks may arrive in one call, so all are decoded. An incomplete
                // tail stays buffered for the next call.
                end_idx = FindEnd();
                if (end_idx >= 0) {
                    byte[] array = m_buffer.array();
                    // Reads the big-endian adler prefix written by Deflate3XMLCompress.
                    adler = (((long)array[0] & 0xff)<<24) | (((long)array[1] & 0xff) << 16) | (((long)array[2] & 0xff) << 8) | (array[3] & 0xff);
                    // Inflates from after the prefix up to and including the 00 00 FF FF marker,
                    // which is end_idx-4 bytes.
                    String res = super.decompressXML(array, 4, end_idx-4);
                    if (res == null ) { throw new ParseException("Failed to decompress xml"); }

                    // The stream's adler covers all data inflated so far, matching the cumulative
                    // value the compressor sent.
                    if (adler != m_zstream.adler) {
                        // Adler does not match
                        throw new ParseException("Cannot decompress xml, adler does not match");
                    }

                    tmp.append(res);

                    // Drops the decoded block and moves the rest to the front. Example: with 120
                    // bytes held and end_idx 100, the 20 remaining bytes move to index 0.
                    m_buffer.limit(m_buffer.position());
                    m_buffer.position( (end_idx > m_buffer.limit() ? m_buffer.limit() : end_idx) );
                    m_buffer.compact();
                }
            } while(end_idx >= 0);

            return tmp.toString();
        } catch (IndexOutOfBoundsException ex) {

        }

        // Returned after an IndexOutOfBoundsException, with the buffer left as it was at that
        // point.
        return null;
    }

    /**
     * Find the 0x0000FFFF end marker in the buffer.
     * @return      Index just after the marker in m_buffer, or -1 if not found.
     */
    public int FindEnd()
    {
        byte[] buffer = m_buffer.array();
        int len = m_buffer.position();

        int i=0;
        // i stays below len-3, so i+3 never reads past the bytes held.
        for (i = 0; i < len-3 && i < m_buffer.capacity(); i++)
        {
            // Check for 0x0000FFFF
            if (buffer[i] == 0 && buffer[i+1] == 0 && buffer[i+2] == (byte)0xFF && buffer[i+3] == (byte)0xFF)
            {
                return i+4;
            }
        }

        // Not found
        return -1;
    }
}
