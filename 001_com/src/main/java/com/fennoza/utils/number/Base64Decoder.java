/*
 * Lenient Base64 reader: whitespace is stripped before decoding, and malformed input returns null
 * instead of throwing.
 */
package com.fennoza.utils.number;

import java.util.Base64;

/**
 * Reads standard Base64 (RFC 4648). Line breaks and other whitespace are ignored.
 */
public class Base64Decoder
{
    /**
     * @return the decoded bytes, or null when the text is null or not valid Base64
     */
    public byte[] decode(String data)
    {
        if (data == null)
            return null;
        try
        {
            // The JDK's basic decoder rejects any whitespace, so it is removed before decoding.
            return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
