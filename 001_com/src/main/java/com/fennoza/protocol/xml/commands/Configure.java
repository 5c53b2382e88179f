/*
 * Carries the configure command, which sends settings to a device. The request body is built from
 * whichever settings source the Settings base class holds. When parsed, the incoming message
 * content is kept as-is. Both directions of the reply are empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.ConfigurePermBuilder;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

@PermissionRequired(builder = ConfigurePermBuilder.class)
public class Configure extends Settings implements Cloneable {

    public Configure() {
        // Sets the inherited version field to 201 for every configure command.
        m_version = 201;
    }

    @Override
    public String getMessagePurpose() {
        return("Configuring the encoder");
    }

    @Override
    public String getCommandName() {
        return("configure");

    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        // Writes only the first non-null source: encoder settings, then server settings, then
        // m_settings. If all three are null, the message body is empty.
        if(m_encoder_settings != null) {
            SettingsUtil.transferToXML(m_encoder_settings, null, printer);
        }else if(m_server_settings != null) {
            SettingsUtil.transferToXML(m_server_settings, printer);
        } else if(m_settings != null) {
            SettingsUtil.transferToXML(m_settings, printer);
        }

        return(true);
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        // Keeps the raw message content from the parser, so a later createMessage writes it back
        // through the m_settings branch.
        m_settings = parser.getMessageContent();
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        return(true);
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }

    @Override
    public Configure clone() throws CloneNotSupportedException {
        return (Configure)super.clone();
    }
}
