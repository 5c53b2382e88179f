package com.fennoza.protocol.xml.compression;

import com.fennoza.utils.logger.Slf4jLoggerManager;

/**
 * 
 * Compress XML using static (pre-generated) Huffman table
 * Because it uses a static table, there is no need for the additional time taken
 * for actual calculation of it, unlike the usual adaptive Huffman calculation. 
 *
 */
public class HuffmanXMLCompress extends XMLCompress
{
    private BitBuffer m_buffer = null;

    
    public HuffmanXMLCompress()
    {
        m_buffer = new BitBuffer();
    }
    
        
    /**
     * Returns null for null or empty input. One instance reuses its buffer, so calls on the same
     * instance must not overlap.
     */
    public byte[] compressXML(String xml) 
    {
        if ((xml == null) || (xml.length() == 0))
        {
            return null;
        }
        
        m_buffer.clearBuffer();
        
        int code = 0;
        int len = 0;
        boolean in_cdata = false;
        
        for (int i=0; i<xml.length(); ++i)
        {
            char c = xml.charAt(i);
            // A character reference is not read as one inside a CDATA section.
            if (xml.startsWith("<![CDATA[", i))
                in_cdata = true;
            else if (xml.startsWith("]]>", i))
                in_cdata = false;
            
            code = XMLHuffmanTable.instance().getCode(c);
            len =  XMLHuffmanTable.instance().getCodeLength(c);
            
            // Characters missing from the table, such as accented letters, are written as XML
            // character references, made of table characters, which parse back to the same
            // character. Inside CDATA they are skipped, so they are absent from the decompressed
            // text.
            if ((code == -1) || (len == -1))
            {
                if (in_cdata)
                {
                    Slf4jLoggerManager.getSystemLogger().warn(
                        "XMLCompress failed to code unknown character: " + c);
                }
                else
                {
                    int cp = xml.codePointAt(i);
                    i += Character.charCount(cp) - 1;
                    for (char r : ("&#" + cp + ";").toCharArray())
                        m_buffer.addBits(XMLHuffmanTable.instance().getCode(r), XMLHuffmanTable.instance().getCodeLength(r));
                }
            }
            else
            {
                m_buffer.addBits(code, len);
            }
        }

        // The end-of-text code marks where the message ends, because the last byte may hold
        // padding bits.
        code = XMLHuffmanTable.instance().getCode(XMLHuffmanTable.END_OF_TEXT);
        len = XMLHuffmanTable.instance().getCodeLength(XMLHuffmanTable.END_OF_TEXT);
        m_buffer.addBits(code, len);
        
        // Copies only the used bytes out of the reused buffer.
        byte[] res = new byte[m_buffer.getTotalBytesUsed()];
        System.arraycopy(m_buffer.getBuffer(), 0, res, 0, m_buffer.getTotalBytesUsed());

        return res;
    }

}
