/*
 * Prepares binary values as Base64 text inside CDATA, so raw bytes never appear in the protocol
 * markup.
 */
package com.fennoza.protocol.xml;

import com.fennoza.utils.number.Base64Encoder;

/**
 * Helpers for putting values into protocol XML.
 */
public class XMLUtils
{
    /**
     * Encodes binary data (salts, hashes, nonces) as Base64 inside a CDATA section, ready to be
     * given to MessagePrinter.addParameter. The peer reads the text back with Base64Decoder.
     */
    public static String bytesToXML( byte[] data )
    {
        // A null array gives null, not an empty CDATA section.
        if( data == null )
            return null;
        return "<![CDATA[" + new Base64Encoder().encode( data ) + "]]>";
    }
}
