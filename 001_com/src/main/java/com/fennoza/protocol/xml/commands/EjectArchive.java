package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Recalls a drive.  This will cause the drive to be ejected.
 */
@PermissionRequired(list = Permission.PermissionType.MANAGE_RECORDING_STORAGE)
public class EjectArchive extends Command {
	/**
	 * Constructor.
	 */
	public EjectArchive() {
		super();
	}

	/**
	 * Name of the drive to eject; null after reset.
	 */
	protected String m_device = null;

	/**
	 * Reset the internal values.     This is only used by the base classes.
	 * Sub-classes will need to update this to clear local information.
	 */
	public void reset() {
		m_device = null;
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 * 
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "Ejecting SD Card";
	}

	/**
	 * Retrieves a string representation of the command.
	 * 
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "eject_archive";
	}

	/**
	 * Creates the reply section to the message.
	 * 
	 * @param printer A printer used to create the data.
	 * 
	 * @return True if successful and false otherwise.
	 */
	protected boolean createReply(MessagePrinter printer) {
		// The reply carries nothing beyond the common elements.
		return true;
	}

	/**
	 * Creates the message section of the message.
	 * 
	 * @param printer A printer used to create the data.
	 * 
	 * @return True if successful and false otherwise.
	 */
	protected boolean createMessage(MessagePrinter printer) {
		// Written even when m_device is null.
		printer.addParameter("device", m_device);
		return true;
	}

	/**
	 * Parses the reply section from a received message.
	 * 
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 * 
	 * @throws ParseException Failed to parse data.
	 */

	public void parseReply(MessageParser parser) throws ParseException {
	}

	/**
	 * Parses the message section from a received message.
	 * 
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 * 
	 * @throws ParseException Failed to parse data.
	 */

	public void parseMessage(MessageParser parser) throws ParseException {
		// There is no reset here, so a message without a device element keeps the earlier value.
		// Non-element children are skipped, and if device repeats, the last one wins.
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Node node = items.item(i);
			if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = node.getNodeName();
				if (tag.equals("device"))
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
