package com.fennoza.protocol.xml.compression;

/**
 * Deflate3XMLCompress is compressing in a similar manner as Deflate2, but it includes a 4 byte adler value in front of each xml block.
 */
public class Deflate3XMLCompress extends Deflate2XMLCompress
{
    @Override
    public byte[] compressXML(String xml) {

        // After deflate, adler holds the running Adler-32 of all uncompressed data this stream has
        // seen. Because of Z_SYNC_FLUSH, the output always ends with the 00 00 FF FF marker the
        // decompressor looks for.
        byte[] bytes = super.compressXML(xml);

        if (bytes != null) {
            byte[] new_bytes = new byte[bytes.length + 4];
            System.arraycopy(bytes, 0, new_bytes, 4, bytes.length);
            // Stored big-endian: an adler of 0x12345678 gives the prefix 12 34 56 78.
            new_bytes[0] = (byte)((m_zstream.adler & 0xFF000000L) >> 24);
            new_bytes[1] = (byte)((m_zstream.adler & 0x00FF0000L) >> 16);
            new_bytes[2] = (byte)((m_zstream.adler & 0x0000FF00L) >> 8);
            new_bytes[3] = (byte)( m_zstream.adler & 0x000000FFL);
            return new_bytes;
        }

        return null;
    }
}
