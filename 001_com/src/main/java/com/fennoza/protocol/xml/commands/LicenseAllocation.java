/*
 * Holds one license allocation, made of a class, a level and a count, and moves it to and from
 * XML. createReply writes the three fields as parameters through a MessagePrinter, and parseReply
 * reads them back from the child elements of a given DOM node. The class declares no superclass
 * and is handed a Node instead of a MessageParser.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseAllocation {

	private String m_licenseClass;
	private String m_licenseLevel;
	private int m_licenseCount;

	public void reset() {
		m_licenseClass = null;
		m_licenseLevel = null;
		m_licenseCount = 0;
	}

	public LicenseAllocation() {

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

	public int getLicenseCount() {
		return m_licenseCount;
	}

	public void setLicenseCount(int m_licenseCount) {
		this.m_licenseCount = m_licenseCount;
	}

	protected boolean createReply(MessagePrinter printer) {

		printer.addParameter("license_class", m_licenseClass);
		printer.addParameter("license_level", m_licenseLevel);
		printer.addParameter("license_count", m_licenseCount);

		return true;
	}

	/**
	 * Children whose names match none of the three tags, such as whitespace text nodes, are
	 * skipped. Because reset is not called here, a field whose element is absent keeps its
	 * previous value.
	 */
	public void parseReply(Node parser) throws ParseException {

		NodeList content = parser.getChildNodes();
		if (content != null) {
		for (int i = 0; i < content.getLength(); ++i) {
			Node item = content.item(i);

			if ("license_class".equals(item.getNodeName())) {
				m_licenseClass = item.getTextContent();
			} else if ("license_level".equals(item.getNodeName())) {
				m_licenseLevel = item.getTextContent();
			} else if ("license_count".equals(item.getNodeName())) {
				// A non-numeric count such as "12a", or one with surrounding spaces, makes
				// parseInt throw, and 0 is stored instead.
				try {
					m_licenseCount = Integer.parseInt(item.getTextContent());
				} catch (NumberFormatException e) {
					m_licenseCount = 0;
				}
			}
			}
		}
	}

}
