/*
 * Adds Unpublish's stream fields to a publish request: purpose, bandwidth and latency limits,
 * profile, location, sensor colour, lists of current and removed sensors, a shared resource and
 * camera control data. The int fields start at -200 and are only written when above their
 * threshold. Parsing depends on the parser's version: version 201 reads every field, while version
 * 200 reads a few fields and collects the rest into a CameraControlData200. That legacy data is
 * then copied into a camera data object made for this command's own version.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CameraControlData;
import com.fennoza.protocol.xml.data.CameraControlData200;
import com.fennoza.protocol.xml.data.SensorData;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Publish extends Unpublish
    {
    protected String m_purpose;
    protected CameraControlData m_camera_data;
    /**
     * The four int limits use -200 until they are set; createMessage only writes a limit when it
     * is greater than zero.
     */
    protected int m_max_latency;
    protected int m_bandwidth_modifier;
    protected int m_max_bandwidth;
    protected int m_min_bandwidth;
    protected String m_profile;
    protected String m_location;
    protected String m_shared_res;
    /**
     * Written when it is zero or more, so 0 counts as a real colour and -200 means unset.
     */
    protected int m_sensor_colour; // colour of sensor - RGB
    protected List<SensorData> m_sensors;
    protected List<SensorData> m_removed_sensors;

    public Publish()
        {
        m_purpose = null;
        m_camera_data = null;
        m_min_bandwidth = -200 ;
        m_max_bandwidth = -200 ;
        m_bandwidth_modifier = -200;
        m_max_latency = -200 ;
        m_profile = null;
        m_location = null;
        m_sensor_colour = -200;
        m_sensors = new LinkedList<SensorData>();
        m_removed_sensors = new LinkedList<SensorData>();
        m_shared_res = null;
        // New instances default to protocol version 201, the layout handled by parseMsgCurrent.
        m_version = 201;
        }

    @Override
    public void reset()
        {
        super.reset();
        m_purpose = null;
        m_camera_data = null;
        m_min_bandwidth = -200 ;
        m_max_bandwidth = -200 ;
        m_bandwidth_modifier = -200;
        m_max_latency = -200 ;
        m_profile = null;
        m_location = null;
        m_sensor_colour = -200;
        m_sensors = new LinkedList<SensorData>();
        }

    @Override
    public String getMessagePurpose()
        {
        return "Adds stream to server.";
        }

    @Override
    public String getCommandName()
        {
        return "publish";
        }

    @Override
    protected boolean createMessage(MessagePrinter m)
        {
        // Unpublish's fields come first, then this class adds its own elements after them in the
        // same message.
        super.createMessage(m);

        m.addParameter("purpose", m_purpose);

        if (m_max_latency>0)
            m.addParameter("max_latency", m_max_latency);

        if (m_bandwidth_modifier>0)
            m.addParameter("bandwidth_modifier", m_bandwidth_modifier);

        if (m_max_bandwidth>0)
            m.addParameter("max_bw", m_max_bandwidth);

        if (m_min_bandwidth>0)
            m.addParameter("min_bw", m_min_bandwidth);

        m.addParameter("profile", m_profile);

        m.addParameter("location", m_location);

        // Uses >= 0, unlike the limits above, so a colour of 0 is still sent.
        if (m_sensor_colour>=0)
            m.addParameter("colour", m_sensor_colour);

        // special xml stuff for sensors
        if (m_sensors.size() > 0)
            {
            m.addOpenSection("sensors");
            for (SensorData s : m_sensors)
                s.createXML(m);
            m.addCloseSection("sensors");
            }
        if (m_removed_sensors.size() > 0)
            {
            m.addOpenSection("removed_sensors");
            for (SensorData s : m_removed_sensors)
                s.createXML(m);
            m.addCloseSection("removed_sensors");
            }
        if (m_camera_data != null)
            m_camera_data.createXML(m,false);

        if (m_shared_res != null)
            m.addParameter("shared_res", m_shared_res);
        return true;
        }

    @Override
    public void parseMessage(MessageParser p) throws ParseException
        {
        // Chooses the layout from the incoming parser's version and not from this command's
        // version. Any version other than 200 or 201 parses nothing and leaves every field as it
        // was.
        if (p.getVersion() == 201)
            parseMsgCurrent(p);
        else if (p.getVersion() == 200)
            parseMsg200(p);
        }

    private void parseMsgCurrent(MessageParser p) throws ParseException
        {
        // Lets Unpublish read its own fields from the same message content before this loop reads
        // the rest.
        super.parseMessage(p);

        NodeList lst = p.getChildNodes(p.getMessageContent());

        // The sensor list is replaced on each parse, but m_removed_sensors is not, so removed
        // sensors add to whatever the list already holds.
        m_sensors = new LinkedList<SensorData>();

        for (int i = 0; i < lst.getLength(); i++ )
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            // Each child whose name matches none of the names in this chain, including text nodes,
            // reaches the last branch and is handed to the camera data.
            if (k.equals("purpose"))
                m_purpose = p.getTextValue(n);
            else
                if (k.equals("max_latency"))
                m_max_latency = parseInt(p.getTextValue(n));
            else
                    if (k.equals("bandwidth_modifier"))
                m_bandwidth_modifier = parseInt(p.getTextValue(n));
            else
                        if (k.equals("max_bw"))
                m_max_bandwidth = parseInt(p.getTextValue(n));
            else
                            if (k.equals("min_bw"))
                m_min_bandwidth = parseInt(p.getTextValue(n));
            else
                                if (k.equals("profile"))
                m_profile = p.getTextValue(n);
            else
                                    if (k.equals("location"))
                m_location = p.getTextValue(n);
            else
                                        if (k.equals("shared_res"))
                    m_shared_res = p.getTextValue(n);
                else
                                            if (k.equals("sensors"))
                    {
                    NodeList child_nodes = n.getChildNodes();
                    for (int j = 0; j < child_nodes.getLength(); j ++)
                        {
                        Node n2 = child_nodes.item(j);
                        // Only element children named sensor, in any letter case, are read. A
                        // SensorData is kept only when its parseXML returns true.
                        if (n2.getNodeType() == Node.ELEMENT_NODE)
                            if (n2.getNodeName().equalsIgnoreCase("sensor"))
                                {
                                SensorData d = new SensorData();
                                if (d.parseXML(n2))
                                    m_sensors.add(d);
                                }
                        }
                    }
                else
                                                if (k.equals("removed_sensors"))
                    {
                    NodeList child_nodes = n.getChildNodes();
                    for (int j = 0; j < child_nodes.getLength(); j ++)
                        {
                        Node n2 = child_nodes.item(j);
                        if (n2.getNodeType() == Node.ELEMENT_NODE)
                            if (n2.getNodeName().equalsIgnoreCase("sensor"))
                                {
                                SensorData d = new SensorData();
                                if (d.parseXML(n2))
                                    m_removed_sensors.add(d);
                                }
                        }
                    }

                else
                                                    {
                    // The camera data is built on first need for this command's version. If
                    // getInstance returns null, the unmatched children are ignored.
                    if (m_camera_data == null)
                        m_camera_data = CameraControlData.getInstance (getVersion());

                    if (m_camera_data != null)
                        m_camera_data.parseXML(p,n);
                    }
            }
        }

    private void parseMsg200(MessageParser p) throws ParseException
        {
        super.parseMessage(p);

        NodeList lst = p.getChildNodes(p.getMessageContent());

        // In the old layout every child that is not purpose, max_latency or bandwidth_modifier is
        // fed to this legacy object. After the loop, its contents are copied into the camera data
        // for the current version.
        CameraControlData200 old_data = new CameraControlData200();

        for (int i = 0; i < lst.getLength(); i++ )
            {
            Node n = lst.item(i);
            String k = n.getNodeName();

            if (k.equals("purpose"))
                m_purpose = p.getTextValue(n);
            else
                if (k.equals("max_latency"))
                m_max_latency = parseInt(p.getTextValue(n));
            else
                    if (k.equals("bandwidth_modifier"))
                m_bandwidth_modifier = parseInt(p.getTextValue(n));
            else
                        old_data.parseXML(p,n);
            }

        if (m_camera_data == null)
            m_camera_data = CameraControlData.getInstance (getVersion());

        if (m_camera_data != null)
            m_camera_data.set(old_data);
        }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public String getPurpose()
        {
        return m_purpose;
        }

    public void setPurpose(String purpose)
        {
        this.m_purpose = purpose;
        }

    public int getMaxLatency()
        {
        return m_max_latency;
        }

    public void setMaxLatency(int max_latency)
        {
        m_max_latency = max_latency;
        }

    public int getBandwidthModifier()
        {
        return m_bandwidth_modifier;
        }

    public void setBandwidthModifier(int bandwidth_modifier)
        {
        m_bandwidth_modifier = bandwidth_modifier;
        }

    public int getMaxBandwidth()
        {
        return m_max_bandwidth;
        }

    public void setMaxBandwidth(int max)
        {
        m_max_bandwidth = max;
        }

    public int getMinBandwidth()
        {
        return m_min_bandwidth;
        }

    public void setMinBandwidth(int min)
        {
        m_min_bandwidth = min;
        }

    public String getProfile()
        {
        return m_profile;
        }

    public void setProfile(String profile)
        {
        this.m_profile = profile;
        }

    public String getLocation()
        {
        return m_location;
        }

    public void setLocation(String location)
        {
        this.m_location = location;
        }

    public CameraControlData getCameraControlData()
        {
        return m_camera_data;
        }

    public void setCameraControlData(CameraControlData ccd)
        {
        // Copies ccd into this command's own instance instead of keeping the caller's object. If
        // no instance can be made for the version, the call has no effect.
        if (m_camera_data == null)
            m_camera_data = CameraControlData.getInstance(getVersion());

        if (m_camera_data != null)
            m_camera_data.set(ccd);
        }

    public int getSensorColour()
        {
        return m_sensor_colour;
        }

    public void setSensorColour(int rgb)
        {
        this.m_sensor_colour = rgb;
        }

    public List<SensorData> getSensorData()
        {
        return m_sensors;
        }

    /**
     * Keeps the caller's list itself; createMessage later calls size() on it.
     */
    public void setSensorData(List<SensorData> sd)
        {
        m_sensors = sd;
        }

    public List<SensorData> getRemovedSensorData()
        {
        return m_removed_sensors;
        }

    public void setRemovedSensorData(List<SensorData> sd)
        {
        m_removed_sensors = sd;
        }

    public String getSharedResource()
        {
        return m_shared_res;
        }

    public void setSharedResource(String shared_res)
        {
        this.m_shared_res = shared_res;
        }
    }
