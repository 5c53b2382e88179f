/*
 * Builds and reads the update_publish command, reusing the fields and the parsing of Publish.
 * createMessage writes only the parameters that hold a value, judged by sentinels: -200 for the
 * stream index, zero or below for latency and bandwidth figures, a negative number for colour,
 * empty lists for sensors and null for camera data. Location is the one field written every time.
 * The reply carries no parameters, and both parse methods hand their work to Publish.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.CameraControlData;
import com.fennoza.protocol.xml.data.SensorData;

/**
 * Class for the update_publish command. The reply is parsed the same way as for the publish command.
 */
public class UpdatePublish extends Publish
{
    public UpdatePublish() {
        m_version = 201;
    }
    /**
     * The camera control data given here is written last in createMessage, and only when it is not
     * null.
     */
    public UpdatePublish(CameraControlData data) {
        m_version = 201;
        m_camera_data = data;
    }

    /**
     * Reset all reply fields
     */
    public void reset() {
        super.reset();
    }

    public String getMessagePurpose() {
        return "Updating streaming parameters of a stream on the server.";
    }

    public String getCommandName() {
        return "update_publish";
    }

    protected boolean createReply(MessagePrinter printer) {
        // No parameters in the reply
        return true;
    }

    protected boolean createMessage(MessagePrinter printer) {
        // Stream name and type are only included when set
        if (m_stream_name != null) { printer.addParameter("name", m_stream_name); }
        if (m_stream_type != null) { printer.addParameter("type", m_stream_type); }

        // -200 marks an unset index, so an index of 0 is still sent.
        if (m_stream_idx != -200) { printer.addParameter("stream_idx", m_stream_idx); }

        // Zero or negative values count as unset and are left out of the message.
        if (m_max_latency > 0) { printer.addParameter("max_latency", m_max_latency); }
        if (m_bandwidth_modifier > 0) { printer.addParameter("bandwidth_modifier", m_bandwidth_modifier); }
        if (m_max_bandwidth > 0) { printer.addParameter("max_bw", m_max_bandwidth); }
        if (m_min_bandwidth > 0) { printer.addParameter("min_bw", m_min_bandwidth); }

        // Add the location, always included
        printer.addParameter("location", m_location);

        // A colour of 0 is sent; only negative values are skipped.
        if ( m_sensor_colour >= 0 ) { printer.addParameter("colour", m_sensor_colour); }

        // Each section is opened and closed only when its list has entries, so empty lists produce
        // no element at all.
        if (m_sensors.size() > 0 )
        {
            printer.addOpenSection("sensors");
            for (SensorData s : m_sensors) {
                s.createXML(printer);
            }
            printer.addCloseSection("sensors");
        }
        if (m_removed_sensors.size() > 0)
        {
            printer.addOpenSection("removed_sensors");
            for (SensorData s : m_removed_sensors) {
                s.createXML(printer);
            }
            printer.addCloseSection("removed_sensors");
        }

        if ( m_camera_data != null ) { m_camera_data.createXML( printer, true ); }

        return true;
    }

    /**
     * Reply parsing is taken unchanged from Publish.
     */
    public void parseReply(final MessageParser parser) throws ParseException {
        super.parseReply(parser);
    }
    public void parseMessage(final MessageParser parser) throws ParseException {
        super.parseMessage(parser);
    }
}
