/*
 * Carries the usernames allowed to log into the server. The request has no parameters. The reply
 * wraps each name in a login entry inside a logins section, and parseReply rebuilds the list from
 * that section. The list is null until it is set or parsed.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetLogins extends Command {
	private List<String> m_logins;

	@Override
	public void reset() {
		if (m_logins != null) {
			m_logins.clear();
		}
		m_logins = null;
	}
	
	@Override
	public String getMessagePurpose() {
		return "Retrieving the usernames that can log into the server";
	}

	@Override
	public String getCommandName() {
		return "get_logins";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		printer.addOpenSection("logins");
		// When no list is held, the reply still carries an empty logins section.
		if (m_logins != null) {
			for (String login : m_logins) {
				printer.addParameter("login", login);
			}
		}
		printer.addCloseSection("logins");
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
		reset();
		// Because parsing starts from a new empty list, a reply with no logins section yields an
		// empty list, not null.
		m_logins = new ArrayList<String>();	    
		NodeList items = parser.getChildNodes(parser.getReplyContent());
	    for (int i = 0; items != null && i < items.getLength(); i++) {
	    	Node node = items.item(i);
	    	String tag = node.getNodeName();
	    	if (tag.equals("logins")) {
	    		NodeList logins = node.getChildNodes();
	    		for (int j = 0; j < logins.getLength(); j++) {
	    			Node login = logins.item(j);
	    			// Only login children of logins are kept. For example,
	    			// <logins><login>a</login><login>b</login></logins> gives [a, b].
	    			if (login.getNodeName().equals("login")) {
	    				m_logins.add(parser.getTextValue(login));
	    			}
	    		}
	    	}
	    }
	}
	@Override
	public void parseMessage(MessageParser parser) throws ParseException {}
	
	public List<String> getLogins() {
		// Returns null when nothing is held, otherwise a new copy the caller may change freely.
		return m_logins == null ? m_logins : new ArrayList<String>(m_logins);
	}
	
	public void setLogins(List<String> logins) {
		// The list is copied in, so a null argument makes the ArrayList constructor throw
		// NullPointerException.
		m_logins = new ArrayList<String>(logins);
	}
}
