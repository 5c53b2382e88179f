/*
 * Carries a host ID, a type string and an activation flag to a target, printing them as parameters
 * and reading them back from element children of the message content. The flag is kept as an int
 * so that -200 can stand for unset beside 1 and 0. createMessage prints nothing until all three
 * fields have been set, and replies carry no data in either direction.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetActivation extends Command
{
	private String m_host_id;
	private String m_type;
	/**
	 * -200 means not yet set; setActivate stores 1 or 0, while parseMessage stores whatever
	 * parseBoolean returns for the text.
	 */
	private int m_activate;

	public SetActivation()
	{
		m_host_id = null;
		m_type = null;
		m_activate = -200;
	}

	@Override
	public void reset()
	{
		m_host_id = null;
		m_type = null;
		m_activate = -200;
	}

	@Override
	public String getMessagePurpose()
	{
		return "Setting Activation";
	}

	@Override
	public String getCommandName()
	{
		return "set_activation";
	}	
	
	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		// Returns false rather than printing a partial message, so setHostID, setType and
		// setActivate must all be called first.
		if ( m_host_id == null || m_type == null || m_activate == -200 ) return false;
		printer.addParameter("host_id", m_host_id);
		printer.addParameter("type", m_type);
		printer.addParameterAsBool("activate", m_activate);
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
	}
	
	@Override
	public void parseMessage(MessageParser parser) throws ParseException 
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for(int i=0; items != null && i<items.getLength(); i++)
		{
			Node node = items.item(i);
			// Skips whitespace text, comments and other non-element children that sit between the
			// parameter elements.
			if ( node == null || node.getNodeType() != Node.ELEMENT_NODE ) continue;
			String tag = node.getNodeName();
			if ( tag.equals("host_id")) 
				m_host_id = parser.getTextValue(node);
			else if ( tag.equals("type") )
				m_type = parser.getTextValue(node);
			else if ( tag.equals("activate") )
				m_activate = parseBoolean(parser.getTextValue(node));
		}
	}
	
	public void setHostID(String host_id)
	{
		m_host_id = host_id;
	}
	
	public String getHostID()
	{
		return m_host_id;
	}
	
	public void setType(String type)
	{
		m_type = type;
	}
	
	public String getType()
	{
		return m_type;
	}
	
	public boolean isActivate()
	{
		// Both the unset value -200 and 0 read as false here.
		return ( m_activate == 1);
	}
	
	public void setActivate(boolean activate)
	{
		m_activate = activate?1:0;
	}
}
