package com.fennoza.protocol.xml;

/**
 * Anything that can be sent over the control protocol: a message, response or event.
 */
public interface ProtocolUnit
{
    /**
     * Returns the full XML text of this unit.
     */
    public String create();
}
