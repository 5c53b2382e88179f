/*
 * Builds and reads the reboot command. The sender may set a type through the constructor,
 * createMessage writes it as the "type" parameter, and parseMessage reads it back from the message
 * content. The reply carries no data. The class is marked as needing the REBOOT_ENCODER
 * permission.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests a reboot of the encoder.
 */
@PermissionRequired(list = Permission.PermissionType.REBOOT_ENCODER)
public class Reboot extends Command {

	/**
	 * Reboot type. It stays null when the object is built with the no-argument constructor or
	 * after reset().
	 */
	private String m_type = null;

	public Reboot() {

	}

	public Reboot(String _type){
		m_type = _type;
	}

	/**
	 * Resets the state of the command so that it may be reused.
	 */
	public void reset() {
		m_type = null;
	}

	/**
	 * @see Command#getMessagePurpose()
	 */
	public String getMessagePurpose() {
		return "Rebooting remote DVR";
	}

	/**
	 * @see Command#getCommandName()
	 */
	public String getCommandName() {
		return "reboot";
	}

	 /**
     * @see Command#createReply(MessagePrinter)
     */
    protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	/**
	 * @see Command#createMessage(MessagePrinter)
	 */
	protected boolean createMessage(MessagePrinter printer) {
		// m_type is passed even when it is null, so the printer's handling of a null value decides
		// what is sent.
		printer.addParameter("type", m_type);
		return true;
	}

    /**
     * @see Command#parseReply(MessageParser)
     */
    public void parseReply(MessageParser parser) throws ParseException {
    }

	/**
	 * @see Command#parseMessage(MessageParser)
	 */
	public void parseMessage(MessageParser parser) throws ParseException {

		// parseMessage does not call reset() first, so a message with no type element leaves the
		// field at its earlier value.
		Node current = null;

		NodeList items = parser.getChildNodes(parser.getMessageContent());

		for (int i = 0; i < items.getLength(); i++) {
			current = items.item(i);
			// Only element children named "type" are read, and text or other node kinds are
			// skipped. A later type element overwrites an earlier one.
			if (current != null && current.getNodeType() == Node.ELEMENT_NODE) {
				String node_name = current.getNodeName();
				if (node_name.equals("type"))
					m_type = parser.getTextValue(current);
			}
		}
	}
}
