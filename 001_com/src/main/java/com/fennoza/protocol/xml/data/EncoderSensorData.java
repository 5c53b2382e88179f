/*
 * Holds one colour value and an ordered list of sensor records parsed from a sensors section.
 * parseXML replaces the list and fills it with SensorData objects, each of which parses its own
 * sensor element. createXML writes the colour and then each sensor inside a sensors section. clone
 * copies the colour and clones every sensor into a new list.
 */
package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds all of the sensor information for one encoder.
 * 
 */
public class EncoderSensorData implements Data, Serializable {

    /**
     * The RDC master node id
     */
    public static final String RDC_MASTER_NODE_ID = "0000";

    /**
     * The colour value of this sensor list
     */
    public int m_colour = 0;

    /**
     * sensor list
     */
    public LinkedList<SensorData> m_sensors = new LinkedList<SensorData>();

    /**
     * Parse this EncoderData objects XML block.
     */
    @Override
    public boolean parseXML(Node node) {
        // A new list is made on each parse, so parsing replaces earlier sensors instead of adding
        // to them. m_colour is not reset, so it keeps its old value if no colour tag is found.
        m_sensors = new LinkedList<SensorData>();

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();

                if (tag.equalsIgnoreCase("sensors")) {
                    NodeList child_nodes = n.getChildNodes();
                    for (int j = 0; j < child_nodes.getLength(); ++j) {
                        Node n2 = child_nodes.item(j);
                        if (n2.getNodeType() == Node.ELEMENT_NODE) {
                            if (n2.getNodeName().equalsIgnoreCase("colour"))
                                m_colour = Command.getNodeIntValue(n2);
                            if (n2.getNodeName().equalsIgnoreCase(
                                    "sensor")) {
                                SensorData d = new SensorData();
                                // SensorData.parseXML returns false when the sensor's id attribute
                                // is missing or empty, so such sensors are dropped.
                                if (d.parseXML(n2)) {
                                    m_sensors.add(d);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns true even when no sensors section is present.
        return true;
    }

    /**
     * Create this EncoderData objects XML block.
     */
    @Override
    public void createXML(MessagePrinter printer) {
        printer.addOpenSection("sensors");
        printer.addParameter("colour", m_colour);
        for (SensorData s : m_sensors)
            s.createXML(printer);
        printer.addCloseSection("sensors");
    }

    /**
     * The encoder sensor data class has no key.
     */
    @Override
    public Object getKey() {
        // The EncoderData class has no key
        return null;
    }

    /**
     * Clone this EncoderSensorData object
     */
    @Override
    public Data clone() {
        EncoderSensorData d = new EncoderSensorData();
        d.m_colour = m_colour;
        // When m_sensors is null, the copy keeps the empty list from its field initializer.
        if (m_sensors != null) {
            d.m_sensors = new LinkedList<SensorData>();
            for (SensorData s : m_sensors)
                d.m_sensors.add((SensorData) s.clone());
        }
        return d;
    }

    public boolean equals(EncoderSensorData esd) {
        if (esd == null)
            return false;
        if (m_colour != esd.m_colour)
            return false;
        if (m_sensors == null && esd.m_sensors == null)
            return true;
        if (m_sensors == null || esd.m_sensors == null)
            return true;
        // LinkedList.equals compares the lists element by element, in order, through
        // SensorData.equals, so the same sensors in a different order are unequal.
        return m_sensors.equals(esd.m_sensors);
    }

    public String toString() {
        return m_sensors.toString();
    }
}
