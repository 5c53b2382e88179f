/*
 * Names a profile in a close_connection request, while the reply carries no data. parseMessage
 * passes the request's children to parse, which reads the profile tag, and createMessage writes
 * the profile out again.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * CloseConnection command class 
 *  
 */ 
public class CloseConnection extends Command 
{
    protected String m_profile;

    @Override
    public void reset() 
    {
        m_profile = null;
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Tell The Local System To Close A Connection";
    }

    @Override
    public String getCommandName() 
    {
        return "close_connection";
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        // The reply has no fields, so parsing it only clears the profile left over from the
        // request.
        reset();
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException 
    {
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        parse(items, parser);
    }
    
    protected void parse(NodeList items, MessageParser parser) throws ParseException
    {
        // Resetting first leaves the profile null when no profile tag is present; other children,
        // including text nodes, are ignored, and a repeated tag keeps the last value.
        reset();
        for (int i =0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("profile"))
            {
                m_profile = parser.getTextValue(node);
            }          
        }
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        return true;
    }
    
    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        // No null check is made here, unlike the name-change commands, so this always returns true
        // and a request is built even with no profile set.
        printer.addParameter("profile", m_profile);
        return true;
    }
    
    public CloseConnection()
    {
        super();
    }
    
    public String getProfile()
    {
        return this.m_profile;
    }
    
    public void setProfile(String profile)
    {
        this.m_profile = profile;
    }
}
