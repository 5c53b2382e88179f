/*
 * Represents the start_encoder command, which carries no parameters: reset and parsing have no
 * state to touch, and creation adds nothing but still returns true.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * The StartEncoder class is used to represent the start encoder command.
 *
 */
public class StartEncoder extends Event {
      
    @Override
    public void reset() { }

    @Override
    public String getCommandName() {
        return "start_encoder";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        return true;
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException { }
}
