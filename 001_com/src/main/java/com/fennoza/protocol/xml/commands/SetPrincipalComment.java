/*
 * Sets the description of a named account through "set_principal_comment", sending name and
 * comment parameters; the reply has no content. parseMessage clears both fields and then takes
 * them from child elements with those exact names.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetPrincipalComment extends Command
{
    private String m_name;
    private String m_comment;

    public void reset()
    {
        m_name = null;
        m_comment = null;
    }

    public String getMessagePurpose()
    {
        return "Setting the account's description";
    }

    public String getCommandName()
    {
        return "set_principal_comment";
    }

    protected boolean createReply(MessagePrinter printer)
    {
        return true;
    }

    protected boolean createMessage(MessagePrinter printer)
    {
        printer.addParameter("name", m_name);
        printer.addParameter("comment", m_comment);
        return true;
    }

    public void parseReply(MessageParser parser) throws ParseException
    {
        ;
    }

    public void parseMessage(MessageParser parser) throws ParseException
    {
        reset();
        Node content = parser.getMessageContent();
        // Reads the DOM children of the content node directly, so non-element nodes are visited
        // too, but their names never match the two tags.
        NodeList params = content.getChildNodes();
        for(int i=0; i < params.getLength(); i++)
        {
            Node param = params.item(i);
            // A missing element leaves its field null, because reset() ran first.
            if(param.getNodeName().equals("name"))
                m_name = parser.getTextValue(param);
            else if(param.getNodeName().equals("comment"))
                m_comment = parser.getTextValue(param);
        }
    }

    public String getNewComment()
    {
        return m_comment;
    }
    
    public String getName()
    {
        return m_name;
    }
    
    public void setName(String name) 
    {
        m_name = name;
    }
    
    public void setNewComment(String comment)
    {
        m_comment = comment;
    }
}
