/*
 * Asks for a GOP to be read for a transfer, using a transfer id, offset, length, bit rate and
 * chunk size; the reply echoes an id. The id field is shared: the request writes it and parseReply
 * overwrites it with the reply's value. Every field starts at -200 and reset restores that value.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadGop extends Command
    {
    /**
     * These fields have package access and no accessors, so other classes in the package read and
     * write them directly.
     */
    int m_gop_transfer_id;
    int m_gop_offset;
    int m_gop_length;
    int m_transfer_bitrate;
    int m_chunk_size;

    public ReadGop()
        {
        m_gop_transfer_id = -200;
        m_gop_offset = -200;
        m_gop_length = -200;
        m_transfer_bitrate = -200;
        m_chunk_size = -200;
        }

    @Override
    public void reset()
        {
        m_gop_transfer_id = -200;
        m_gop_offset = -200;
        m_gop_length = -200;
        m_transfer_bitrate = -200;
        m_chunk_size = -200;
        }

    @Override
    public String getMessagePurpose()
        {
        return "Reading GOP for Transfer";
        }

    @Override
    public String getCommandName()
        {
        return "read_gop";
        }

    @Override
    protected boolean createReply(MessagePrinter m)
        {
        // The reply writes the same transfer id field the request uses.
        m.addParameter("id", m_gop_transfer_id);
        return true;
        }

    @Override
    protected boolean createMessage(MessagePrinter m)
        {
        // All five fields are written even while they still hold -200.
        m.addParameter("id", m_gop_transfer_id);
        m.addParameter("offset", m_gop_offset);
        m.addParameter("length", m_gop_length);
        m.addParameter("bit_rate", m_transfer_bitrate);
        m.addParameter("chunk_size", m_chunk_size);
        return true;
        }

    @Override
    public void parseReply(MessageParser p) throws ParseException
        {
        NodeList lst = p.getChildNodes(p.getReplyContent());

        // A null child list ends the loop straight away. Only an element named id changes state.
        for (int i = 0; lst != null && i < lst.getLength(); i++)
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            if (k.equals("id"))
                m_gop_transfer_id = parseInt(p.getTextValue(n));
            }
        }

    @Override
    public void parseMessage(MessageParser p) throws ParseException
        {
        NodeList lst = p.getChildNodes(p.getMessageContent());

        for (int i = 0; lst != null && i < lst.getLength(); i++)
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            // Any name not in this chain is ignored. Because there is no reset, a missing element
            // keeps its earlier value or -200.
            if (k.equals("id"))
                m_gop_transfer_id = parseInt(p.getTextValue(n));
            else if (k.equals("offset"))
                m_gop_offset = parseInt(p.getTextValue(n));
            else if (k.equals("length"))
                m_gop_length = parseInt(p.getTextValue(n));
            else if (k.equals("bit_rate"))
                m_transfer_bitrate = parseInt(p.getTextValue(n));
            else if (k.equals("chunk_size"))
                m_chunk_size = parseInt(p.getTextValue(n));
            }
        }
    }
