/*
 * Sends a cancel_gop_transfer request that carries one transfer id, and reads that id back on the
 * receiving side; the reply is written with no content.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CancelGopTransfer extends Command
{
	/**
	 * -200 marks an id that was never set; reset restores it, and createMessage sends whatever
	 * value is held.
	 */
	int					m_gop_transfer_id = -200;         // GOP Transfer ID

	public void reset()
	{
		m_gop_transfer_id = -200;
	}

	public String getMessagePurpose()
	{
		return "Cancelling DVR GOP for Transfer";
	}

	public String getCommandName()
	{
		return "cancel_gop_transfer";
	}

	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}
	
	protected boolean createMessage(MessagePrinter printer)
	{
		printer.addParameter("id", m_gop_transfer_id);
	
		return true;
	}

	/**
	 * Reply tags are visited, but none is stored, so m_gop_transfer_id keeps its value.
	 */
	public void parseReply(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getReplyContent());

		for (int i = 0; items != null && i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();

		}
	}

	public void parseMessage(MessageParser parser) throws ParseException
	{
		NodeList items = parser.getChildNodes(parser.getMessageContent());

		for (int i = 0; items != null && i < items.getLength(); i++)
		{
			Node node = items.item(i);
			String tag = node.getNodeName();

			// If the id tag appears more than once, the last one wins.
			if (tag.equals("id"))
				m_gop_transfer_id = parseInt(parser.getTextValue(node));
		}
	}

}
