package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Status class represents the status event of a stream.
 *
 */
public class Status extends Event {
    /**
     * Both fields stay null until they are set, parsed or given to the constructor.
     */
    private String m_stream = null;
    private String m_state = null;

    /**
     * Default constructor
     */
    public Status() {
    }

    /**
     * Constructor for the Status event object.
     *
     * @param stream : Represents the stream name of the stream that has reached this state
     * @param state : The string representation of the state
     *
     */
    public Status(String stream,String state) {
        m_stream = stream;
        m_state = state;
    }

    @Override
    public void reset() {
        // Clears both fields in one chained assignment.
        m_stream = m_state = null;
    }

    @Override
    public String getCommandName() {
        return "status";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // Both parameters are always written, even while a field is null.
        msg.addParameter("stream", m_stream);
        msg.addParameter("state", m_state);
        return true;
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException {
        // Fields are not cleared before parsing, so an element missing from the message keeps its
        // earlier value. For repeated elements, the last one wins.
        Node msg_node = msg.getMessageContent();
        NodeList children = msg.getChildNodes(msg_node);

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();

            if (current_node_name.equals("stream")) m_stream = msg.getTextValue(node);
            if (current_node_name.equals("state")) m_state = msg.getTextValue(node);
        }
    }

    /**
     * Set the name of the stream
     *
     * @param stream : The name of the stream the event applies to
     */
    public void setStream(String stream) {
        m_stream = stream;
    }

    /**
     * Get name of the stream
     *
     * @return String represents the stream that this event applies to
     */
    public String getStream() {
        return m_stream;
    }

    /**
     * Set state of the stream
     *
     * @param state : String representing the state of the stream
     */
    public void setState(String state) {
        m_state = state;
    }

    /**
     * Get the state of the stream
     *
     * @return the state of the stream
     */
    public String getState() {
        return m_state;
    }
}
