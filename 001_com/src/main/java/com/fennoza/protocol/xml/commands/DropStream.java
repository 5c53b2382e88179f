package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Drops a stream and all it's connections.
 */

public class DropStream extends Command {
	/**
	 * Constructor.
	 */
	public DropStream() {
		super();
	}


	/** The list of streams desired. */
	protected HashSet<String> m_streams = new HashSet<String>();
	/* incoming and outgoing are stored as string lists, indexed stream name. */
	protected HashMap<String, List<String>> m_incoming = new HashMap<String, List<String>>();
	/**
	 * Keys of m_incoming and m_outgoing need not be in m_streams. A name added only through
	 * addIncoming or addOutgoing still gets its own stream section in createMessage.
	 */
	protected HashMap<String, List<String>> m_outgoing = new HashMap<String, List<String>>();
	/**
	 * Written after all stream sections; null after reset.
	 */
	protected String m_reason = null;


	/**
	 * Resets the internal values.
	 */
	public void reset() {
		m_streams.clear();
		m_incoming.clear();
		m_outgoing.clear();
		m_reason = null;
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "Now Dropping Connections";
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "drop_stream";
	}

	/**
	 * Parses the reply section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
		// The reply carries no data, so parsing it only clears state.
		reset();
	}

	/**
	 * Parses the message section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
		NodeList items = parser.getChildNodes(parser.getMessageContent());

		// Runs before any child is read, so a message fully replaces what an earlier parse or the
		// setters left.
		reset();
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			if (tag.equals("stream"))
				handleStream(parser, node);
			if (tag.equals("reason"))
				m_reason = parser.getTextValue(node);
		}
	}

	/**
	 * Handles parsing of a single stream item.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 * @param contents Data representating a single stream item.
	 * @throws ParseException Failed to parse data.
	 */
	protected void handleStream(MessageParser parser, Node contents)
		throws ParseException {
		NodeList items = parser.getChildNodes(contents);
		// Components are bound to the most recent stream_name seen in this element. An incoming or
		// outgoing tag before any stream_name has a null name and is dropped by addItem. For
		// example, <incoming>a</incoming><stream_name>s</stream_name> stores nothing for a.
		String stream_name = null;
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String tag = node.getNodeName();
				if (tag.equals("stream_name")) {
					stream_name = parser.getTextValue(node);
					// m_streams is a set, so a name repeated across stream elements is kept once.
					// Its component lists, however, keep every entry, duplicates included.
					m_streams.add(stream_name);
				}
				if (tag.equals("incoming"))
					addIncoming(stream_name, parser.getTextValue(node));
				if (tag.equals("outgoing"))
					addOutgoing(stream_name, parser.getTextValue(node));
			}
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
		// The union gives each name exactly one stream section even when it appears in several
		// collections. Because it is a HashSet, sections are written in no fixed order.
		Set<String> unique = new HashSet<String>();
		unique.addAll(m_incoming.keySet());
		unique.addAll(m_outgoing.keySet());
		unique.addAll(m_streams);

