/*
 * Asks for a GOP by start time and input, and answers with the transfer's id, byte length, start
 * and end times and a watermark. createMessage and parseMessage handle the request fields, while
 * createReply and parseReply handle the reply fields. Both sets live in separate fields on the
 * same object.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestGopTransfer extends Command {

	/**
	 * Every numeric field starts at -200 and reset() restores that value. A field that no parsed
	 * element or caller has set still holds -200 when it is printed.
	 */
	long m_start = -200;
	int m_input = -200;

	int m_gop_transfer_id = -200;
	int m_gop_length_bytes = -200;
	long m_gop_start = -200;
	long m_gop_end = -200;
	String m_watermark = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void reset() {
		m_start = -200;
		m_input = -200;

		m_gop_transfer_id = -200;
		m_gop_length_bytes = -200;
		m_gop_start = -200;
		m_gop_end = -200;
		m_watermark = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getMessagePurpose() {
		return "Requesting DVR GOP for Transfer";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getCommandName() {
		return "request_gop_transfer";
	}

    /**
     * {@inheritDoc}
     */
	@Override
    protected boolean createReply(MessagePrinter printer) {
		// All five reply fields are written unconditionally, including any still at their initial
		// values.
		printer.addParameter("id", m_gop_transfer_id);
		printer.addParameter("length", m_gop_length_bytes);
		printer.addParameter("start_time", m_gop_start);
		printer.addParameter("end_time", m_gop_end);
		printer.addParameter("watermark", m_watermark);

		return true;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
		// Both request values are written without any check, so unset ones go out as -200.
		printer.addParameter("start_time", m_start);
		printer.addParameter("input", m_input);

		return true;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {
        

        NodeList items = parser.getChildNodes(parser.getReplyContent());
        

        // The loop also tests for a null node list, so a reply without child nodes leaves every
        // field unchanged.
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Node current = items.item(i);

            // Children are matched by name only, and the numeric text goes through Command's
            // parseInt and parseLong helpers. Neither parse method calls reset(), so elements that
            // are absent keep their previous values.
            String node_name = current.getNodeName();
            
            
            if (node_name.equals("id"))
                m_gop_transfer_id = parseInt(parser.getTextValue(current));

            else if (node_name.equals("length"))
                m_gop_length_bytes = parseInt(parser.getTextValue(current));

            else if (node_name.equals("start_time"))
                m_gop_start = parseLong(parser.getTextValue(current));

            else if (node_name.equals("end_time"))
                m_gop_end = parseLong(parser.getTextValue(current));
            
            else if (node_name.equals("watermark"))
                    m_watermark = parser.getTextValue(current);

        }
    }
    
	/**
     * {@inheritDoc}
     */
    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        

        NodeList items = parser.getChildNodes(parser.getMessageContent());
        

        // Only start_time and input are read from a request. Other children are ignored.
        for (int i = 0; items != null && i < items.getLength(); i++) {
            Node current = items.item(i);

            String node_name = current.getNodeName();

            
            if (node_name.equals("start_time"))
                m_start = parseLong(parser.getTextValue(current));

            else if (node_name.equals("input"))
                m_input = parseInt(parser.getTextValue(current));
        }
    }
}
