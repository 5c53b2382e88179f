/*
 * Builds and parses abort_gop_read, a message that carries one transfer id under the id tag, with
 * a reply that has no parameters. The id starts at -200 and reset restores that value, so a
 * message built before any id is parsed sends -200.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AbortGopRead extends Command {
	int m_gop_transfer_id = -200;

	@Override
	public void reset() {
		m_gop_transfer_id = -200;
	}

	@Override
	public String getMessagePurpose() {
		return "Stopping DVR GOP for Transfer";
	}

	@Override
	public String getCommandName() {
		return "abort_gop_read";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
	    return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		printer.addParameter("id", m_gop_transfer_id);
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
		NodeList nlst = parser.getChildNodes(parser.getReplyContent());
		for (int i=0; nlst!=null && i<nlst.getLength(); i++) {
			Node node = nlst.item(i);
			String elm = node.getNodeName();
		}
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		// Any child other than id is ignored. If several id children appear, the last one wins
		// because each one overwrites the field.
		NodeList nlst = parser.getChildNodes(parser.getMessageContent());
		for (int i=0; nlst!=null && i<nlst.getLength(); i++) {
			Node node = nlst.item(i);
			String elm = node.getNodeName();
			if (elm.equals("id")) {
				m_gop_transfer_id = Command.parseInt(parser.getTextValue(node));
			}
		}
	}
}
