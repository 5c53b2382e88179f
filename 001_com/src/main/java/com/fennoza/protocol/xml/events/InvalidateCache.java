package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This event asks for the cache with the given ID to be invalidated.
 *
 */
public class InvalidateCache extends Event
{
	private String m_cache_id;
	
	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer)
	{
		printer.addParameter("id", m_cache_id);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return "invalidate_cache";
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException
	{
		// Reset first, so a message with no id element leaves the id null.
		reset();
		
		Node contents = parser.getEventContent();
		NodeList sub_nodes = contents.getChildNodes();
		
		for (int i = 0; sub_nodes != null && i < sub_nodes.getLength(); i++)
		{
			Node sub_node = sub_nodes.item(i);
			
			// Only element nodes named "id" in any letter case count. The text is trimmed, and a
			// later id element replaces an earlier one.
			if (	sub_node != null &&
					sub_node.getNodeType() == Node.ELEMENT_NODE &&
					sub_node.getNodeName().equalsIgnoreCase("id"))
			{
				m_cache_id = sub_node.getTextContent().trim();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset()
	{
		m_cache_id = null;
	}
	
	/**
	 * Sets the cache's ID for the event.
	 * @param id The cache's ID
	 */
	public void setCacheID(String id)
	{
		m_cache_id = id;
	}

}
