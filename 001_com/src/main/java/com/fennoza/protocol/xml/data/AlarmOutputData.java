/*
 * Holds the settings of one alarm output (name, trigger, state, mode) and converts them to and
 * from an "alarm_output" XML element keyed by the id attribute. parseXML fills only the fields
 * whose tags are present and ignores unknown tags. createXML writes nothing while the id is still
 * -200.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmOutputData
    implements Data
{
    /**
     * -200 is the initial id and marks an output whose id attribute was never parsed.
     */
    public int alarm_id = -200;
    public String alarm_name = null;
    public String trigger = null;
    public String state   = null;
    public String mode    = null;

    public boolean parseXML(Node node)
    {
        // Returns false and leaves the fields untouched for a null node or one with another name;
        // a matching node returns true even with no known children.
        if ((node == null) || !node.getNodeName().equals("alarm_output"))
            return false;

        Node id_node = node.getAttributes().getNamedItem("id");
        if (id_node != null)
            alarm_id = Command.parseInt(id_node.getNodeValue());

        NodeList list = node.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            // A repeated tag keeps the last value read, since each match simply overwrites its
            // field.
            String tag = n.getNodeName();
            if (tag.equals("name"))
                alarm_name = Command.getNodeStringValue(n);
            else if (tag.equals("trigger"))
                trigger = Command.getNodeStringValue(n);
            else if (tag.equals("state"))
                state = Command.getNodeStringValue(n);
            else if (tag.equals("mode"))
                mode = Command.getNodeStringValue(n);
        }

        return true;
    }

    public void createXML(MessagePrinter printer)
    {
        // Without a parsed or assigned id no element is written, so an unnamed output never
        // reaches the message.
        if (alarm_id == -200)
            return;

        HashMap<String, String> attribs = new HashMap<String, String>();
        attribs.put("id", Integer.toString(alarm_id));
        printer.addOpenSection("alarm_output", attribs, false);

        printer.addParameter("name", alarm_name);
        printer.addParameter("trigger", trigger);
        printer.addParameter("state", state);
        printer.addParameter("mode", mode);

        printer.addCloseSection("alarm_output");
    }

    public Object getKey()
    {
        return new Integer(alarm_id);
    }

    @Override
    public AlarmOutputData clone()
    {
        // All fields are ints or immutable Strings, so this field-by-field copy cannot be altered
        // through the original.
        AlarmOutputData aod = new AlarmOutputData();
        aod.alarm_id = this.alarm_id;
        aod.alarm_name = this.alarm_name;
        aod.trigger = this.trigger;
        aod.state = this.state;
        aod.mode = this.mode;

        return aod;
    }
}
