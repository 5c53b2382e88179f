/*
 * Tells the local system to put its status LEDs in a given state, sent as one integer "status"
 * parameter; parsing reads nothing, and the reply is empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class SetStatus extends Command 
{
    private int m_status;

    @Override
    public void reset() 
    {
        m_status = 0;
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Sent to the local system to set the status LEDs' to a give state.";
    }

    @Override
    public String getCommandName() 
    {
        return "set_status";
    }

    @Override
    protected boolean createReply(MessagePrinter printer) 
    {
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) 
    {
        // After reset() this sends 0.
        printer.addParameter("status", m_status);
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

    public void setStatus(int status)
    {
        m_status = status;
    }
}
