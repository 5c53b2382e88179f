/*
 * Models the change_principal_name request, which names an account by its old and new names and
 * gets back a reply with no fields. Incoming requests are decoded by parseMessage, and outgoing
 * ones are built by createMessage, which will not build one while a name is missing.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ChangePrincipalName command class 
 * 
 */
public class ChangePrincipalName extends Command 
{
    private String m_old_name;
    private String m_new_name;

    @Override
    public void reset() 
    {
        m_old_name = null;
        m_new_name = null;
    }

    @Override
    public String getMessagePurpose() 
    {
        return "Changing account name";
    }

    @Override
    public String getCommandName() 
    {
        return "change_principal_name";
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException 
    {
        // no reply fields to be parsed
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException 
    {
        // Starting from null for both names keeps values from a previous message from carrying
        // into this one when a tag is absent.
        reset();
        Node content = parser.getMessageContent();
        // Every child is checked by name only; non-element nodes fall through both tests, and if a
        // tag appears twice the last one wins.
        NodeList items = content.getChildNodes();
        for (int i = 0; i < items.getLength(); ++i)
        {
            Node item = items.item(i);
            if (item.getNodeName().equals("old_name"))
            {
                m_old_name = parser.getTextValue(item);
            }
            else if (item.getNodeName().equals("new_name"))
            {
                m_new_name = parser.getTextValue(item);
            }
        }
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
        // With either name null this returns false, and the public createMessage(from, to) in
        // Command yields null instead of a message.
        if (m_old_name==null || m_new_name==null)
        {
            return false;
        }
        printer.addParameter("old_name", m_old_name);
        printer.addParameter("new_name", m_new_name);
        return true;
    }

    public void setOldName(String old_name)
    {
        this.m_old_name = old_name;
    }

    public void setNewName(String new_name)
    {
        this.m_new_name = new_name;
    }

    public String getOldName()
    {
        return this.m_old_name;
    }

    public String getNewName()
    {
        return this.m_new_name;
    }
}
