/*
 * Tells the local system to switch the error LED on or off; only the sending side is filled in,
 * with one boolean "state" parameter, and parsing reads nothing.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class SetErrorState extends Command 
{
    private boolean m_state;

    @Override
    public void reset() 
    {
        m_state = false;
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Sent to the local system to set the state of the error LED.";
    }

    @Override
    public String getCommandName() 
    {
        return "set_error_state";
    }

    @Override
    protected boolean createReply(MessagePrinter printer) 
    {
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) 
    {
        // Sent as a bool parameter holding 1 for true and 0 for false; after reset() it is 0.
        printer.addParameterAsBool("state", m_state ? 1 : 0);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        ;
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException 
    {
        ;
    }

    public void setState(boolean state)
    {
        m_state = state;
    }
}
