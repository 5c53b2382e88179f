package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unpublish command: the client names a stream to remove. Nothing is sent or parsed in the reply.
 */
public class Unpublish extends Command
{
    protected String     m_stream_name = null;
    protected String     m_stream_type = null;
    /**
     * -200 marks an unset index. createMessage then leaves stream_idx out.
     */
    protected int        m_stream_idx = -200;
    protected long       m_last_connect_disconnect = -200;

    /**
     * Constructor
     */
    public Unpublish() {
        // Command version sent for unpublish. UpdatePublish uses its own value.
        m_version = 200;
    }

    /**
     * Reset all reply fields
     */
    public void reset()
    {
        m_stream_name = null;
        m_stream_type = null;
        m_stream_idx = -200;
        m_last_connect_disconnect = -200;
    }

    public String getMessagePurpose() {
        return "Updating list of streams on server.";
    }

    public String getCommandName() {
        return "unpublish";
    }

    /**
     * Unpublish has no reply body, and parseReply reads nothing.
     */
    protected boolean createReply(MessagePrinter printer) {
        // No reply
        return true;
    }

    protected boolean createMessage(MessagePrinter printer) {
        // name and type are written on every message, even when null. The fields after them are
        // optional.
        printer.addParameter("name", m_stream_name);
        printer.addParameter("type", m_stream_type);
        if (m_stream_idx != -200) { printer.addParameter("stream_idx", m_stream_idx); }
        // Only positive timestamps are sent, so both 0 and the -200 default leave the parameter
        // out.
        if (m_last_connect_disconnect > 0) { printer.addParameter("last_connect_disconnect", m_last_connect_disconnect); }
        return true;
    }

    public void parseReply(final MessageParser parser) throws ParseException {
        // No response
    }

    /**
     * Unknown tags are ignored. Each tag matches at most one field, so the mix of if and else-if
     * gives the same result.
     */
    public void parseMessage(final MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getMessageContent());

        for (int i = 0; i < items.getLength(); i++)
        {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("name")) m_stream_name = parser.getTextValue(node);
            if (tag.equals("type")) m_stream_type = parser.getTextValue(node);
            else if (tag.equals("stream_idx")) m_stream_idx = parseInt(parser.getTextValue(node));
            // A non-numeric value throws NumberFormatException. It is not turned into a
            // ParseException here.
            if (tag.equals("last_connect_disconnect")) m_last_connect_disconnect = Long.valueOf(Command.getNodeStringValue(node));
        }
    }

    /**
     * Get stream name
     * @return Stream name
     */
    public String getStreamName() {
        return m_stream_name;
    }

    /**
     * Set stream name
     * @param stream_name   Stream name
     */
    public void setStreamName(String stream_name) {
        m_stream_name = stream_name;
    }

    /**
     * Get stream type
     * @return Stream type
     */
    public String getStreamType() {
        return m_stream_type;
    }

    /**
     * Set stream type
     * @param stream_type   Stream type
     */
    public void setStreamType(String stream_type) {
        m_stream_type = stream_type;
    }

    /**
     * Get last time stamp when stream was disconnected
     * @return Time stamp of last disconnection
     */
    public long getLastConnectDisconnect() {
        return m_last_connect_disconnect;
    }

    /**
     * Set last time stamp when stream was disconnected
     * @param last_connect_disconnect      Time stamp of last disconnect
     */
    public void setLastConnectDisconnect(long last_connect_disconnect) {
        m_last_connect_disconnect = last_connect_disconnect;
    }

    /**
     * Get the index of the stream
     * @return      Stream index
     */
    public int getStreamIndex() {
        return m_stream_idx;
    }

    /**
     * Set the stream index
     * @param stream_idx Stream index
     */
    public void setStreamIndex(int stream_idx) {
        m_stream_idx = stream_idx;
    }
}
