/*
 * Carries one login name for removal. setLogin or parseMessage fills it, createMessage sends it as
 * the "name" parameter, and the reply is empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoveLogin extends Command {

	private String m_login = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void reset() {
		m_login = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getMessagePurpose() {
		return "Removing login from the Server";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getCommandName() {
		return "remove_login";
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
		// Without a login, nothing is written and false is returned.
		if (m_login == null)
			return false;

		printer.addParameter("name", m_login);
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
	@Override
    public void parseMessage(MessageParser parser) throws ParseException {

		// Cleared first so that a message without a name element leaves the login null rather than
		// a stale value.
		reset();

		Node content = parser.getMessageContent();

		NodeList items = content.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			// If several name children appear, the last one wins.
			if (item.getNodeName().equals("name"))
				m_login = parser.getTextValue(item);
		}
	}

	public String getLogin() {
		return m_login;
	}

	public void setLogin(String m_login) {
		this.m_login = m_login;
	}
}
