/*
 * Lets an encoder send a license request made of a class, a level, a count and a string map of
 * extensions. createMessage nests these in a license_info section, and parseMessage reads that
 * section back, rebuilding the extensions with LicenseInfo.mapForSection. The reply carries no
 * data, so parseReply does nothing and createReply only returns true.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This command allows an Encoder to request a license from EdgeVis Server.
 */
public class RequestLicense extends Command {

    private String m_licenseClass;
    private String m_licenseLevel;
    private int m_licenseCount;
    /**
     * Starts as the empty map rather than null, and reset() restores it to that.
     */
    private Map<String, String> m_licenceExtensions = Collections.emptyMap();
    
    /**
     * @return the m_licenseClass
     */
    public String getLicenseClass() {
        return m_licenseClass;
    }

    /**
     * @param licenseClass the m_licenseClass to set
     */
    public void setLicenseClass(String licenseClass) {
        this.m_licenseClass = licenseClass;
    }

    /**
     * @return the m_licenseLevel
     */
    public String getLicenseLevel() {
        return m_licenseLevel;
    }

    /**
     * @param licenseLevel the m_licenseLevel to set
     */
    public void setLicenseLevel(String licenseLevel) {
        this.m_licenseLevel = licenseLevel;
    }

    /**
     * @return the m_licenseCount
     */
    public int getLicenseCount() {
        return m_licenseCount;
    }

    /**
     * @param licenseCount the m_licenseCount to set
     */
    public void setLicenseCount(int licenseCount) {
        this.m_licenseCount = licenseCount;
    }

    public Map<String, String> getLicenceExtensions() {
        // Callers get a read-only view, so they cannot change the stored map through it.
        return Collections.unmodifiableMap(m_licenceExtensions);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        m_licenseClass = null;
        m_licenseLevel = null;
        // The count goes back to 0, the same value used when a count cannot be parsed.
        m_licenseCount = 0;
        m_licenceExtensions = Collections.emptyMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessagePurpose() {
        return "Allows an Encoder to request a license from EdgeVis Server.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName() {
        return "request_license";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
        // The open and close calls must bracket the entries. The extensions map is written as its
        // own nested section inside license_info.
        printer.addOpenSection("license_info");
        printer.addParameter("license_class", m_licenseClass);
        printer.addParameter("license_level", m_licenseLevel);
        printer.addParameter("license_count", m_licenseCount);
        printer.sectionForMap("extensions", m_licenceExtensions);
        printer.addCloseSection("license_info");
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        // A missing child list is treated as a parse failure rather than as an empty message.
        NodeList childNodes = parser.getChildNodes(parser.getMessageContent());
        if (childNodes == null) {
            throw new ParseException("Could not find child items in get_license response");
        }

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            // Only the children of license_info elements are read, and any other top-level child
            // is ignored. Because reset() is not called, fields not found in the message keep
            // their previous values.
            if ("license_info".equals(childNode.getNodeName())) {
                // getChildNodes() is called again on every pass and for every item.
                for (int j = 0; j < childNode.getChildNodes().getLength(); j++) {
                    Node item = childNode.getChildNodes().item(j);
                    if ("license_class".equals(item.getNodeName())) {
                        m_licenseClass = item.getTextContent();
                    } else if ("license_level".equals(item.getNodeName())) {
                        m_licenseLevel = item.getTextContent();
                    } else if ("license_count".equals(item.getNodeName())) {
                        try {
                        // A count that is not a valid integer, such as "ten" or "3.5", falls back
                        // to 0 instead of failing the parse.
                        m_licenseCount = Integer.parseInt(item.getTextContent());
                        }
                        catch (NumberFormatException e) {
                            m_licenseCount = 0;
                        }
                    } else if ("extensions".equals(item.getNodeName())) {
                        // Replaces any map already held rather than merging into it.
                        m_licenceExtensions = LicenseInfo.mapForSection(item);
                    }
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {

}

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createReply(MessagePrinter printer) {

        return true;
    }

}
