/*
 * Builds and parses the abort_archive_read command, whose message carries a single id and whose
 * reply carries no parameters. createMessage writes m_id as the id parameter and parseMessage
 * reads it back from the message content. reset returns the id to 0 so that one instance can be
 * reused for another request.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AbortArchiveRead extends Command
{
    /**
     * Identifier sent as id. It is 0 until setTextValue data arrives through parseMessage, and it
     * is 0 again after reset.
     */
    private int m_id = 0;
    
    @Override
    protected boolean createMessage(MessagePrinter printer)
    {
        printer.addParameter("id", m_id);
        return true;
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        return true;
    }

    @Override
    public String getCommandName() {
        return "abort_archive_read";
    }

    @Override
    public String getMessagePurpose() {
        return "Aborting archive file retrieval";
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException
    {
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        for (int i=0; items != null && i<items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("id"))
                m_id = parseInt(parser.getTextValue(node));
        }
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }

    @Override
    public void reset() {
        m_id = 0;
    }

}
