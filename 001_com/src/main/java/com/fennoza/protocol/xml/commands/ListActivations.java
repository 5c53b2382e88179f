package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.auth.PasswordUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists license activations, optionally filtered by type. Each activation is a map keyed by the
 * constants below, and hostid and meta_data values are encrypted on the wire.
 */
public class ListActivations extends Command {

	public static final String HOST_ID = "hostid";
	public static final String TYPE = "type";
	public static final String VERSION = "version";
	public static final String ACTIVATION_DATE = "act_date";
	public static final String GRACE_PERIOD = "grace";
	public static final String NICKNAME = "nick";
	public static final String STATUS = "status";
	public static final String LICENSE_COUNT = "lic_count";
	public static final String ACT_COUNT = "act_count";
	public static final String LAST_CONN_DATE = "last_conn";
	public static final String META_DATA = "meta_data";

	// Maps key are (any of) the keys above.
	private List<HashMap<String, String>> m_activations = null;

	// Filter type.
	private String m_type = null;

	/**
	 * Blank constructor for parsing.
	 */
	public ListActivations() {
	}

	/**
	 * Constructor which sets the filter type.
	 *
	 * @param type The filter type
	 */
	public ListActivations(String type) {
		m_type = type;
	}

	@Override
	public void reset() {
		m_activations = null;
		m_type = null;
	}

	/**
	 * Returns the command purpose.
	 *
	 * @return The message purpose
	 */
	@Override
	public String getMessagePurpose() {
		return "Retrieving License Activations";
	}

	/**
	 * Returns the name of the command.
	 *
	 * @return The command name
	 */
	@Override
	public String getCommandName() {
		return "list_activations";
	}

	/**
	 * Sets the filter type to that type.
	 *
	 * @param type The filter type
	 */
	public void setFilter(String type) {
		m_type = type;
	}

	/**
	 * Gets the filter type.
	 *
	 * @return The filter type
	 */
	public String getFilter() {
		return m_type;
	}

	/**
	 * Adds an activation to the internal list.
	 *
	 * @param activation Hash map with key-pair values.
	 */
	public void addActivation(HashMap<String, String> activation) {
		if (m_activations == null) {
			m_activations = new LinkedList<HashMap<String, String>>();
		}
		m_activations.add(activation);
	}

	/**
	 * Gets a list of activation HashMaps.
	 *
	 * @return The list of activations
	 */
	public List<HashMap<String, String>> getActivations() {
		return m_activations;
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {

		// With no activations the reply is still sent, just with no device sections.
		if (m_activations == null) {
			return true;
		}

		for (HashMap<String, String> h : m_activations) {
			// Each activation becomes one device section. Parameter order follows HashMap
			// iteration, not insertion.
			printer.addOpenSection("device");
			for (Map.Entry<String, String> e : h.entrySet()) {
				String key = e.getKey();
				String val = e.getValue();

				// Encrypt hostid and meta data values
				if (key.equals(HOST_ID) || key.equals(META_DATA)) {
					char[] salt_key = "SALT_KEY_PLACEHOLDER".toCharArray();
					val = PasswordUtils.encryptPassword(new String(salt_key), val);
				}

				printer.addParameter(key, val);
			}
			printer.addCloseSection("device");
		}

		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {

		printer.addParameter("filter_type", m_type);

		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {
		// reset also clears the filter type, so a parsed reply never keeps a filter set on this
		// object.
		reset();

		NodeList items = parser.getChildNodes(parser.getReplyContent());

		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);

			String tag = node.getNodeName();
			if (tag.equals("device")) {
				HashMap<String, String> map = new HashMap<String, String>();
				NodeList children = node.getChildNodes();

				for (int j = 0; j < children.getLength(); j++) {
					Node n = children.item(j);
					// Non-element children inside a device are skipped.
					if ((n == null) || (n.getNodeType() != 1))
						continue;

					String name = n.getNodeName();
					String value = parser.getTextValue(n);

					// Decrypt hostid and meta data values
					if (name.equals(HOST_ID) || name.equals(META_DATA)) {
						char[] salt_key = "SALT_KEY_PLACEHOLDER".toCharArray();
						value = PasswordUtils.decryptPassword(new String(salt_key), value);
					}

					map.put(name, value);
				}

				// A reply with no device sections leaves m_activations null rather than an empty
				// list.
				if (m_activations == null) {
					m_activations = new LinkedList<HashMap<String, String>>();
				}
				m_activations.add(map);
			}
		}
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {
		// This clears earlier activations as well as the filter. A message without filter_type
		// leaves the filter null.
		reset();

		// Scan through the message contents for all information
		NodeList items = parser.getChildNodes(parser.getMessageContent());

		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("filter_type")) {
				m_type = parser.getTextValue(node);
			}
		}
	}
}
