/*
 * Compresses an XML string with zlib deflate at best compression and returns the bytes of one sync
 * flush. The ZStream is created once per instance and kept across calls, so each message builds on
 * the history of the earlier ones and has to be inflated in the same order by one matching stream.
 * When deflateInit fails the stream is left null and every call returns null.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.nio.charset.Charset;

public class Deflate2XMLCompress extends XMLCompress
{
    protected ZStream m_zstream = null;

    public Deflate2XMLCompress() {
        m_zstream = new ZStream();
        if (m_zstream.deflateInit(JZlib.Z_BEST_COMPRESSION) != JZlib.Z_OK) { m_zstream = null; }
    }

    @Override
    public byte[] compressXML(String xml) {
        if (m_zstream == null || xml == null) { return null; }

        byte[] xmlBytes = xml.getBytes(Charset.forName("UTF8"));
        // Output space has room for incompressible input, block headers and the flush marker, so
        // one deflate call normally ends the block; it is enlarged while deflate fills it completely.
        byte[] compr = new byte[xmlBytes.length + (xmlBytes.length >> 3) + (xmlBytes.length >> 6) + 64];
        int res;
        m_zstream.next_in = xmlBytes;
        m_zstream.next_in_index = 0;
        m_zstream.avail_in = xmlBytes.length;
        m_zstream.next_out = compr;
        m_zstream.next_out_index = 0;
        m_zstream.avail_out = compr.length;

        res = m_zstream.deflate(JZlib.Z_SYNC_FLUSH);
        // Deflate filling the whole output means more may follow, so the buffer is doubled and
        // output resumes after the bytes already written. Example: 100 input bytes start with 100
        // + 12 + 1 + 64 = 177 bytes of room.
        while (res == JZlib.Z_OK && m_zstream.avail_out == 0) {
            byte[] bigger = new byte[compr.length * 2];
            System.arraycopy(compr, 0, bigger, 0, compr.length);
            m_zstream.next_out = bigger;
            m_zstream.next_out_index = compr.length;
            m_zstream.avail_out = bigger.length - compr.length;
            compr = bigger;
            res = m_zstream.deflate(JZlib.Z_SYNC_FLUSH);
        }
        // Success needs Z_OK with all input consumed; the result is then trimmed to the bytes
        // actually written.
        if ( res == JZlib.Z_OK && m_zstream.avail_in == 0) {
            int compr_size = compr.length - m_zstream.avail_out;
            byte[] out = new byte[compr_size];
            System.arraycopy(compr, 0, out, 0, compr_size);
            return out;
        } else {
            Slf4jLoggerManager.getSystemLogger().warn("compressXML failed, res = " + res + ", avail = " + m_zstream.avail_in +
                    " XML len = " + xml.length() + ", XML=\n" + xml);
            return null;
        }
    }
}
