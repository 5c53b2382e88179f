/*
 * Represents the requires_locally_record_stream command, which carries no fields, and marks it
 * through the PermissionRequired annotation as needing the LOCALLY_RECORD_STREAM permission.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * The RequiresLocallyRecordStream class is used to represent the 
 * requires_locally_record_stream command.
 *
 */
@PermissionRequired(list = Permission.PermissionType.LOCALLY_RECORD_STREAM)
public class RequiresLocallyRecordStream extends Event {
    
    @Override
    public void reset() { }

    @Override
    public String getCommandName() {
        return "requires_locally_record_stream";
    }

    @Override
    protected boolean createEvent(MessagePrinter msg) {
        // Unlike the other parameterless commands here, which return true, this one returns false
        // from createEvent.
        return false;
    }

    @Override
    public void parseEvent(MessageParser msg) throws ParseException { }
}
