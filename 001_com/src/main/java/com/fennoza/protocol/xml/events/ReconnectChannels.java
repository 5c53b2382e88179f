/*
 * Represents the reconnect_channels command, which has no parameters: reset and parseEvent do
 * nothing, and createEvent adds no parameters yet still returns true.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * The ReconnectChannels class is used to represent the reconnect channels command.
 *
 */
public class ReconnectChannels extends Event {
    
    @Override
    public void reset() { }

    public String getCommandName() {
        return "reconnect_channels";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        return true;
    }

    public void parseEvent(MessageParser msg) throws ParseException { }
}
