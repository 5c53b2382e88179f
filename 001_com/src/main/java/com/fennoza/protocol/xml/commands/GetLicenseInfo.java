/*
 * Returns the available license types, optionally narrowed to one license class. parseMessage
 * resets the command and reads license_class. createReply then writes only the LicenseInfo entries
 * whose class matches, or every entry when the class is empty. parseReply rebuilds the list from
 * license_info elements found inside license_infos sections, and the request body is written
 * empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description of get_license_info command.
 */
public class GetLicenseInfo extends Command{

    /**
     * The collection of license infos to display.
     */
    private List<LicenseInfo> m_info;

    /**
     * An empty string means no filter, and reset restores it, so a request without license_class
     * gets every entry.
     */
    private String m_licence_class = "";

    /**
     * Returns a list of the license infos.
     * @return The list.
     */
    public List<LicenseInfo> getInfo() {
        return m_info;
    }

    /**
     * Set the list of license infos.
     * @param infos  The list.
     */
    public void setInfo(final List<LicenseInfo> infos) {
        this.m_info = infos;
    }

    public void reset() {
        m_info = null;
        m_licence_class = "";
    }

    public String getMessagePurpose() {
        return "Get information about the license types available.";
    }


    public String getCommandName() {
        return "get_license_info";
    }

    protected boolean createReply(MessagePrinter printer) {
        // With a null list no license_infos section is written. An empty list, or one filtered
        // down to nothing, writes an empty section.
        if (m_info != null) {
            printer.addOpenSection("license_infos");
            for(LicenseInfo next : m_info) {

                // Filter by the requested license class
                if (!m_licence_class.isEmpty() && !m_licence_class.equals(next.getLicenseClass()))
                    continue;

                // Example: with the filter "PRO", an entry of class "BASIC" is skipped, while with
                // an empty filter both are written. An entry whose class is null never matches a
                // non-empty filter.
                printer.addOpenSection("license_info");
                next.createReply(printer);
                printer.addCloseSection("license_info");
            }
            printer.addCloseSection("license_infos");
        }
        return true;
    }

    public void parseReply(MessageParser parser) throws ParseException {
        // A new list is built on every reply parse, so entries from an earlier reply are dropped.
        m_info = new ArrayList<LicenseInfo>();
        Node messageContent = parser.getReplyContent();
        NodeList licenseInfos = messageContent.getChildNodes();
        if (licenseInfos != null) {
            for (int i=0; i < licenseInfos.getLength(); i++) {
                Node nextLicenseInfo = licenseInfos.item(i);
                if ("license_infos".equals(nextLicenseInfo.getNodeName())) {
                    NodeList nodes = nextLicenseInfo.getChildNodes();
                    if (nodes != null) {
                        for (int j = 0; j < nodes.getLength(); j++) {
                            Node nextInfoNode = nodes.item(j);
                            if ("license_info".equals(nextInfoNode.getNodeName())) {
                                LicenseInfo info = new LicenseInfo();
                                // LicenseInfo parses from the element's children, not the element
                                // itself, the same way GetLicense does.
                                info.parseReply(nextInfoNode.getChildNodes());
                                m_info.add(info);
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean createMessage(MessagePrinter printer) {
        return true;
    }

    public void parseMessage(MessageParser parser) throws ParseException {
        // Resetting first clears the list and the filter, so a message without license_class
        // matches every class.
        reset();
        NodeList childNodes = parser.getChildNodes(parser.getMessageContent());
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if ("license_class".equals(item.getNodeName())) {
                m_licence_class = item.getTextContent();
            }
        }
    }
}
