/*
 * Implements the link_status command, whose request has no parameters and whose reply lists link
 * entries. A reply is built by having each stored LinkStatusData write its own XML. A reply is
 * parsed by creating a LinkStatusData for each link element and keeping those whose parseXML
 * returns true. The constructor creates the list and reset replaces it, so it is never null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.LinkStatusData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkStatus extends Command {
	private List<LinkStatusData> m_links;

	public LinkStatus() {
		reset();
	}

	@Override
	public void reset() {
		m_links = new LinkedList<LinkStatusData>();
	}

	@Override
	public String getMessagePurpose() {
		return "Getting status of all communications links";
	}

	@Override
	public String getCommandName() {
		return "link_status";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {

		// With no links, createReply returns false and prints nothing.
		if (m_links.isEmpty()) {
			return false;
		}

		Iterator<LinkStatusData> it = m_links.iterator();
		while (it.hasNext()) {
			LinkStatusData data = it.next();
			data.createXML(printer);
		}

		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {

		// The list is not reset here, so parsed links are appended to any already held. The
		// equalsIgnoreCase check means a tag written as "LINK" also counts.
		NodeList items = parser.getChildNodes(parser.getReplyContent());

		for (int i = 0; ((items != null) && (i < items.getLength())); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();

			if (tag.equalsIgnoreCase("link")) {
				LinkStatusData data = new LinkStatusData();

				if (data.parseXML(node)) {
					addLinkStatus(data);
				}
			}
		}
	}

	public void addLinkStatus(LinkStatusData data) {
		m_links.add(data);
	}

	public List<LinkStatusData> getLinks() {
		// Callers get a copy, so adding to or removing from it leaves m_links unchanged; the
		// LinkStatusData objects in it are the same instances, not copies.
		return new LinkedList<LinkStatusData>(m_links);
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
	}
}
