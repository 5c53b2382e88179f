/*
 * Wraps a single inner event. Creation hands all the work to the wrapped event's createEvent.
 * Parsing builds the inner event from the first element child of the content: it passes the
 * element name to the XMLProcessor factory, then parses the result with its own MessageParser.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.XMLProcessor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SendEventToSystem class is a meta class that wraps another event.
 *
 */
public class SendEventToSystem extends Event {
    private Event m_event;
    /**
     * Default constructor
     */
    public SendEventToSystem() {
    }

    /**
     * A constructor that allows you to define the event it wraps in the constructor
     * @param evt : the wrapped Event
     */
    public SendEventToSystem(Event evt){
        m_event = evt;
    }

    @Override
    public void reset() { }

    public String getCommandName() {
        return "send_event_to_system";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // With no wrapped event, nothing is written and false is returned.
        if (m_event == null) {
            return false;
        }
        return m_event.createEvent(msg);
    }

    public void parseEvent(MessageParser msg) throws ParseException {
        Node cmd_node = msg.getEventContent();
        NodeList children = msg.getChildNodes(cmd_node);

        for (int i = 0; i < children.getLength(); ++i) {
            Node node = children.item(i);
            // Non-element children, such as text between tags, are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE ) {
                String event_name = node.getNodeName();

                // A fresh parser starts at the child element so the inner event reads only its own
                // content.
                MessageParser sub_parser = new MessageParser();
                sub_parser.beginParseCommand(
                    node);

                Event sub_event = XMLProcessor.createEvent(
                    event_name);

                sub_event.parseEvent(sub_parser);
                // The first element child wins: the method returns here and later siblings are
                // ignored.
                m_event = sub_event;
                if (m_event != null) {
                    return;
                }
            }
        }
    }

    public Event getEvent() {
        return m_event;
    }
}
