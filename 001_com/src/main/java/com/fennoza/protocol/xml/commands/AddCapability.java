/*
 * Grants a capability from an acting principal to a target principal. createMessage writes the
 * three strings only when all are set; otherwise it returns false with nothing written.
 * parseMessage fills the strings from same-named children of the message content, and the reply
 * has no parameters in either direction.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddCapability extends Command {

	private String m_acting_principal;
	private String m_target_principal;
	private String m_capability;
			
	@Override
	public void reset() {
		m_capability = null;
		m_acting_principal = null;
		m_target_principal = null;
	}

	@Override
	public String getMessagePurpose() {
		return "Updating permissions";
	}

	@Override
	public String getCommandName() {
		return "add_capability";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		// All three values are required. If any one is null, no parameter is written at all, not
		// even the ones that are set.
		if (m_capability != null && m_acting_principal != null && m_target_principal != null)
		{
			printer.addParameter("acting_principal", m_acting_principal);
			printer.addParameter("target_principal", m_target_principal);
			printer.addParameter("capability", m_capability);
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
		// The content node is used directly, so it must be non-null here. Unknown tags are
		// skipped, and a repeated tag keeps its last value.
		Node content = parser.getMessageContent();
		NodeList nlst = content.getChildNodes();
		
		for (int i=0; i<nlst.getLength(); i++) 
		{
			Node node = nlst.item(i);
			if (node.getNodeName().equals("acting_principal"))
				m_acting_principal = parser.getTextValue(node);
			else
			if (node.getNodeName().equals("target_principal"))
				m_target_principal = parser.getTextValue(node);
			else
			if (node.getNodeName().equals("capability"))
				m_capability = parser.getTextValue(node);
		}
	}

	public String getActingPrincipal() {
		return m_acting_principal;
	}

	public String getTargetPrincipal() {
		return m_target_principal;
	}

	public String getCapability() {
		return m_capability;
	}

	/**
	 * Despite its short name, this sets the acting principal, which createMessage sends as
	 * acting_principal.
	 */
	public void setPrincipal(String acting_principal) {
		this.m_acting_principal = acting_principal;
	}

	public void setTarget(String target_principal) {
		this.m_target_principal = target_principal;
	}

	public void setCapability(String capability) {
		this.m_capability = capability;
	}

}
