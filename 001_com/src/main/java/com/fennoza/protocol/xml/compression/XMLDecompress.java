/*
 * Turns compressed bytes, whole or a slice, back into XML text or fails with ParseException.
 */
package com.fennoza.protocol.xml.compression;

import com.fennoza.protocol.xml.ParseException;

public interface XMLDecompress
{
    public String decompressXML(byte[] data) throws ParseException;
    
    public String decompressXML(byte[] data, int offset, int length) 
        throws ParseException;

}
