/*
 * Carries the name of a stream that reported an error, read and written as a single stream
 * parameter.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamError extends Event {
    protected String m_stream = null;

    @Override
    public void reset() {
        m_stream = null;
    }

    @Override
    public String getCommandName() {
        return "stream_error";
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException {
        // Reads from the message content, not from the event content that SendEventToSystem uses.
        Node cmd_node = msg.getMessageContent();
        NodeList children = msg.getChildNodes(cmd_node);
        
        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();
            
            // If several stream children appear, the last one is kept.
            if (current_node_name.equals("stream")) {
                m_stream = msg.getTextValue(node);
            }
        }  
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // Unlike Reboot's optional type, the stream parameter is added even when no name has been
        // set.
        msg.addParameter("stream", m_stream);
        return true;
    }

    public String getStreamName() {
        return m_stream;
    }

    public void setStreamName(String s) {
        this.m_stream = s;
    }
}
