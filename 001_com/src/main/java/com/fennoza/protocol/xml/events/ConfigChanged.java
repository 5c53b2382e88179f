package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.utils.configuration.SettingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This event is sent to indicate configuration elements have changed on
 * the encoder. It will have a list of the settings to add, or delete.<p>
 * 
 * It is possible to conduct a reasonable complete configuration merge script
 * on this class. A good example merge method might be:<p>
 * 
 * <b>m_config_database.merge(ConfigChanged)</b><br>
 *  for each delete_node in delete_list<br>
 *     sub = m_config...getChild(delete_node)<br>
 *     sub.parent.delete(sub)<br>
 *  end<br>
 *  for each (addnode, list) in add_map<br>
 *     sub = m_config...getChild(addnode)<br>
 *     sub.append(list)<br>
 *  end<p>
 *  
 * Note you will have to write the append routine as well, but this is not
 * that difficult (especially combined with a configuration database or class).
 *
 */
public class ConfigChanged extends Event
{
	/**
	 * Add values are a String, an Integer or a nested LinkedHashMap of the same shape. Linked maps
	 * keep parse order, so the XML is written back in that order. Delete entries are leaf nodes
	 * chained to their parents.
	 */
	protected Map<SettingNode, Object> m_add_map = new LinkedHashMap<SettingNode, Object>();
	protected List<SettingNode> m_delete_list = new ArrayList<SettingNode>();
	protected String m_origin;
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer) {
		// An event with nothing to add or delete is never sent, even with an origin set;
		// createEvent(String, String) then returns null.
		if (m_add_map.size() == 0 && m_delete_list.size() == 0)
			return false;
		
		// The delete section is written before add. For each entry only the leaf name and its "id"
		// attribute are written, not the parent chain.
		if (m_delete_list.size() > 0) {
			printer.addOpenSection("delete");
			
			for (SettingNode s : m_delete_list) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", s.getID());
				printer.addOpenSection(s.getSetting(), params, true);
			}
			
			printer.addCloseSection("delete");
		}
		
		if (m_add_map.size() > 0) {
			printer.addOpenSection("add");
			
			for (SettingNode setting : m_add_map.keySet()) {
				addSettingXML(setting, m_add_map.get(setting), printer);
			}
			
			printer.addCloseSection("add");
		}
		
		printer.addParameter("origin", m_origin);
		
		return true;
	}

	/**
	 * Nested maps recurse. Values other than String, Map or Integer are skipped without output.
	 * The id attribute is written only when the id is non-null, under the name that was read at
	 * parse time.
	 */
	protected void addSettingXML(SettingNode setting, Object value, MessagePrinter printer) {
		Map<String, String> attribs = new HashMap<String, String>();

		if (setting.getID() != null) {
			attribs.put(setting.getIDAttributeName(), setting.getID());
		}

		if (value instanceof String) {
			printer.addParameter(setting.getSetting(), (String)value, attribs);
		} else if (value instanceof Map<?, ?>) {
			Map<SettingNode, Object> sub_map = (Map<SettingNode, Object>)value;

			printer.addOpenSection(setting.getSetting(), attribs, false);

			for (SettingNode sub_setting : sub_map.keySet()) {
				addSettingXML(sub_setting, sub_map.get(sub_setting), printer);
			}

			printer.addCloseSection(setting.getSetting());
		} else if (value instanceof Integer) {
			printer.addParameter(setting.getSetting(), Integer.toString(((Integer)value).intValue()), attribs);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "config_changed";
	}

	/**
	 * An element whose first child is an element, or that has more than one child node, is a
	 * container, and only its element children are followed. Anything else is a leaf and goes on
	 * the delete list. Example: <video><stream id="1"/></video> gives one entry, "stream" with id
	 * "1" and parent "video". Only "id" is read here, not "idx".
	 */
	private void addDeleteNode(Node delete_node, SettingNode parent) {
		String id = null;

		if (delete_node.hasAttributes()) {
			Node id_node = delete_node.getAttributes().getNamedItem("id");

			if (id_node != null) {
				id = id_node.getTextContent();
			}
		}

		SettingNode this_node = new SettingNode(parent, id, delete_node.getNodeName());

		NodeList children = delete_node.getChildNodes();
		int child_count = children.getLength();

		if (child_count > 0 && (delete_node.getFirstChild().getNodeType() == Node.ELEMENT_NODE || child_count > 1)) {
			for (int i = 0; i < child_count; i++) {
				Node child_node = children.item(i);

				if (child_node.getNodeType() == Node.ELEMENT_NODE) {
					addDeleteNode(child_node, this_node);
				}
			}
		} else { // We're at the bottom
			m_delete_list.add(this_node);
		}
	}

	/**
	 * "id" wins over "idx" when both are present. An empty element maps to "", a single text child
	 * maps to its trimmed text, and anything else becomes a nested map. Parsed values are
	 * therefore never Integers.
	 */
	private void addAddNode(Node xml_settings, SettingNode parent, Map<SettingNode, Object> map)
	{
		NodeList children = xml_settings.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);

			String id_attr_name = null;

			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String id = null;

				if (child.hasAttributes()) {
					Node id_node = child.getAttributes().getNamedItem("id");

					if (id_node != null) {
						id = id_node.getNodeValue();
						id_attr_name = "id";
					} else {
						id_node = child.getAttributes().getNamedItem("idx");

						if (id_node != null) {
							id = id_node.getNodeValue();
							id_attr_name = "idx";
						}
					}
				}

				SettingNode child_setting_node = new SettingNode(parent, id, child.getNodeName());
				child_setting_node.setIDAttributeName(id_attr_name);

				if (child.getFirstChild() == null) {
					map.put(child_setting_node, "");
				} else if (child.getFirstChild().getNodeType() == Node.ELEMENT_NODE || child.getChildNodes().getLength() > 1) {
					Map<SettingNode, Object> sub_map = new LinkedHashMap<SettingNode, Object>();

					addAddNode(child, child_setting_node, sub_map);

					map.put(child_setting_node, sub_map);
				} else {
					map.put(child_setting_node, child.getFirstChild().getNodeValue().trim());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException {
		// Clear our evidence
		reset();
		// The sequence number is kept as an event attribute, so it is written back on the command
		// element when the event is created again.
		NamedNodeMap attrs = parser.getEventContent().getAttributes();
		Node seq_node = attrs.getNamedItem("sequence_number");
		if (seq_node != null) {
			m_event_attributes.put("sequence_number", seq_node.getNodeValue());
		} else {
			m_event_attributes.remove("sequence_number");
		}

		// Top-level names are matched case-insensitively, and any other element is ignored.
		NodeList top_level = parser.getEventContent().getChildNodes();
		// For each top_node in the top_level.
		for (int i = 0; i < top_level.getLength(); i++) {
			Node top_node = top_level.item(i);
			if (top_node.getNodeType() == Node.ELEMENT_NODE) {
				// Delete...
				if (top_node.getNodeName().equalsIgnoreCase("delete")) {
					// For each child_node in top_node.
					NodeList delete_nodes = top_node.getChildNodes();
					for (int x = 0; x < delete_nodes.getLength(); x++) {
						Node delete_node = delete_nodes.item(x);
						if (delete_node.getNodeType() == Node.ELEMENT_NODE) {
							addDeleteNode(delete_node, null);
						}					
					} // end child_node.
				}
				// Add...
				else if (top_node.getNodeName().equalsIgnoreCase("add")) {
					addAddNode(top_node, null, m_add_map);
				}
				else if (top_node.getNodeName().equalsIgnoreCase("origin")) {
					m_origin = Command.getNodeStringValue(top_node);
				}
			} // If Delete... if Add...
		} // end of XML
	}

	/**
	 * Returns the map of settings to be added to the local database.
	 * @return The settings to add
	 */
	public Map<SettingNode, Object> getAddMap() {
		// The live map is returned, so changes made by the caller change what this event sends.
		return m_add_map;
	}

	/**
	 * Returns the list of settings to delete from the local database.
	 * @return The settings to delete
	 */
	public List<SettingNode> getDeleteList() {
		return m_delete_list;
	}

	public void setSequenceNumber(int seq) {
		m_event_attributes.put("sequence_number", Integer.toString(seq));
	}

	public int getSequenceNumber() {
		// Returns -1 when the number is absent or not numeric.
		String seq_str = m_event_attributes.get("sequence_number");
		
		int seq = -1;
		
		try {
			if (seq_str != null)
				seq = Integer.parseInt(seq_str);
		} catch (NumberFormatException e) {
			// Do Nothing.
		}
		
		return seq;
	}

	/* (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset() {
		// Clearing the event attributes also drops the sequence number.
		m_event_attributes.clear();
		m_add_map.clear();
		m_delete_list.clear();
		m_origin = null;
	}

	/**
	 * Returns the origin of the config changes.
	 * 
	 * @return The origin
	 */
	public String getOrigin() {
		return m_origin;
	}

	/**
	 * Changes the config changes' origin to something else.
	 * 
	 * @param origin The new origin
	 */
	public void setOrigin(String origin) {
		m_origin = origin;
	}

	@Override
	public ConfigChanged clone() {
		// Only the outer collections are copied; nested maps and SettingNode objects are shared
		// with this event. The copy keeps the default version, not this one's.
		ConfigChanged cc = new ConfigChanged();
		cc.m_event_attributes = new HashMap<String, String>(m_event_attributes);
		cc.m_add_map = new LinkedHashMap<SettingNode, Object>(m_add_map);
		cc.m_delete_list = new ArrayList<SettingNode>(m_delete_list);
		cc.m_origin = m_origin;

		return cc;
	}
}
