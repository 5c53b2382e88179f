/*
 * Encodes bytes with commons-codec Base32, padded with '=' to a multiple of eight characters.
 */
package com.fennoza.utils.number;

import org.apache.commons.codec.binary.Base32;

/**
 * Base32 (RFC 4648 alphabet, A-Z and 2-7), as used for key fingerprints.
 */
public class Base32Encoder
{
    public String encode(byte[] data)
    {
        return new Base32().encodeAsString(data);
    }
}
