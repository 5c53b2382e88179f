package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Status of one network interface, keyed by interface name and written as a "link" section.
 */
public class LinkStatusData implements Data {

    /**
     * The interface name (eth0/wlan0)
     */
    public String interface_name = null;

    /**
     * the profile
     */
    public String profile = null;

    /**
     * The status
     */
    public String status = null;

    /**
     * Is this interface selected or not
     */
    public int selected = -200;

    /**
     * Constructor
     */
    public LinkStatusData() {
        // default constructor
    }

    /**
     * The boolean is stored as 1 or 0. The default constructor leaves selected at -200, meaning
     * unset.
     */
    public LinkStatusData(String iface, String prof, String stat,
            boolean sel) {
        interface_name = iface;
        profile = prof;
        status = stat;
        selected = sel ? 1 : 0;
    }

    /****************************************************************************
     * <link> <name> eth0 </name> <profile> managed </profile> <status> good
     * </status> <selected> 0 </selected> </link>
     * 
     ***************************************************************************/
    /**
     * Parse this XML block
     */
    @Override
    public boolean parseXML(Node node) {
        // Accepts only an element named exactly "link". Child tags are matched case-sensitively,
        // unlike the sensor parsers.
        if (node == null || !node.getNodeName().equals("link"))
            return false;

        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); ++i) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();
                if (tag.equals("name")) {
                    interface_name = Command.getNodeStringValue(n);
                } else if (tag.equals("profile")) {
                    profile = Command.getNodeStringValue(n);
                } else if (tag.equals("status")) {
                    status = Command.getNodeStringValue(n);
                } else if (tag.equals("selected")) {
                    selected = Command.parseBoolean(Command
                            .getNodeStringValue(n));
                }
            }
        }

        // Child elements that are absent keep their current values. Unknown tags are ignored.
        return true;
    }

    /**
     * Create XML
     */
    public void createXML(MessagePrinter printer) {
        // An entry without an interface name produces no output, so it is left out of the message
        // entirely.
        if (interface_name == null)
            return;

        printer.addOpenSection("link");
        printer.addParameter("name", interface_name);
        printer.addParameter("profile", profile);
        printer.addParameter("status", status);
        printer.addParameterAsBool("selected", selected);
        printer.addCloseSection("link");
    }

    /**
     * The key comparison is the interface name
     */
    public Object getKey() {
        // The key comparison is the interface name (eth0, usb0, etc..)
        return interface_name;
    }

    public Data clone() {
        // Only 1 counts as selected, so an unset value of -200 becomes 0 in the copy.
        return new LinkStatusData(interface_name, profile, status, selected == 1);
    }

}
