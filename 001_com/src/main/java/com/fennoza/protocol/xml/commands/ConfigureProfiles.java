/*
 * Carries the configure_profiles command, which sends compression profiles to a device. Building
 * and parsing the request are delegated to the Profiles base class, and the reply is empty in both
 * directions.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.ConfigureProfilesPermBuilder;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

@PermissionRequired(builder = ConfigureProfilesPermBuilder.class)
public class ConfigureProfiles extends Profiles {

    @Override
    public String getMessagePurpose() {
        return("Configuring the compression settings");
    }

    @Override
    public String getCommandName() {
        return("configure_profiles");
    }

    @Override
    protected boolean createReply(MessagePrinter printer) {
        return(true);
    }

    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }

    @Override
    protected boolean createMessage(MessagePrinter printer) {
        // Writes the profiles the base class holds as the request body.
        transferProfilesToXML(printer);
        return(true);
    }

    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
        // reset runs before parseSettings, so the parse begins from the state reset leaves rather
        // than adding to profiles from an earlier parse.
        reset();
        parseSettings(parser, parser.getChildNodes(parser.getMessageContent()));
    }
}
