/*
 * Requests that part of an archive file be read: the file name, start position, length, bit rate
 * and chunk size go in the message, and the reply carries a numeric id back. Each parse method
 * fills only the fields whose elements appear in the content. Neither method resets the fields
 * first, so earlier values stay when elements are missing.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadArchiveFile extends Command
    {

    public ReadArchiveFile()
        {
        m_file_name = null;
        m_pos = 0;
        m_length = 0;
        m_bitrate = 0;
        m_chunk_size = 0;
        m_id = 0;
        }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean createMessage(MessagePrinter m)
        {
        // All five request fields are always written, including their zero defaults.
        m.addParameter("file", m_file_name);
        m.addParameter("pos", m_pos);
        m.addParameter("length", m_length);
        m.addParameter("bit_rate", m_bitrate);
        m.addParameter("chunk_size", m_chunk_size);

        return true;
        }

    @Override
    protected boolean createReply(MessagePrinter m)
        {
        // The reply holds only the id.
        m.addParameter("id", m_id);
        return true;
        }

    @Override
    public String getCommandName()
        {
        return "read_archive_file";
        }

    @Override
    public String getMessagePurpose()
        {
        return "Starting retrieval of archive file";
        }

    @Override
    public void parseMessage(MessageParser p) throws ParseException
        {
        NodeList lst = p.getChildNodes(p.getMessageContent());

        // The null check lets a message with no content parse to nothing instead of throwing.
        for (int i = 0; lst != null && i < lst.getLength(); i++)
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            if (k.equals("file"))
                m_file_name = p.getTextValue(n);
            else if (k.equals("pos"))
                m_pos = parseLong(p.getTextValue(n));
            else if (k.equals("length"))
                m_length = parseLong(p.getTextValue(n));
            else if (k.equals("bit_rate"))
                m_bitrate = parseInt(p.getTextValue(n));
            else if (k.equals("chunk_size"))
                m_chunk_size = parseInt(p.getTextValue(n));
            }
        }

    @Override
    public void parseReply(MessageParser p) throws ParseException
        {
        // Reads from the reply content, not the message content; only the id element is used.
        NodeList lst = p.getChildNodes(p.getReplyContent());

        for (int i = 0; lst != null && i < lst.getLength(); i++)
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            if (k.equals("id"))
                m_id = parseInt(p.getTextValue(n));
            }
        }

    @Override
    public void reset()
        {
        m_file_name = null;
        m_pos = 0;
        m_length = 0;
        m_bitrate = 0;
        m_chunk_size = 0;
        m_id = 0;
        }

    /**
     * Only the file name has a getter; the other request fields and the reply id are set only by
     * parsing.
     */
    public String getFileName()
        {
        return m_file_name;
        }

    private String m_file_name;
    private long m_pos;
    private long m_length;
    private int    m_bitrate;
    private int m_chunk_size;
    private int    m_id;

    }
