package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Carries the name of the profile a connection asks for.
 */
public class NotifyConnect extends Event
{
	protected String m_profile;
	
	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset()
	{
		m_profile = null;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return "notify_connect";
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer)
	{
		printer.addParameter("profile", m_profile);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException
	{
		// Reads the message content, then delegates to parse().
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		
		parse(items, parser);
	}
	
	/**
	 * Resets this event and parses the given list of XML nodes
	 * into its fields.
	 * 
	 * @param items The nodes to parse
	 * @param parser The parser to use
	 * @throws ParseException If an improper XML document is found
	 */
	protected void parse(NodeList items, MessageParser parser) throws ParseException
	{
		// The reset here means a list without a profile tag leaves the profile null. Subclasses
		// can pass their own node list and keep the same rules. A later profile tag replaces an
		// earlier one.
		reset();
		
		for (int i = 0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("profile"))
			{
				m_profile = parser.getTextValue(node);
			}
		}
	}
	
	/**
	 * Sets the new profile to ask for.
	 * 
	 * @param profile The profile
	 */
	public void setProfile(String profile)
	{
		m_profile = profile;
	}
	
	/**
	 * Returns the profile being asked for.
	 * 
	 * @return The profile
	 */
	public String getProfile()
	{
		return m_profile;
	}
}
