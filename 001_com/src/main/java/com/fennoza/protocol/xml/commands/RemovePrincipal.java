/*
 * Carries one principal name for removing an account. setPrincipal or parseMessage fills it, and
 * createMessage writes it as the "principal" parameter. The reply is empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemovePrincipal extends Command {

	private String m_principal;
	
	/**
	 * {@inheritDoc}
	 */
	public void reset() {
		m_principal = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMessagePurpose() {
		return "Removing account from the Server";
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getCommandName() {
		return "remove_principal";
	}
	
    /**
     * {@inheritDoc}
     */
    protected boolean createReply(MessagePrinter printer) {
        return true;
    }
    
	/**
	 * {@inheritDoc}
	 */
	protected boolean createMessage(MessagePrinter printer) {

		// When no principal is set, nothing is written and false is returned.
		if (m_principal == null)
			return false;

		printer.addParameter("principal", m_principal);
		return true;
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
	public void parseMessage(MessageParser parser) throws ParseException {
		
		// Reset first so that a message without a principal element yields null instead of a value
		// from an earlier use.
		reset();
		
		Node content = parser.getMessageContent();

		NodeList items = content.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			// Children are matched by name alone, so a later principal element replaces an earlier
			// one.
			Node n = items.item(i);
			if (n.getNodeName().equals("principal"))
				m_principal = parser.getTextValue(n);
		}
	}
	
	public String getPrincipal() {
		return m_principal;
	}
	
	public void setPrincipal(String _principal) {
		m_principal = _principal;
	}
}
