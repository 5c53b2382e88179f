/*
 * Holds the settings of one alarm input and converts them to and from an "alarm_input" XML
 * element. parseXML reads the id attribute and the recognised child elements, and leaves any field
 * whose tag is absent at its default. createXML writes the same tags back in a fixed order. getKey
 * identifies the input by its id.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmInputData
    implements Data
{
     /**
      * -200 is the initial value of every int field; for alarm_id it marks an id that parseXML
      * never set, which createXML checks.
      */
     public int alarm_id            = -200;
     public String alarm_name       = null;
     public int enabled             = -200;
     public String trigger          = null;
     public String open_state_name  = null;
     public String closed_state_name= null;
     public int debounce            = -200;

    public boolean parseXML(Node node)
    {
        // Returns false without touching any field when the node is null or has another name;
        // otherwise it returns true even if no child tag matched.
        if ((node == null) || !node.getNodeName().equals("alarm_input"))
            return false;

        // A missing id attribute leaves alarm_id at -200, and createXML would then write nothing
        // for this input.
        Node id_node = node.getAttributes().getNamedItem("id");
        if (id_node != null)
            alarm_id = Command.parseInt(id_node.getNodeValue());

        NodeList list = node.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String tag = n.getNodeName();
            if (tag.equals("name"))
                alarm_name = Command.getNodeStringValue(n);
            else if (tag.equals("enabled"))
                enabled = Command.parseBoolean(Command.getNodeStringValue(n));
            else if (tag.equals("trigger"))
                trigger = Command.getNodeStringValue(n);
            else if (tag.equals("open_name"))
                open_state_name = Command.getNodeStringValue(n);
            else if (tag.equals("closed_name"))
                closed_state_name = Command.getNodeStringValue(n);
            else if (tag.equals("debounce"))
                debounce = Command.getNodeIntValue(n);
        }
        return true;
    }

    public void createXML(MessagePrinter printer)
    {
        // Writes no element at all rather than an "alarm_input" with an unset id.
        if (alarm_id == -200)
            return;

        HashMap<String, String> attribs = new HashMap<String, String>();
        attribs.put("id", Integer.toString(alarm_id));
        printer.addOpenSection("alarm_input", attribs, false);

        printer.addParameter("name", alarm_name);
        printer.addParameterAsBool("enabled", enabled);
        printer.addParameter("trigger", trigger);
        printer.addParameter("open_name", open_state_name);
        printer.addParameter("closed_name", closed_state_name);
        printer.addParameter("debounce", debounce);

        printer.addCloseSection("alarm_input");
    }

    public Object getKey()
    {
        return new Integer(alarm_id);
    }

     @Override
     public AlarmInputData clone()
     {
         // Every field is an int or an immutable String, so copying field by field gives a copy
         // that cannot be changed through the original.
         AlarmInputData aid = new AlarmInputData();
         aid.alarm_id = this.alarm_id;
         aid.alarm_name = this.alarm_name;
         aid.enabled = this.enabled;
         aid.trigger = this.trigger;
         aid.open_state_name = this.open_state_name;
         aid.closed_state_name = this.closed_state_name;
         aid.debounce = this.debounce;

         return aid;
     }
}
