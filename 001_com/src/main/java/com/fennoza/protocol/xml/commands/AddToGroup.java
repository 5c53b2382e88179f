/*
 * Asks to put a principal into a group. The message carries principal and group strings, and the
 * reply carries nothing. createMessage writes both only when both are non-null and otherwise
 * returns false. parseMessage reads them from matching children of the message content, and reset
 * sets both to null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddToGroup extends Command {

	private String m_principal;
	private String m_group;
			
	@Override
	public void reset() {
		m_principal = null;
		m_group = null;
	}

	@Override
	public String getMessagePurpose() {
		return "Adding item(s) to selected group";
	}

	@Override
	public String getCommandName() {
		return "add_to_group";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		// If either value is missing, neither parameter is written, so a half-filled message is
		// never produced.
		if (m_principal != null && m_group != null)
		{
			printer.addParameter("principal", m_principal);
			printer.addParameter("group", m_group);
			return true;
		} 
		else 
		{
			return false;
		}
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		// The content node must be non-null here. Tags other than principal and group are ignored,
		// and a repeated tag keeps its last value.
		Node content = parser.getMessageContent();
		NodeList nlst = content.getChildNodes();
		
		for (int i=0; i<nlst.getLength(); i++) 
		{
			Node node = nlst.item(i);
			if (node.getNodeName().equals("principal"))
				m_principal = parser.getTextValue(node);
			else
			if (node.getNodeName().equals("group"))
				m_group = parser.getTextValue(node);
		}
	}

	public String getGroup() {
		return m_group;
	}

	public void setGroup(String group) {
		this.m_group = group;
	}

	public String getPrincipal() {
		return m_principal;
	}

	public void setPrincipal(String principal) {
		this.m_principal = principal;
	}

}
