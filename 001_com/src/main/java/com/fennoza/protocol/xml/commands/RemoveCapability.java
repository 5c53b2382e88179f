/*
 * Builds and reads a command that removes a capability. The setters or parseMessage fill three
 * strings, and createMessage sends them as acting_principal, capability and target. The reply
 * carries no data.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoveCapability extends Command {

	/**
	 * Only m_capability has an explicit initializer, but all three fields start as null.
	 */
	private String m_principal, m_target, m_capability = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void reset() {
		m_principal = null;
		m_target = null;
		m_capability = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getMessagePurpose() {
		return "Removing permissions from the account";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getCommandName() {
		return "remove_capability";
	}

	/**
	* {@inheritDoc}
	     */
    @Override
    protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	/**
	* {@inheritDoc}
	     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
		// All three values must be set. If any one is null, nothing is written and false is
		// returned.
		if (m_principal != null && m_capability != null && m_target != null) {
			printer.addParameter("acting_principal", m_principal);
			printer.addParameter("capability", m_capability);
			printer.addParameter("target", m_target);
			return true;
		}

		return false;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void parseMessage(MessageParser parser) throws ParseException {

		// Clearing first means a value missing from this message stays null instead of keeping one
		// from an earlier use.
		reset();

		Node content = parser.getMessageContent();

		NodeList items = content.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			// Children are matched by node name only, so a repeated element overwrites the earlier
			// value.
			Node item = items.item(i);
			if (item.getNodeName().equals("acting_principal"))
				m_principal = parser.getTextValue(item);

			else if (item.getNodeName().equals("capability")) {
				m_capability = parser.getTextValue(item);
			}
			else if (item.getNodeName().equals("target")) {
				m_target = parser.getTextValue(item);
			}

		}
	}

	public String getPrincipal() {
		return m_principal;
	}

	public void setPrincipal(String principal) {
		m_principal = principal;
	}

	public String getTarget() {
		return m_target;
	}

	public void setTarget(String _target) {
		m_target = _target;
	}

	public String getCapability() {
		return m_capability;
	}

	public void setCapability(String capability) {
		m_capability = capability;
	}
}
