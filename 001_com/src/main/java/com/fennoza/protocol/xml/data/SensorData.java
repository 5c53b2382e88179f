package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds all the relevant values from a SENSOR info class
 * 
 */
public class SensorData implements Data, Serializable {

    /**
     * The sensor id of this sensor in string format (so we
     * can use non-numeric values)
     */
    public String m_sensor_id = null;

    /**
     * The parent id of this obj, or null
     */
    public String m_parent_sensor_id = null;

    /**
     * The fusion sensor id if multiple of these exist, or null
     */
    public String m_fusion_sensor_id = null;

    /**
     * The RSSI value of this obj
     */
    public int m_rssi = -200;

    /**
     * The battery value of this obj
     */
    public int m_battery = -200;

    /**
     * The temperature of this obj
     */
    public int m_temperature = -200;

    /**
     * The alive interval of this node
     */
    public int m_alive_interval = -200;

    /**
     * The extra metadata string
     */
    public String m_ext_metadata = null;

    /**
     * The source of the spot
     */
    public String m_source;

    /**
     * A user inputed friendly name to display instead of the id
     */
    public String m_friendly_name = null;

    /**
     * The last known latitude location (-200.0 is an invalid value)
     */
    public double m_latitude = -200.0;

    /**
     * The last known longitude location
     */
    public double m_longitude = -200.0;

    /**
     * The last time we saw this location
     */
    public long m_last_seen_ts;

    /**
     * Create a sensor data object from an XML sensor block
     */
    public boolean parseXML(Node node) {

        // We parse the id separately cause it's an attribute
        NamedNodeMap attribs = node.getAttributes();
        // The id comes from the element's attribute, not from a child element. If the attribute is
        // missing, the current id is kept.
        Node id_node = attribs.getNamedItem("id");
        if (id_node != null) {
            m_sensor_id = id_node.getNodeValue();
        }

        NodeList items = node.getChildNodes();
        for (int i = 0; i < items.getLength(); ++i) {
            Node n = items.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();
                // Tag names match in any letter case and unknown tags are skipped. Fields with no
                // element keep their current values, which on a new object are -200 or null.
                if (tag.equalsIgnoreCase("parent")) {
                    m_parent_sensor_id = Command.getNodeStringValue(n);
                } else if (tag.equalsIgnoreCase("fusion")) {
                    m_fusion_sensor_id = Command.getNodeStringValue(n);
                } else if (tag.equalsIgnoreCase("rssi")) {
                    m_rssi = Command.getNodeIntValue(n);
                } else if (tag.equalsIgnoreCase("battery")) {
                    m_battery = Command.getNodeIntValue(n);
                } else if (tag.equalsIgnoreCase("temp")) {
                    m_temperature = Command.getNodeIntValue(n);
                } else if (tag.equalsIgnoreCase("alive")) {
                    m_alive_interval = Command.getNodeIntValue(n);
                } else if (tag.equalsIgnoreCase("extra")) {
                    m_ext_metadata = Command.getNodeStringValue(n);
                } else if (tag.equalsIgnoreCase("friendly_name")) {
                    m_friendly_name = Command.getNodeStringValue(n);
                } else if (tag.equalsIgnoreCase("sensor_location")) {
                    String location = Command.getNodeStringValue(n);
                    // Expects "lat,lon". A value with no comma throws
                    // ArrayIndexOutOfBoundsException and a non-numeric part throws
                    // NumberFormatException; both leave this method instead of returning false.
                    String[] coords = location.split(",");
                    m_latitude = Double.parseDouble(coords[0]);
                    m_longitude = Double.parseDouble(coords[1]);
                } else if (tag.equalsIgnoreCase("last_seen")) {
                    m_last_seen_ts = Command.getNodeLongValue(n);
                }

                else if (tag.equalsIgnoreCase("source")) {
                    m_source = Command.getNodeStringValue(n);
                }
            }
        }

