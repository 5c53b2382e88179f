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
        // If initialisation fails, m_zstream stays null and every compressXML call returns null.
        if (m_zstream.deflateInit(JZlib.Z_BEST_COMPRESSION) != JZlib.Z_OK) { m_zstream = null; }
    }

    @Override
    public byte[] compressXML(String xml) {
        if (m_zstream == null || xml == null) { return null; }

        byte[] xmlBytes = xml.getBytes(Charset.forName("UTF8"));
        // Output space equals the input size. Input that does not shrink enough leaves avail_in
        // above zero and returns null.
        byte[] compr = new byte[xmlBytes.length];
        int res;
        m_zstream.next_in = xmlBytes;
        m_zstream.next_in_index = 0;
        m_zstream.avail_in = xmlBytes.length;
        m_zstream.next_out = compr;
        m_zstream.next_out_index = 0;
        m_zstream.avail_out = compr.length;

        res = m_zstream.deflate(JZlib.Z_SYNC_FLUSH);
        if ( res == JZlib.Z_OK && m_zstream.avail_in == 0) {
            // Example: 1000 input bytes with 700 output bytes left unused give 300 compressed
            // bytes.
            int compr_size = xmlBytes.length - m_zstream.avail_out;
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
