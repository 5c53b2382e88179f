/*
 * Carries a license's class, level and count together with two free-form string maps, restrictions
 * and extensions, and converts them to and from XML. createReply writes the scalar fields as
 * parameters and each map as a section. parseReply fills the fields from a list of sibling nodes,
 * and turns the restrictions and extensions elements into maps through mapForSection. The getters
 * expose the maps read-only, while the setters store the reference they are given.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseInfo {

	private String m_licenseClass;
	private String m_licenseLevel;
	private int m_licenseCount;
	
	private Map<String, String> m_restrictions;
	private Map<String, String> m_extensions;
	
	public int getLicenseCount() {
		return m_licenseCount;
	}

	public void setLicenseCount(int m_licenseCount) {
		this.m_licenseCount = m_licenseCount;
	}
	
	public String getLicenseClass() {
		return m_licenseClass;
	}

	public void setLicenseClass(String licenseClass) {
		m_licenseClass = licenseClass;
	}
	
	public String getLicenseLevel() {
		return m_licenseLevel;
	}

	public void setLicenseLevel(String licenseLevel) {
		m_licenseLevel = licenseLevel;
	}
	
	/**
	 * Collections.unmodifiableMap throws NullPointerException on null, so this needs the map to
	 * have been set first by setRestrictions or parseReply; the same holds for getExtensions.
	 */
	public Map<String, String> getRestrictions() {
		return Collections.unmodifiableMap(m_restrictions);
	}

	public void setRestrictions(Map<String, String> restrictions) {
		m_restrictions = restrictions;
	}

	public Map<String, String> getExtensions() {
		return Collections.unmodifiableMap(m_extensions);
	}

	public void setExtensions(Map<String, String> m_extensions) {
		this.m_extensions = m_extensions;
	}

	/**
	 * Only the scalar fields are cleared; the restrictions and extensions maps keep whatever they
	 * held.
	 */
	public void reset() {
		m_licenseClass = null;
		m_licenseLevel = null;
		m_licenseCount = 0;
	}

	protected boolean createReply(MessagePrinter printer) {

		printer.addParameter("license_class", m_licenseClass);
		printer.addParameter("license_level", m_licenseLevel);
		printer.addParameter("license_count", m_licenseCount);
		printer.sectionForMap("restrictions", m_restrictions);
		printer.sectionForMap("extensions", m_extensions);

		return true;
	}

	/**
	 * Each child is matched by its exact name, a repeated element overwrites the earlier value,
	 * and unmatched nodes are ignored.
	 */
	public void parseReply(NodeList children) throws ParseException {

		if (children != null) {
		for (int i = 0; i < children.getLength(); ++i) {
			Node item = children.item(i);
			
			if ("license_class".equals(item.getNodeName())) {
				m_licenseClass = item.getTextContent();
			} else if ("license_level".equals(item.getNodeName())) {
				m_licenseLevel = item.getTextContent();
			} else if ("license_count".equals(item.getNodeName())) {
				// A count that cannot be parsed as an int is stored as 0 instead of raising an
				// exception.
				try {
				m_licenseCount = Integer.parseInt(item.getTextContent());
				} catch (NumberFormatException f) {
					m_licenseCount = 0;
				}
			} else if ("restrictions".equals(item.getNodeName())) {
					// The newly parsed map replaces any existing one instead of being merged into
					// it.
					m_restrictions = mapForSection(item);
			
			} else if ("extensions".equals(item.getNodeName())) {
				m_extensions = mapForSection(item);
			}
			
		}
		}
	}

	/**
	 * Builds a fresh HashMap from the section's element children, keyed by tag name, with each
	 * element's text content as the value. Text and comment nodes are skipped, and when a tag
	 * repeats, the last one wins. For example, a section holding max with text 4 and region with
	 * text eu gives {max=4, region=eu}.
	 */
	public static Map<String, String> mapForSection(Node section) {
		Map<String, String> ret = new HashMap<>();
		NodeList elements = section.getChildNodes();
		if (elements != null) {
		for (int i = 0; i < elements.getLength(); ++i) {
			Node nextExtension = elements.item(i);
			if (nextExtension.getNodeType() == Node.ELEMENT_NODE) {
				ret.put(nextExtension.getNodeName(), nextExtension.getTextContent());
			}
		}
		}
		
		return ret;
	}

	/**
	 * No request parameters are written; this only returns true.
	 */
	protected boolean createMessage(MessagePrinter printer) {

		return true;
	}
}
