/*
 * Holds parsed settings as a tree of insertion-ordered maps keyed by SettingNode, where each value
 * is a String leaf or a nested map of children. A node's parent chain locates it: findMap walks
 * from the root map down through each ancestor, and setters create missing ancestor maps through
 * createMap. fillCache builds the tree from DOM elements and getXML writes it back in the same
 * order. getSettingValue, getCameraProfiles, getXML, removeSetting and the map setter need the
 * valid state, which fillCache sets and invalidate clears.
 */
package com.fennoza.utils.configuration;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class SettingsCache {
	private static final int STATE_INVALID = 0;
	private static final int STATE_VALID = 1;
	/**
	 * The cache starts empty; the first string set or fillCache makes it valid, and only fillCache
	 * leaves the invalid state.
	 */
	private static final int STATE_EMPTY = 2;
	
	private Map<SettingNode, Object> m_setting_cache;
	private int m_state;
	
	public SettingsCache() {
		m_setting_cache = new LinkedHashMap<SettingNode, Object>();
		m_state = STATE_EMPTY;
	}
	
	@SuppressWarnings("unchecked")
	private Map<SettingNode, Object> findMap(SettingNode setting) throws BadCacheNodeException {
		// Example: for c under b under a, the recursion yields root[a], then root[a][b], then
		// root[a][b][c]; a missing link at any level gives null.
		SettingNode parent = setting.getParent();
		Map<SettingNode, Object> parent_map;
		if (parent != null) {
			parent_map = findMap(parent);
			if (parent_map == null) return null;
		}
		else {
			parent_map = m_setting_cache;
		}
		
		Object value = parent_map.get(setting);
		if (value == null) return null;
		if (value instanceof Map) return (Map<SettingNode, Object>) value;
		// A String here means the node is a leaf, which cannot hold children.
		throw new BadCacheNodeException();
	}
	
	/**
	 * Callers reach this only after findMap returned null for the node; missing ancestors are
	 * created first through the recursion.
	 */
	private Map<SettingNode, Object> createMap(SettingNode setting) throws BadCacheNodeException {
		Map<SettingNode, Object> new_map = new LinkedHashMap<SettingNode, Object>();
		
		if (setting.getParent() == null) {
			m_setting_cache.put(setting, new_map);
		}
		else {
			Map<SettingNode, Object> parent_map = findMap(setting.getParent());
			if (parent_map == null) {
				parent_map = createMap(setting.getParent());
			}
			parent_map.put(setting, new_map);
		}
		
		return new_map;
	}
	
	public void invalidate() {
		m_state = STATE_INVALID;
	}
	
	public String getSettingValue(SettingNode setting) throws CacheInvalidException, BadCacheNodeException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		Map<SettingNode, Object> map;
		if (setting.getParent() != null) {
			map = findMap(setting.getParent());
			if (map == null) {
				return null;
			}
		}
		else {
			map = m_setting_cache;
		}
		
		Object value = map.get(setting);
		// A missing node and a node that holds children both give null.
		if (value != null && !(value instanceof String)) { // only plain string values are returned
			return null;
		}
		
		return (String) value;
	}
	
	@SuppressWarnings("unchecked")
	public Optional<Map<SettingNode, Object>> getChildren(SettingNode parent) {
		Map<SettingNode, Object> children = null;
		try {
			children = findMap(parent);
		} catch (BadCacheNodeException e) {
			// return empty optional
		}
		
		// Missing nodes and leaves both give an empty Optional; the cache state is not checked
		// here.
		if (children == null || !Map.class.isAssignableFrom(children.getClass())) {
			return Optional.empty();
		}
		return Optional.of(children);
	}
	
	public Object getCameraProfiles() throws CacheInvalidException, BadCacheNodeException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		// The node has no parent, so the lookup always uses the top-level map and returns the raw
		// value, a String or a child map.
		SettingNode setting = new SettingNode("camera_profiles");

		
		Map<SettingNode, Object> map;
		if (setting.getParent() != null) {
			map = findMap(setting.getParent());
			if (map == null) {
				return null;
			}
		}
		else {
			map = m_setting_cache;
		}
		
		Object value = map.get(setting);
		
		return value;
	}
	
	public void setSettingValue(SettingNode setting, String value) throws CacheInvalidException, BadCacheNodeException {
		// Unlike the other setters, this one also accepts the empty state, so a cache can be built
		// value by value without fillCache.
		if ((m_state != STATE_VALID) && (m_state != STATE_EMPTY)) {
			throw new CacheInvalidException();
		}

		Map<SettingNode, Object> map;
		if (setting.getParent() != null) {
			map = findMap(setting.getParent());
			if (map == null) {
				map = createMap(setting.getParent());
			}
		}
		else {
			map = m_setting_cache;
		}
		
		// put replaces any existing entry, even a child map, with the string.
		map.put(setting, value);
		if (m_state == STATE_EMPTY) {
			m_state = STATE_VALID;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void setSettingValue(SettingNode setting, Map<SettingNode, Object> map) throws CacheInvalidException, BadCacheNodeException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		Iterator<SettingNode> setting_it = map.keySet().iterator();
		while (setting_it.hasNext()) {
			SettingNode sub_setting = setting_it.next();
			// Each key's parent must equal setting across the full parent chain; entries handled
			// before a rejected one stay written.
			if (!(sub_setting.getParent().equals(setting))) {
				throw new BadCacheNodeException();
			}
			
			Object value = map.get(sub_setting);
			if (value instanceof String) {
				setSettingValue(sub_setting, (String) value);
			}
			else if (value instanceof Map) {
				setSettingValue(sub_setting, (Map<SettingNode, Object>) value);
			}
			else {
				throw new BadCacheNodeException();
			}
		}
	}
	
	public void removeSetting(SettingNode setting) throws CacheInvalidException, BadCacheNodeException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		Map<SettingNode, Object> map;
		
		if (setting.getParent() != null) {
			map = findMap(setting.getParent());
			if (map == null) {
				return;
			}
		}
		else {
			map = m_setting_cache;
		}
		
		map.remove(setting);
		// Emptied parent maps are pruned upward: removing c, the only child of b under a, also
		// removes b, and a too if b was its only child.
		if (map.isEmpty() && (setting.getParent() != null)) {
			removeSetting(setting.getParent());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildXML(Map<SettingNode, Object> map, SettingNode setting, Document doc, Node root) {
		
		Object value = map.get(setting);
		if (value == null) return;
		
		if (value instanceof String) {
			Element new_node = doc.createElement(setting.getSetting());
			// The id goes under the node's attribute name, so ids read from idx are written back
			// as idx.
			if (setting.getID() != null) {
				new_node.setAttribute(setting.getIDAttributeName(), setting.getID());
			}
			Text value_node = doc.createTextNode((String)value);
			new_node.appendChild(value_node);
			root.appendChild(new_node);
		}
		else {
			Element new_node = doc.createElement(setting.getSetting());
			if (setting.getID() != null) {
				new_node.setAttribute(setting.getIDAttributeName(), setting.getID());
			}
			Map<SettingNode, Object> sub_map = (Map<SettingNode, Object>) value;
			Iterator<SettingNode> i = sub_map.keySet().iterator();
			while (i.hasNext()) {
				buildXML(sub_map, i.next(), doc, new_node);
			}
			// The element is appended only after its subtree is built, with children in map
			// insertion order.
			root.appendChild(new_node);
		}
	}
	
	public void getXML(Document doc, Node root) throws CacheInvalidException, ParserConfigurationException, SAXException, IOException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		Iterator<SettingNode> i = m_setting_cache.keySet().iterator();
		while (i.hasNext()) {
			buildXML(m_setting_cache, i.next(), doc, root);
		}
	}
	
	public void getXML(SettingNode setting, Document doc, Node root) throws CacheInvalidException, ParserConfigurationException, SAXException, IOException {
		if (m_state != STATE_VALID) {
			throw new CacheInvalidException();
		}
		
		// The node is looked up in the top-level map only; if it is absent there, nothing is
		// appended.
		buildXML(m_setting_cache, setting, doc, root);
	}
	
	public void fillCache(Node xml_settings) {
		// The old tree is discarded in any state; rebuilding is the only way back from invalid.
		m_setting_cache.clear();
		addNodes(xml_settings, null, m_setting_cache);
		m_state = STATE_VALID;
		
	}
	
	private void addNodes(Node xml_settings, SettingNode parent, Map<SettingNode, Object> map) {		
		NodeList children = xml_settings.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, comments and other non-element nodes between elements are skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) continue;
			
			String id = null;
			String idName = null;
			if (child.hasAttributes()) {
				// id takes priority over idx when both are present.
				Node id_node = child.getAttributes().getNamedItem("id");
				if (id_node != null) {
					id = id_node.getNodeValue();
				}
				else {
					Node idx_node = child.getAttributes().getNamedItem("idx");
					if (idx_node != null) {
						id = idx_node.getNodeValue();
						idName = "idx";
					}
				}
			}
			
			SettingNode child_setting_node = new SettingNode(parent, id, child.getNodeName());
			if (idName != null) child_setting_node.setIDAttributeName(idName);
			// An empty element stores an empty string.
			if (child.getFirstChild() == null) {
				map.put(child_setting_node, "");
			}
			else {
				// A lone non-element child, normally text, becomes the trimmed value; anything
				// else becomes a child map that keeps only element children, so text mixed with a
				// comment yields an empty map.
				if (child.getFirstChild().getNodeType() != Node.ELEMENT_NODE &&
						child.getChildNodes().getLength() <= 1) {
					map.put(child_setting_node, child.getFirstChild().getNodeValue().trim());
				}
				else {
					// have children, make sub map
					Map<SettingNode, Object> sub_map = new LinkedHashMap<SettingNode, Object>();
					addNodes(child, child_setting_node, sub_map);
					map.put(child_setting_node, (Object)sub_map);
				}
			}
		}
	}
	
	public boolean isValid() {
		return (m_state == STATE_VALID);
	}
	
	public Set<SettingNode> getTopLevelNodes() {
		// The key set is a live view of the top-level map, so removals through it change the
		// cache.
		return m_setting_cache.keySet();
	}
}
