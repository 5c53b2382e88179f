/*
 * Decodes Huffman-compressed XML and keeps unread bytes across calls, so a message split over
 * several reads is completed by later data; one instance serves one stream.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.ParseException;

public class HuffmanXMLDecompress implements XMLDecompress
{
    private BitBuffer m_buffer = new BitBuffer();
    
    public static final int MAX_SIZE = 64*1024;
    
    
    public String decompressXML(byte[] data) throws ParseException
    {
        return decompressXML(data, 0, data.length);
    }
    
    
    public String decompressXML(byte[] data, int offset, int length)
        throws ParseException
    {
        m_buffer.addBytes(data, offset, length);
        
        String res = XMLHuffmanTable.instance().decompress(m_buffer);
        
        // With no complete message yet and more than 64 KiB buffered, the oldest 65536 bytes are
        // dropped.
        if ((res == null) && (m_buffer.getBytesUsed() > MAX_SIZE))
        {
            m_buffer.removeBytes(MAX_SIZE);
        }
        
        return res;
    }
}
