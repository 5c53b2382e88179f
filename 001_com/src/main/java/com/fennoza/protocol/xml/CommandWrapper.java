/*
 * Lets callers fetch a message's raw text, which may throw ParseException.
 */
package com.fennoza.protocol.xml;

public interface CommandWrapper
{
    public String getOriginalText() throws ParseException;
}
