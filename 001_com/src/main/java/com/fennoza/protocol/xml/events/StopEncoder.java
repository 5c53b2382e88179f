package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The StopEncoder class is used to represent the stop encoder command.
 *
 */
public class StopEncoder extends Event {

    /**
     *  Describes the reason why the encoder is stopped.
     */
    protected String         m_cause;

    @Override
    public void reset() {
        // The cause has no initializer, so it is null before any set or parse, and again after a
        // reset.
        m_cause = null;
    }

    @Override
    public String getCommandName() {
        return "stop_encoder";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // The cause parameter is written even while it is null.
        msg.addParameter("cause", m_cause);
        return true;
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException {
        // The cause is not cleared first, so a message without a cause keeps its earlier value.
        Node cmd_node = msg.getMessageContent();
        NodeList children = msg.getChildNodes(cmd_node);

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            String current_node_name = node.getNodeName();

            if (current_node_name.equals("cause")) {
                m_cause = msg.getTextValue(node);
            }
        }
    }

    /**
     * Get string representation of the stop reason.
     * @return String representation of the stop reason.
     */
    public String getCause() {
        return m_cause;
    }

    /**
     * Set String representation of the stop reason.
     * @param cause String representation of the stop reason
     */
    public void setCause(String cause) {
        m_cause = cause;
    }
}