		Iterator<String> i = unique.iterator();
		while (i.hasNext()) {
			printer.addOpenSection("stream");
			String stream_name = i.next();
			printer.addParameter("stream_name", stream_name);
			// Each component becomes its own repeated parameter under the same tag. A name with no
			// components writes only its stream_name.
			addBit(printer, m_incoming.get(stream_name), "incoming");
			addBit(printer, m_outgoing.get(stream_name), "outgoing");
			printer.addCloseSection("stream");
		}
		printer.addParameter("reason", m_reason);
		return true;
	}

	private void addBit(MessagePrinter printer, List<String> v, String tag) {
		// No list means nothing was added for this stream in this direction.
		if (v == null)
			return;
		Iterator<String> i = v.iterator();
		while (i.hasNext())
			printer.addParameter(tag, i.next());
	}

	/**
	 * Retrieves the full list of stream names.
	 * This set combines all incoming, outgoing and explicitly mentioned
	 *  	   stream names.  This list can be used with no prior knowledge of which
	 *  	   categories are populated.
	 *
	 * @return Set of stream names.
	 */
	public Set<String> getAllStreams() {
		// This is a new set, so changing it does not affect this command, unlike the key views
		// returned by the two methods below.
		HashSet<String> set = new HashSet<String>();
		set.addAll(m_streams);
		set.addAll(getIncomingStreams());
		set.addAll(getOutgoingStreams());
		return set;
	}


	/**
	 * Retrieves the list of streams for which incoming components are to be dropped.
	 *
	 * @return a set containing all of the stream names.
	 */
	public Set<String> getIncomingStreams() {
		// Live key view of m_incoming; it holds only streams with at least one incoming component.
		return m_incoming.keySet();
	}

	/**
	 * Retrieves the list of streams for which outgoing components are to be dropped.
	 *
	 * @return a set containing all of the stream names.
	 */
	public Set<String> getOutgoingStreams() {
		return m_outgoing.keySet();
	}

	/**
	 * Retrieves the list of incoming components attached to the stream specified.
	 *
	 * @param stream_name The name of the stream
	 * @return A list containing the component names.
	 *
	 */
	public List<String> getIncomingComponents(String stream_name) {
		return m_incoming.get(stream_name);
	}

	/**
	 * Retrieves the list of outgoing components attached to the stream specified.
	 *
	 * @param stream_name The name of the stream
	 * @return A list containing the component names.
	 */
	public List<String> getOutgoingStreams(String stream_name) {
		return m_outgoing.get(stream_name);
	}

	/**
	* Adds a dropped incoming component to the output list.
	* This method will append the component passed.  If the stream_name is unknown the component is not added.
	*
	* @param stream_name The name of the stream
	* @param component The name of the component to have incoming connections dropped.
	*/
	public void addIncoming(String stream_name, String component) {
		addItem(m_incoming, stream_name, component);
	}

	/**
	*  Adds a dropped outgoing component to the output list.
	* This method will append the component passed.  If the stream_name is unknown the component is not added.
	*
	* @param stream_name The name of the stream
	* @param component The name of the component to have outgoing connections dropped.
	*/
	public void addOutgoing(String stream_name, String component) {
		addItem(m_outgoing, stream_name, component);
	}

	/**
	 * Adds another stream to the list of streams.
	 * The stream should be specified with one or more incoming/outgoing components
	 * if these are to be dropped.
	 */
	public void addStream(String stream_name) {
		m_streams.add(stream_name);
	}

	/*
	 * Retrieves the reason for dropping the streams (if supplied).
	 *
	 * @return The reason.
	 */
	public String getReason() {
		return m_reason;
	}

	/*
	 * Sets the reason for dropping the streams.
	 *
	 * The reason should be set before the message is generated.
	 *
	 * @param reason The reason.
	 */
	public void setReason(String reason) {
		m_reason = reason;
	}

	/**
	 * Puts an item into the correct hash table (if we know the stream name).
	 */
	private void addItem(HashMap<String, List<String>> map, String stream_name,
		String component) {
		// Null names or components are ignored silently, and a duplicate component is appended
		// again rather than merged.
		if (stream_name == null)
			return;
		if (component == null)
			return;
		List<String> v = map.get(stream_name);
		if (v == null) {
			v = new LinkedList<String>();
			map.put(stream_name, v);
		}
		v.add(component);
	}


	public String toString() {
		// m_reason is not included in this text.
		StringBuffer buff = new StringBuffer();
		buff.append("DropStream:");
		if (m_streams.size() > 0)
			buff.append(" Streams = " + m_streams);
		if (m_incoming.size() > 0)
			buff.append(" Incoming = " + m_incoming);
		if (m_outgoing.size() > 0)
			buff.append(" Outgoing = " + m_outgoing);
		return buff.toString();
	}
}