        // A missing or empty id rejects the sensor, and EncoderSensorData then drops it.
        if (m_sensor_id == null || m_sensor_id.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Create an XML block from this object
     */
    public void createXML(MessagePrinter printer) {
        Map<String, String> attribs = new HashMap<String, String>();
        attribs.put("id", m_sensor_id);
        // Uses the same six-digit format as EncoderLocation. An unset location is written as
        // "-200,-200", which parses back to the -200.0 marker.
        DecimalFormat df = new DecimalFormat("###.######", new DecimalFormatSymbols(Locale.US));
        printer.addOpenSection("sensor", attribs, false);
        printer.addParameter("parent", m_parent_sensor_id);
        printer.addParameter("fusion", m_fusion_sensor_id);
        printer.addParameter("rssi", m_rssi);
        printer.addParameter("battery", m_battery);
        printer.addParameter("temp", m_temperature);
        printer.addParameter("alive", m_alive_interval);
        printer.addParameter("extra", m_ext_metadata);
        printer.addParameter("source", m_source);
        printer.addParameter("friendly_name", m_friendly_name);
        // The location and last_seen time are always written, even while still unset.
        printer.addParameter("sensor_location", df.format(m_latitude) + "," + df.format(m_longitude));
        printer.addParameter("last_seen", m_last_seen_ts);
        printer.addCloseSection("sensor");
    }

    /**
     * There is no valid key for this object
     */
    public Object getKey() {
        // The SensorData class has no key
        return null;
    }

    /**
     * Clone this object
     */
    public Data clone() {
        // Every field is a primitive or an immutable String, so copying the fields gives a fully
        // independent object.
        SensorData d = new SensorData();
        d.m_sensor_id = m_sensor_id;
        d.m_parent_sensor_id = m_parent_sensor_id;
        d.m_fusion_sensor_id = m_fusion_sensor_id;
        d.m_rssi = m_rssi;
        d.m_battery = m_battery;
        d.m_temperature = m_temperature;
        d.m_alive_interval = m_alive_interval;
        d.m_ext_metadata = m_ext_metadata;
        d.m_source = m_source;
        d.m_friendly_name = m_friendly_name;
        d.m_latitude = m_latitude;
        d.m_longitude = m_longitude;
        d.m_last_seen_ts = m_last_seen_ts;

        return d;
    }

    /**
     * Is this equal to another SensorData obj?
     */
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so it returns false.
        if (!(obj instanceof SensorData)) {
            return false;
        }
        SensorData d = (SensorData) obj;
        // This object's id must be non-null here; the other object's id may be null.
        boolean res = m_sensor_id.equals(d.m_sensor_id);
        // Each nullable string field is equal when both values are null or both hold the same
        // text.
        res = res
                && ((m_parent_sensor_id == null && d.m_parent_sensor_id == null) 
                		|| (m_parent_sensor_id != null && m_parent_sensor_id.equals(d.m_parent_sensor_id)));
        res = res
                && ((m_fusion_sensor_id == null && d.m_fusion_sensor_id == null) 
                		|| (m_fusion_sensor_id != null && m_fusion_sensor_id.equals(d.m_fusion_sensor_id)));
        res = res && m_rssi == d.m_rssi;

        res = res && m_battery == d.m_battery
                && m_temperature == d.m_temperature
                && m_alive_interval == d.m_alive_interval;
        res = res
                && ((m_ext_metadata == null && d.m_ext_metadata == null) 
                		|| (m_ext_metadata != null && m_ext_metadata.equals(d.m_ext_metadata)));
        res = res
                && ((m_source == null && d.m_source == null)
                	|| (m_source != null && m_source.equals(d.m_source)));
        res = res
                && ((m_friendly_name == null && d.m_friendly_name == null) 
                		|| (m_friendly_name != null && m_friendly_name.equals(d.m_friendly_name)));
        // Coordinates are compared exactly, so values that differ only beyond the six digits
        // written to XML still count as different.
        res = res
                && m_latitude == d.m_latitude && m_longitude == d.m_longitude
                && m_last_seen_ts == d.m_last_seen_ts;

        return res;
    }

    @SuppressWarnings("nls")
    /**
     * Return a string description of this object
     */
	public String toString() {
        // Shows "null" in place of the name when no friendly name is set.
        return "SensorData: " + m_friendly_name + " (" + m_sensor_id + ")";
    }
}
