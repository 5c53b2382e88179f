package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Utf8ChunkDecoder;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class Deflate2XMLDecompress implements XMLDecompress
{
    protected ZStream m_zstream = null;

    // Decodes UTF-8; the bytes of a character cut at the end of one call wait for the next
    private final Utf8ChunkDecoder m_decoder = new Utf8ChunkDecoder();

    /**
     * If inflateInit fails, m_zstream stays null and decompressXML returns null.
     */
    public Deflate2XMLDecompress() {
        m_zstream = new ZStream();
        if (m_zstream.inflateInit() != JZlib.Z_OK)
        {
            m_zstream = null;
        }
    }

    /**
     * Decompress data to XML.
     * All data from data[0] to data[data.length-1] is used for decompression.
     * @param data                      Data to decompress
     * @return                          Parsed XML.
     */
    @Override
    public String decompressXML(byte[] data) throws ParseException {
        return decompressXML(data,0,data.length);
    }

    @Override
    public String decompressXML(byte[] data, int offset, int length) throws ParseException
    {
        // The ZStream persists across calls, so blocks must arrive in the order the compressor
        // produced them.
        if (m_zstream == null || data == null) { return null; }

        // Output is inflated in 256-byte chunks and collected in outBytes, so the XML size has no
        // limit.
        int uncompr_size = 256;
        byte[] uncompr = new byte[uncompr_size];
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

        m_zstream.next_in = data;
        m_zstream.next_in_index = offset;
        m_zstream.avail_in = length;

        int res = JZlib.Z_OK;

        // Loop until all data has been inflated or an error occurred
        while ( res == JZlib.Z_OK && m_zstream.avail_in > 0 )
        {
            m_zstream.next_out = uncompr;
            m_zstream.next_out_index = 0;
            m_zstream.avail_out = uncompr_size;

            res = m_zstream.inflate(JZlib.Z_SYNC_FLUSH);

            String tmp = new String(uncompr, 0, uncompr_size - m_zstream.avail_out, Charset.forName("UTF8"));

            if (res == JZlib.Z_OK) {
                outBytes.write(uncompr, 0, uncompr_size - m_zstream.avail_out);
            }
        }
        if (res == JZlib.Z_OK) {
            byte[] bytes = outBytes.toByteArray();
            return m_decoder.decode(ByteBuffer.wrap(bytes));
        } else {
            throw new ParseException("Deflate returned error: " + res);
        }
    }
}
