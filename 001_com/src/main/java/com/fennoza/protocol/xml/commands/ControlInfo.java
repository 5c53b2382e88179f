package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.ControlData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requests a list of connected users.
 * This is a list of all users connected to the server at this time.
 */

public class ControlInfo extends Command {
	/**
	 * Constructor.
	 */
	public ControlInfo() {
		super();
	}

	/**
	 * In a message, m_role is the requested role filter. Null means no restriction, and reset
	 * restores null.
	 */
	protected String m_role = null;
	/**
	 * Reply entries are grouped by role. Each list keeps insertion order, but the map does not
	 * keep role order, so createReply may write the groups in a different order than they arrived.
	 */
	protected HashMap<String, List<ControlData>> m_data = new HashMap<String, List<ControlData>>();

	/**
	 * Clear the internals.
	 */
	public void reset() {
		m_role = null;
		m_data.clear();
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "Retrieving a list of connected users";
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "control_info";
	}

	/**
	 * Parses the reply section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
		// Clearing first means a reply replaces, and never adds to, entries left by an earlier
		// parse or by addControlData. Only children named "control" are read, so text nodes
		// between them fail the name test.
		reset();
		NodeList items = parser.getChildNodes(parser.getReplyContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("control"))
				handleItem(parser, node);
		}
	}

	/**
	 * Handles parsing of a single control item.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 * @param contents Data representating a single control item.
	 * @throws ParseException Failed to parse data.
	 */
	protected void handleItem(MessageParser parser, Node contents)
		throws ParseException {
		// Each item gets a fresh ControlData. If a tag repeats, the last value wins, and unknown
		// tags are ignored.
		NodeList items = parser.getChildNodes(contents);
		ControlData data = new ControlData();
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String tag = node.getNodeName();
				if (tag.equals("name"))
					data.name = parser.getTextValue(node);
				if (tag.equals("role"))
					data.role = parser.getTextValue(node);
				if (tag.equals("version"))
					data.version = parser.getTextValue(node);
				if (tag.equals("state"))
					data.state = parser.getTextValue(node);
				if (tag.equals("remote_address"))
					data.remote_address = parser.getTextValue(node);
				if (tag.equals("local_address"))
					data.local_address = parser.getTextValue(node);
				if (tag.equals("idle_time"))
					data.idle_time = parseInt(parser.getTextValue(node));
				if (tag.equals("connected_time"))
					data.connected_time = parseInt(parser.getTextValue(node));
				if (tag.equals("encryption"))
					data.encryption = parser.getTextValue(node);
			}
		}
		// An item without a role element is dropped here. It is then neither returned by
		// getControlData nor written by createReply.
		addToHash(data);
	}

	/**
	 * Parses the message section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
		// This also clears the reply map, so a parsed message starts with no control entries.
		reset();
		NodeList items = parser.getChildNodes(parser.getMessageContent());
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("role"))
				m_role = parser.getTextValue(node);
		}
	}

	/**
	 * Creates the reply section to the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createReply(MessagePrinter printer) {
		// m_role is not consulted here, so every stored entry is written.
		Set<String> s = m_data.keySet();
		Iterator<String> i = s.iterator();
		while (i.hasNext()) {
			String role = i.next();
			List<ControlData> v = m_data.get(role);
			if (v == null)
				continue;
			Iterator<ControlData> j = v.iterator();
			while (j.hasNext()) {
				ControlData data = j.next();
				printer.addOpenSection("control");
				printer.addParameter("name", data.name);
				printer.addParameter("role", data.role);
				printer.addParameter("version", data.version);
				printer.addParameter("state", data.state);
				printer.addParameter("remote_address", data.remote_address);
				printer.addParameter("local_address", data.local_address);
				printer.addParameter("idle_time", data.idle_time);
				printer.addParameter("connected_time", data.connected_time);
				printer.addParameter("encryption", data.encryption);
				printer.addCloseSection("control");
			}
		}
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
		printer.addParameter("role", m_role);
		return true;
	}

	/**
	 * Add another item to the hash table
	 */
	private void addToHash(ControlData data) {
		// Roles are the map keys, so an entry with a null role has nowhere to go. Entries with the
		// same role share one list; for example, two "operator" items give one key with a list of
		// two.
		if (data.role == null)
			return;
		List<ControlData> v = m_data.get(data.role);
		if (v == null) {
			v = new LinkedList<ControlData>();
			m_data.put(data.role, v);
		}
		v.add(data);
	}

	/**
	 * Retrieves the desired role (if any) for the information.
	 *
	 * @return String representing the desired role or null if no restriction.
	 */
	public String getDesiredRole() {
		return m_role;
	}

	/**
	 * Sets the desired role (if any) for the information.
	 *
	 * @param role String representing the desired role or null if no restriction.
	 */
	public void setDesiredRole(String role) {
		m_role = role;
	}

	/**
	 * Adds another control data entry.
	 *
	 * @param data The entry to add.
	 */
	public void addControlData(ControlData data) {
		addToHash(data);
	}

	/**
	 * Retrieves the list of roles found in the response.
	 *
	 * @return The roles.
	 */
	public Set<String> getRoles() {
		// This is the live key view of the map. Later adds show up in it, and removing a role
		// through it removes that role's entries.
		return m_data.keySet();
	}

	/**
	 * Retrieves control data entries for a given role.
	 *
	 * @param role The role desired.
	 * @return The control data or null if none.
	 */
	public List<ControlData> getControlData(String role) {
		// Null when no entry with this role has been added since the last reset.
		return m_data.get(role);
	}
}
