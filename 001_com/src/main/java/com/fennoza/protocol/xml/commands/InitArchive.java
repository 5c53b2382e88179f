package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command used to initialise a blank storage device.
 */
@PermissionRequired(list = Permission.PermissionType.MANAGE_RECORDING_STORAGE)
public class InitArchive extends Command {
	protected String m_device = null;

	@Override
	public void reset() {
		m_device = null;
	}

	@Override
	public String getMessagePurpose() {
		return "Initialising blank DVR";
	}

	@Override
	public String getCommandName() {
		return "init_archive";
	}

	@Override
	protected boolean createReply(
			MessagePrinter printer) {
		return true;
	}

	@Override
	protected boolean createMessage(
			MessagePrinter printer) {

		printer.addParameter("device", m_device);

		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {

		NodeList items = parser.getChildNodes(parser.getMessageContent());

		// Scan through the message contents for all information
		// this particular message type is quite simple, so we
		// will just store information directly by member variable
		// during the scan operation.
		for (int i = 0; ((items != null) && (i < items.getLength())); i++) {
			Node node = items.item(i);
			// Node type 1 is an element node, so text, whitespace and comment children are skipped
			// and only element tags are matched.
			if ((node == null) || (node.getNodeType() != 1))
				continue;

			String tag = node.getNodeName();

			// Unknown tags are ignored and a repeated "device" tag overwrites the earlier one.
			// reset is not called first, so without the tag m_device keeps its previous value.
			if (tag.equals("device")) {
				m_device = parser.getTextValue(node);
			}
		}
	}

	public String getDevice() {
		return m_device;
	}

	public void setDevice(String device) {
		m_device = device;
	}
}
