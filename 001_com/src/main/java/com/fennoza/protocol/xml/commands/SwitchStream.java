/*
 * Carries a switch_stream request whose only content is a session element; the reply has no
 * content in either direction, so parseReply reads nothing and createReply writes nothing.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SwitchStream
	extends Command
{
	/**
	 * Session kept as the raw text from the message; the int accessors convert to and from it.
	 */
	protected	String	m_session	= null;
	
	
	public SwitchStream()
	{
	}
	
	
	@Override
	public void reset()
	{
		m_session = null;
	}
	
	
	@Override
	public String getMessagePurpose()
	{
		return "Now Initialising Channel";
		
	}
	
	
	@Override
	public String getCommandName()
	{
		return "switch_stream";
	}
	
	
	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
	}
	
	
	@Override
	public void parseMessage(MessageParser parser)
		throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; i < items.getLength(); i ++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
		
			// Only the session element is read; other tags are ignored and a repeated one
			// overwrites the earlier value.
			if (tag.equals("session"))
				m_session = parser.getTextValue(node);
		}
	}
	
	
	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}

	
	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("session", m_session);
		return true;
	}
	
	
	public int getSessionID()
	{
		return parseInt(m_session);
	}
	
	
	public void setSessionID(int session_id)
	{
		// Stored in decimal, so setSessionID(42) sends the text 42.
		m_session = Integer.toString(session_id);
	}
}
