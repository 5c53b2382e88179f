/*
 * Carries a change of state on one input pin. createEvent writes the pin number and the boolean
 * state as two parameters, and parseEvent reads them back from the child nodes of the message
 * content.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GpiStateChanged extends Event
{
	private int m_pin_number;
	private boolean m_new_state;
	
	public int getPinNumber()
	{
		return m_pin_number;
	}
	
	public boolean getNewState()
	{
		return m_new_state;
	}

	public void setPinNumber(int pin_number)
	{
		m_pin_number = pin_number;
	}
	
	public void setNewState(boolean new_state)
	{
		m_new_state = new_state;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset()
	{
		// -200 marks the pin as unset, while a new instance holds 0 until reset is called.
		m_pin_number = -200;
		m_new_state = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return "gpi_state_changed";
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer)
	{
		printer.addParameter("pin_number", m_pin_number);
		printer.addParameter("new_state", m_new_state);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		
		for (int i = 0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("pin_number"))
			{
				// Integer.parseInt throws NumberFormatException on non-numeric text, where the
				// base parseInt would return -200 instead.
				m_pin_number = Integer.parseInt(parser.getTextValue(node));
			}
			if (tag.equals("new_state"))
			{
				// Only text equal to true, ignoring case, gives true; any other text, including
				// empty text, gives false.
				m_new_state = Boolean.parseBoolean(parser.getTextValue(node));
			}
		}
	}
}
