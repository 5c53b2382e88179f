/*
 * Stop-playback command that reuses StartArchivePlayback's fields, reset and reply handling, so
 * its reply still carries time and archive_input. Its own message is sent empty, and incoming
 * message content is ignored.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

@PermissionRequired(list = Permission.PermissionType.VIEW_ARCHIVE_CONTENT)
public class StopArchivePlayback extends StartArchivePlayback {
    /**
     * @see Command#getCommandName()
     */
    public String getCommandName() {
        return "stop_archive_playback";
    }

    /**
     * @see Command#getMessagePurpose()
     */
    public String getMessagePurpose() {
        return "Stopping remote archive playback";
    }

    /**
     * @see Command#parseMessage
     */
    public void parseMessage(MessageParser parser) throws ParseException {
        // Overrides the parent's time parsing, because a stop message carries no content.
        return;
    }

    /**
     * @see com.fennoza.protocol.xml.commands.StartArchivePlayback#createMessage(com.fennoza.protocol.xml.MessagePrinter)
     */
    protected boolean createMessage(MessagePrinter printer) {
        // Nothing is printed, so the message carries no time.
        return true;
    }
}
