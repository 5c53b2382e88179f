package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * ClearPTZProtocols command class 
 * 
 */
public class ClearPTZProtocols extends Command 
{
    /**
     * The command holds no state, so every request built from it is identical.
     */
    @Override
    public void reset() 
    {
        // no parameters to be reset
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Clearing existing PTZ settings";
    }

    @Override
    public String getCommandName() 
    {
        // This string is written as the command element's name, so it has to match the name the
        // other side expects.
        return "clear_p_t_z_protocols";
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        // no reply fields to be parsed
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException 
    {
        // no message parameters to be parsed 
    }

    @Override
    protected boolean createReply(MessagePrinter printer) 
    {
        // no reply fields to be created
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) 
    {
        // no message fields to be created
        return true;
    }

}
