/*
 * Carries the license allocations for the get_license_allocations command. The message body is
 * written empty, though parseMessage reads a license_class element if one is present. The reply
 * wraps each LicenseAllocation in its own license_allocation section inside one
 * license_allocations section. parseReply walks that same two-level structure back into a new
 * list, and each LicenseAllocation writes and reads its own fields.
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
 * Get the allocations for the encoders and camera.
 */
public class GetLicenseAllocations extends Command{

    /**
     * The list of the allocations.
     */
    private List<LicenseAllocation> m_allocations;

    /**
     * Set only by parseMessage; no setter exists and reset does not touch it.
     */
    private String licenseClass;

    /**
     * Returns the list of the license allocations.
     * @return The list.
     */
    public List<LicenseAllocation> getAllocations() {
        return m_allocations;
    }

    /**
     * Set the allocation list.
     * @param allocations The list.
     */
    public void setAllocations(final List<LicenseAllocation> allocations) {
        this.m_allocations = allocations;
    }

    /**
     * Get the license class.
     * @return A string representing the class.
     */
    public String getLicenseClass() {
        return licenseClass;
    }


    public void reset() {
        m_allocations = null;
    }

    public String getMessagePurpose() {
        return "Get the licenses available for allocation to encoders and camera.";
    }


    public String getCommandName() {
        return "get_license_allocations";
    }

    protected boolean createReply(MessagePrinter printer) {
        // The outer section is written even when the list is null or empty, so the reply always
        // holds a license_allocations element.
        printer.addOpenSection("license_allocations");
        if (m_allocations != null) {
            for(LicenseAllocation nextAllocation : m_allocations) {
                printer.addOpenSection("license_allocation");
                nextAllocation.createReply(printer);
                printer.addCloseSection("license_allocation");
            }
        }
        printer.addCloseSection("license_allocations");
        return true;
    }

    public void parseReply(MessageParser parser) throws ParseException {
        // A new list is built on every parse, so a reply without matching elements gives an empty
        // list, not null.
        m_allocations = new ArrayList<LicenseAllocation>();
        Node messageContent = parser.getReplyContent();
        NodeList licenseAllocations = messageContent.getChildNodes();
        if (licenseAllocations != null) {
            for (int i=0; i < licenseAllocations.getLength(); i++) {
                Node nextAllocation = licenseAllocations.item(i);
                // Names are compared exactly, and allocations from several license_allocations
                // sections all go into the one list.
                if ("license_allocations".equals(nextAllocation.getNodeName())) {
                    NodeList children = nextAllocation.getChildNodes();
                    if (children != null) {
                        for (int j = 0; j < children.getLength(); j++) {
                            Node item = children.item(j);
                            if ("license_allocation".equals(item.getNodeName())) {
                                LicenseAllocation licenseAllocation = new LicenseAllocation();
                                // The allocation is added before it is parsed, so if its
                                // parseReply throws, the partly filled object stays in the list.
                                m_allocations.add(licenseAllocation);
                                licenseAllocation.parseReply(item);
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean createMessage(MessagePrinter printer) {
        // The request body is left empty, and licenseClass is not sent.
        return true;
    }

    public void parseMessage(MessageParser parser) throws ParseException {
        NodeList items = parser.getChildNodes(parser.getMessageContent());

        for (int i = 0; i < items.getLength() ; i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equals("license_class")) {
                NodeList childs = node.getChildNodes();
                if (childs.getLength() > 0) {
                    // Only the first child's value is taken. Example:
                    // <license_class>A</license_class> gives "A". If that first child is an
                    // element rather than text, getNodeValue returns null.
                    licenseClass = childs.item(0).getNodeValue();
                }
            }
        }
    }
}
