/*
 * Encodes bytes with the JDK's basic encoder: no line breaks, with '=' padding.
 */
package com.fennoza.utils.number;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) on a single line, with padding.
 */
public class Base64Encoder
{
    public String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }
}
