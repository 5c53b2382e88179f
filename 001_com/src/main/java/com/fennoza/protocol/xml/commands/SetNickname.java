/*
 * Builds and reads a "set_nickname" message holding host_id, type and nickname text elements, and
 * returns an empty reply. createMessage needs host_id and type; a null nickname is still passed to
 * the printer.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command that sets the nickname for a device.
 */
public class SetNickname extends Command
{
	private String m_host_id;
	private String m_type;
	private String m_nickname;

	@Override
	public void reset()
	{
		m_host_id = null;
		m_type = null;
		m_nickname = null;
	}

	@Override
	public String getMessagePurpose()
	{
		return "Setting Device Nickname";
	}

	@Override
	public String getCommandName()
	{
		return "set_nickname";
	}

	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		// Returns false without printing anything when either key field is missing.
		if(m_host_id == null || m_type == null)
		    return false;
		        
		printer.addParameter("host_id", m_host_id);
		printer.addParameter("type", m_type);
		printer.addParameter("nickname", m_nickname);
        return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
		;
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException
	{
		// reset() is not called here, so a field whose element is absent keeps whatever value it
		// held before.
		Node n = parser.getMessageContent();
        NodeList items = parser.getChildNodes(n);

        for (int i = 0; items != null && i < items.getLength(); ++i)
        {
            n = items.item(i);

            // Whitespace text and other non-element children are skipped; tag names must match
            // exactly, including case.
            if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String tag = n.getNodeName();
            if (tag.equals("host_id"))
            {
                m_host_id = parser.getTextValue(n);
            }
            else if (tag.equals("type"))
            {
                m_type = parser.getTextValue(n);
            }
            else if (tag.equals("nickname"))
            {
                m_nickname = parser.getTextValue(n);
            }
        }
	}

	public void setNickname(String hostid, String type, String nickname)
	{
		m_host_id = hostid;
		m_type = type;
		m_nickname = nickname;
	}

	public String getHostId()
	{
		return m_host_id;
	}

	/**
	 * Returns the "type" element value.
	 */
	public String getActivationType()
	{
		return m_type;
	}

	public String getNickname()
	{
		return m_nickname;
	}
}
