/*
 * Carries the list_recordings request (start time, end time and input number) and its reply (the
 * "gaps" and "more" values, kept as raw strings). Every numeric query field starts at -200 and
 * reset restores that, so createMessage sends -200 for any value that was never parsed or set. The
 * reply strings are stored and printed as they are, with no decoding or checks here.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists the recording gaps found for an input between the start and the end time.
 */
public class ListRecordings extends Command
{
	
	/**
	 * -200 marks an unset query value; createMessage prints these fields without checking for it.
	 */
	long m_query_start = -200;
	long m_query_end = -200;
	int m_query_input = -200;
	String m_gaps = null;
	String m_more = null;
	
	/**
	 * Resets the command state.
	 */
	public void reset() {
		m_query_start = -200;
		m_query_end = -200;
		m_query_input = -200;
		m_gaps = null;
		m_more = null;
	}
			
	/**
	 * @see Command#getMessagePurpose()
	 */
	public String getMessagePurpose() {
		return "Retrieving list of archive recordings";
	}

	/**
	 * @see Command#getCommandName()
	 */
	public String getCommandName() {
		return "list_recordings";
	}
	
	@Override
	protected boolean createReply(MessagePrinter printer) {
		
		// Both values are written as stored, which after reset means null.
		printer.addParameter("gaps", m_gaps);
		printer.addParameter("more", m_more);
		
		return true;
	}
	
	@Override
	protected boolean createMessage(MessagePrinter printer) {
		
		printer.addParameter("start_time", m_query_start);
		printer.addParameter("end_time", m_query_end);
		printer.addParameter("input", m_query_input);
				
		return true;
	}
	
	public void parseReply(MessageParser parser) throws ParseException {
	
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			// When a tag repeats, the last occurrence wins; other tags are ignored.
			if(tag.equals("gaps"))
				m_gaps = parser.getTextValue(node);
			else if(tag.equals("more"))
				m_more = parser.getTextValue(node);
		}
	}

	@Override
	/**
	 * Parses the "start_time", "end_time" and "input" parameters.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
		
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		
		for(int i=0;items!=null&&i<items.getLength();i++) {
			
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if(tag.equals("start_time")) {
				// Each parameter is optional; a missing tag keeps the -200 default from
				// construction or reset.
				m_query_start = parseLong(parser.getTextValue(node));
			}
			else if(tag.equals("end_time"))  {
				m_query_end = parseLong(parser.getTextValue(node));
			}
			else if(tag.equals("input")) {
				m_query_input = parseInt(parser.getTextValue(node));
			}
			
		}
	}
}
