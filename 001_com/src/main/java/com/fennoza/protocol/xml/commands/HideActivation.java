/*
 * Builds and reads the hide_activation message, which names a host id, an activation type and a
 * hide flag; its reply has no body. The flag is an int, set to 1 or 0 by setHidden or taken from
 * parseBoolean when parsing, and it is sent through addParameterAsBool.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hides or unhides an activation of a given type for a host.
 */

public class HideActivation extends Command
{
    private String m_host_id = null;
    private String m_type = null;
    /**
     * Defaults to 1, so a new or reset command hides the activation unless setHidden(false) is
     * called.
     */
    private int m_hidden = 1;

    public HideActivation()
    {        
    }

    @Override
    public void reset()
    {
        m_host_id = null;
        m_type = null;
        m_hidden = 1;
    }

    @Override
    public String getMessagePurpose()
    {
        return "Hiding Activation";
    }

    @Override
    public String getCommandName()
    {
        return "hide_activation";
    }

    @Override
    protected boolean createReply(MessagePrinter printer)
    {
        return true;
    }

    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        // Refuses to build the message, returning false and writing nothing, when the host id or
        // type is null or the flag equals -200.
        if (m_host_id == null || m_type == null || m_hidden == -200)
        {
            return false;
        }
        printer.addParameter("host_id", m_host_id);
        printer.addParameter("type", m_type);
        printer.addParameterAsBool("hide", m_hidden);
        return true;
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException
    {    
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        // Handles a null node list and skips null and non-element children. Unknown tags are
        // ignored, and for a repeated tag the last occurrence wins.
        for (int i = 0; items != null && i < items.getLength(); ++i)
        {
            Node node = items.item(i);
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
            {
                String tag = node.getNodeName();
                if (tag.equals("host_id"))
                {
                    m_host_id = parser.getTextValue(node);
                }
                else if (tag.equals("type"))
                {
                    m_type = parser.getTextValue(node);
                }
                else if (tag.equals("hide"))
                {
                    m_hidden = parseBoolean(parser.getTextValue(node));
                }
            }
        }
    }

    public void setHostID(String host_id)
    {
        m_host_id = host_id;
    }

    public String getHostID()
    {
        return m_host_id;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getType()
    {
        return m_type;
    }

    public boolean isHidden()
    {
        // Only a flag of exactly 1 counts as hidden, so any other parsed value reads as not
        // hidden.
        return m_hidden == 1;
    }

    public void setHidden(boolean hide)
    {
        m_hidden = hide ? 1 : 0;
    }
}
