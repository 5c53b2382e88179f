/*
 * Encodes and decodes the hang_up command. Its message carries a profile string and an integer
 * timeout, and its reply carries nothing in either direction. createMessage writes both fields and
 * parseMessage reads them back, while reset restores the constructor's values so one instance can
 * be reused.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HangUp extends Command
{
    private String m_profile;
    private int m_timeout;
    
    public HangUp()
    {
        m_profile = null;
        // The constructor and reset both start the timeout at -200, and createMessage passes that
        // number to the printer unless setTimeout or parseMessage replaces it.
        m_timeout = -200;
    }
    
    @Override
    public void reset()
    {        
        m_profile = null;
        m_timeout = -200;        
    }

    @Override
    public String getMessagePurpose()
    {
        return "Hanging up connection to server.";
    }

    @Override
    public String getCommandName()
    {
        return "hang_up";
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        return true;        
    }

    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        printer.addParameter("profile", m_profile);
        printer.addParameter("timeout", m_timeout);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        // Tags other than profile and timeout are skipped, and a repeated tag overwrites the
        // earlier value. The timeout text is converted by Command.parseInt, so that method decides
        // how bad numbers are handled.
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("profile"))
            {
                m_profile = parser.getTextValue(node);
            }
            if (tag.equals("timeout"))
            {
                m_timeout = super.parseInt(parser.getTextValue(node));
            }
        }
    }

    public String getProfile()
    {
        return m_profile;
    }

    public void setProfile(String key)
    {
        m_profile = key;
    }
    
    public int getTimeout()
    {
        return m_timeout;
    }

    public void setTimeout(int key)
    {
        m_timeout = key;
    }
}
