package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Get encoder settings command.
 */
public class GetEncoderSettings extends Command {

    /**
     * Null until set or parsed; parseMessage clears it first, parseReply keeps it unless the reply
     * carries an encoder_name.
     */
    private String m_encoderName;
    private List<String> m_settingNames;

    private EncoderSettingData m_encoderSettings;

    protected boolean createMessage( MessagePrinter printer ) {
        printer.addParameter("encoder_name", m_encoderName);
        // A null list omits the filter parameter entirely, while an empty list sends an empty
        // filter value.
        if (m_settingNames != null) {
            StringBuilder sb = new StringBuilder();

            // Add all setting names as a single parameter
            Iterator<String> it = m_settingNames.iterator();
            // Joins with commas and no trailing separator, e.g. ["bitrate", "gop"] becomes
            // "bitrate,gop".
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
            printer.addParameter("filter", sb.toString());
        }
        return true;
    }

    protected boolean createReply( MessagePrinter printer ) {
        // Add the encoder name as a parameter
        printer.addParameter("encoder_name", m_encoderName);

        // Add the encoder settings
        if (m_encoderSettings != null) {
            m_encoderSettings.createXML(printer);
        }
        return true;
    }

    public String getCommandName() {
        return "get_encoder_settings";
    }

    public String getMessagePurpose() {
        return "Retrieving the encoder's settings";
    }

    /**
     * Clears all fields first so a filter from an earlier message does not carry over; parsed
     * names then go into a fresh list through addSettingName.
     */
    public void parseMessage( MessageParser parser )
        throws ParseException {
        // Clear out encoder settings
        reset();

        // Parse the message contents
        NodeList items = parser.getChildNodes(parser.getMessageContent());
        for (int i = 0; (items != null) && (i < items.getLength()); i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();
            // Tag names are matched case-insensitively.
            if (tag.equalsIgnoreCase("encoder_name")) {
                m_encoderName = getNodeStringValue(node);
            } else if (tag.equalsIgnoreCase("filter")) {
                // Fetch the list of keys
                String settingNames = getNodeStringValue(node);

                // Remove whitespace and split along commas
                settingNames = settingNames.replaceAll(" ", "");
                String [] names = settingNames.split(",");

                // Add the names to the internal list
                for (int j = 0; j < names.length; j++) {
                    addSettingName(names[j]);
                }
            }
        }
    }

    /**
     * Does not reset first. The settings object is always replaced, even when the reply has no
     * encoder_settings element. Parsing stops at the first encoder_settings element, so an
     * encoder_name after it is ignored.
     */
    public void parseReply( MessageParser parser )
        throws ParseException {
        // Create the encoder setting data
        m_encoderSettings = new EncoderSettingData();

        // Parse the reply contents
        NodeList items = parser.getChildNodes(parser.getReplyContent());
        for (int i = 0; (items != null) && (i < items.getLength()); i++) {
            Node node = items.item(i);
            String tag = node.getNodeName();
            if (tag.equalsIgnoreCase("encoder_settings")) {
                // Parse the encoder settings
                m_encoderSettings.parseXML(node);

                // We're done
                break;
            } else if (tag.equalsIgnoreCase("encoder_name")) {
                // Parse the encoder name as part of the reply
                m_encoderName = getNodeStringValue(node);
            }
        }
    }

    public void reset() {
        m_encoderName = null;
        m_settingNames = null;
        m_encoderSettings = null;
    }

    public String getEncoderName() {
        return m_encoderName;
    }

    public void setEncoderName( String encoderName ) {
        m_encoderName = encoderName;
    }

    public List<String> getSettingNames() {
        return m_settingNames;
    }

    public void setSettingNames( List<String> settingNames ) {
        m_settingNames = settingNames;
    }

    /**
     * Add the named setting to the list of settings.
     *
     * @param name Name of the setting
     */
    public void addSettingName( String name ) {

        // Create the list if necessary
        if (m_settingNames == null) {
            m_settingNames = new ArrayList<String>();
        }

        // Insert the name
        m_settingNames.add(name);
    }

    public EncoderSettingData getEncoderSettings() {
        return m_encoderSettings;
    }

    public void setEncoderSettings( EncoderSettingData encoderSettings ) {
        m_encoderSettings = encoderSettings;
    }

}
