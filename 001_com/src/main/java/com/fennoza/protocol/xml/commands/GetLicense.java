/*
 * Requests license information for a license class. The message carries a license_class parameter,
 * and the reply carries an optional license_info section whose contents LicenseInfo writes and
 * reads itself. Each parse method fills only its own field, and neither calls reset.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Get the license.
 */
public class GetLicense extends Command {

    private String m_licenseClass;

    private LicenseInfo m_licenseInfo;

    public String getLicenseClass() {
        return m_licenseClass;
    }

    public void setLicenseClass(String licenseClass) {
        this.m_licenseClass = licenseClass;
    }

    public LicenseInfo getLicenseInfo() {
        return m_licenseInfo;
    }

    public void setLicenseInfo(LicenseInfo licenseInfo) {
        this.m_licenseInfo = licenseInfo;
    }

    public void reset() {
        m_licenseClass = null;
        m_licenseInfo = null;
    }

    public String getMessagePurpose() {
        return "Get the license information and restrictions applicable.";
    }

    public String getCommandName() {
        return "get_license";
    }

    protected boolean createReply(MessagePrinter printer) {
        // With no license info set, the reply has no license_info section, and parsing it leaves
        // the other side's field unchanged.
        if (m_licenseInfo != null) {
            printer.addOpenSection("license_info");
            m_licenseInfo.createReply(printer);
            printer.addCloseSection("license_info");
        }
        return true;
    }

    public void parseReply(MessageParser parser) throws ParseException {
        NodeList nodeList = parser.getChildNodes(parser.getReplyContent());
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                // Each license_info element replaces the object before it, so only the last one is
                // kept. LicenseInfo receives the element's children rather than the element
                // itself.
                if ("license_info".equals(node.getNodeName())) {
                    m_licenseInfo = new LicenseInfo();
                    m_licenseInfo.parseReply(node.getChildNodes());
                }
            }
        }
    }

    protected boolean createMessage(MessagePrinter printer) {
        printer.addParameter("license_class", m_licenseClass);
        return true;
    }

    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList childNodes = parser.getChildNodes(parser.getMessageContent());
        // getTextContent returns all text inside the element, including surrounding whitespace;
        // with several license_class elements the last one wins.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node nextChild = childNodes.item(i);
            if ("license_class".equals(nextChild.getNodeName())) {
                m_licenseClass = nextChild.getTextContent();
            }
        }
    }

}
