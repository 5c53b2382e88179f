package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The base encryption class.  Defines a single SAID and associated parameters.
 */

public abstract class EncryptionCommand extends Command {
	/**
	 * -200 marks a value as not set; addParams omits sa_id and session while they hold it.
	 */
	private int m_sa_id = -200;
	private String m_stream_name = null;
	private int m_session_id = -200;

	protected Map<String, String> m_params = new HashMap<String, String>();

	/**
	 * Reset the internal values.  This is only used by the base classes.
	 * Sub-classes will need to update this to clear local information.
	 */
	public void reset() {
		m_sa_id = -200;
		m_stream_name = null;
		m_session_id = -200;
		m_params.clear();
	}

	/**
	 * @return params
	 */
	public Map getParams() {
		// Returns the live map, so changes made by the caller appear in the next output.
		return m_params;
	}

	/**
	 * @param key
	 * @param value
	 */
	public void addParam(String key, String value) {
		m_params.put(key, value);
	}

	
	/**
	 * @param params
	 */
	public void setParams(Map<String, String> params) {
		// Keeps the caller's map, not a copy. Later addParam, parsing and reset then modify that
		// same map.
		this.m_params = params;
	}

	/**
	 * Creates the reply section to the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createReply(MessagePrinter printer) {
		addParams(printer);
		return true;
	}

	protected void addParams(MessagePrinter printer) {
		if (m_sa_id != -200)
			printer.addParameter("sa_id", m_sa_id);
		if (m_session_id != -200)
			printer.addParameter("session", m_session_id);
		if (m_stream_name != null && m_stream_name.length() > 0)
			printer.addParameter("stream_name", m_stream_name);
		// Iterates a HashMap, so the prefixed parameters come out in no fixed order.
		for (Map.Entry<String, String> entry : m_params.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			printer.addParameter(getParameterPrefix() + name, value);
		}
	}

	protected abstract String getParameterPrefix();

	/**
	 * Creates the message section of the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createMessage(MessagePrinter printer) {
		addParams(printer);
		return true;
	}

	protected void handleTag(String tag, String value) {
		String prefix = getParameterPrefix();
		// The prefix is checked first, so any prefixed tag goes into m_params. For example, with
		// prefix "encrypt_channel-", the tag "encrypt_channel-public_keys" is stored under
		// "public_keys". Unknown tags without the prefix are only logged.
		if (tag.startsWith(prefix))
			m_params.put(tag.substring(prefix.length()), value);
		else
			if (tag.equals("sa_id"))
				m_sa_id = parseInt(value);
			else
				if (tag.equals("session"))
					m_session_id = parseInt(value);
				else
					if (tag.equals("stream_name"))
						m_stream_name = value;
					else
						Slf4jLoggerManager.getSystemLogger().warn("Unrecognised parameter in EncryptionCommand: " + tag + ", " + value.toString());
	}
	
	private void parse(MessageParser parser, Element command) throws ParseException {
		reset();
		NodeList items = parser.getChildNodes(command);

		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			// Only elements with exactly one child node are read. Empty elements and elements with
			// two or more child nodes are skipped without a warning.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getChildNodes().getLength() == 1) {
				String tag = node.getNodeName();
				NodeList sub_nodes = node.getChildNodes();
				StringBuffer value = new StringBuffer();
				for (int j = 0; j < sub_nodes.getLength(); j++) {
					Node sub_node = sub_nodes.item(j);
					if (sub_node.getNodeType() == Node.TEXT_NODE) {
						// Text and CDATA are taken as they are, without trimming.
						value.append(((Text) sub_node).getNodeValue());
					} else if (sub_node.getNodeType() == Node.CDATA_SECTION_NODE) {
						value.append(((CDATASection) sub_node).getData());
					} else {
						// A lone child of another kind, such as a nested element, is logged. The
						// tag is still handled, with an empty value.
						Slf4jLoggerManager.getSystemLogger().warn(
								"Unexpected node type found: " + node + ", "
										+ node.getNodeType());
					}
				}
				handleTag(tag, value.toString());
			}
		}
	}
	
	/**
	 * Parses the reply section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
		// The cast throws ClassCastException if the content node is not an Element.
		parse(parser, (Element)parser.getReplyContent());
	}

	/**
	 * Parses the message section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
		parse(parser,(Element)parser.getMessageContent());
	}

	public int getSAID() {
		return m_sa_id;
	}

	public void setSAID(int id) {
		m_sa_id = id;
	}

	public void setStreamName(String stream_name) {
		m_stream_name = stream_name;
	}

	public String getStreamName() {
		return m_stream_name;
	}

	public int getSessionID() {
		return m_session_id;
	}

	public void setSessionID(int session_id) {
		m_session_id = session_id;
	}
}
