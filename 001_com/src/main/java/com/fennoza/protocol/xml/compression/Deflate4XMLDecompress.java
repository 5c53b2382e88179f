/*
 * Adds a shared priming history and a per-block checksum to the Deflate2 inflater. The constructor
 * replays the peer side's priming strings through a throwaway compressor and this inflater. Each
 * later block has its last four bytes read as an Adler-32 and replaced by the sync marker before
 * inflating. A null m_zstream marks an instance that failed priming; it then returns null.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.ParseException;

/**
 * Inverse of Deflate4XMLCompress. The inflater is first primed with the same messages the peer's
 * compressor was primed with, and each block carries the stream's Adler-32 in its last four bytes,
 * big-endian, in place of the 00 00 FF FF sync marker.
 */
public class Deflate4XMLDecompress extends Deflate2XMLDecompress {

    /** Creates the server version, which reads what a client compressor sends. */
    public Deflate4XMLDecompress() {
        this(false);
    }

    /**
     * @param isClient
     *            {@code true} reads a server compressor's output, {@code false} a client's
     */
    public Deflate4XMLDecompress(boolean isClient) {
        // Compressing the peer's priming strings with a fresh compressor gives the same blocks the
        // peer produced; inflating them builds the matching stream state.
        Deflate2XMLCompress primer = new Deflate2XMLCompress();
        for (String xml : isClient ? Deflate4XMLCompress.server_strings : Deflate4XMLCompress.client_strings) {
            byte[] block = primer.compressXML(xml);
            if (block != null && m_zstream != null) {
                try {
                    super.decompressXML(block, 0, block.length);
                } catch (ParseException ex) {
                    // One bad priming block disables this instance for good, and the null check
                    // skips any remaining strings.
                    m_zstream = null;
                }
            }
        }
    }

    @Override
    public String decompressXML(byte[] data, int offset, int length) throws ParseException {
        if (m_zstream == null || data == null) { return null; }
        // A block shorter than four bytes cannot hold the checksum.
        if (length < 4) { throw new ParseException("Compressed block too short"); }

        int end = offset + length;
        // Big-endian: the bytes 12 34 56 78 give 0x12345678; masking with 0xff stops negative
        // bytes from sign-extending.
        long adler = (((long) data[end - 4] & 0xff) << 24) | (((long) data[end - 3] & 0xff) << 16)
                | (((long) data[end - 2] & 0xff) << 8) | ((long) data[end - 1] & 0xff);

        // Put the sync marker back before inflating
        byte[] block = new byte[length];
        // Copied so that writing the marker over the checksum leaves the caller's array unchanged.
        System.arraycopy(data, offset, block, 0, length);
        block[length - 4] = 0;
        block[length - 3] = 0;
        block[length - 2] = (byte) 0xFF;
        block[length - 1] = (byte) 0xFF;

        String res = super.decompressXML(block, 0, length);
        // Compared after inflating, so the inflater state has already advanced even when the block
        // is rejected.
        if (adler != m_zstream.adler) {
            throw new ParseException("Cannot decompress xml, adler does not match");
        }
        return res;
    }
}
