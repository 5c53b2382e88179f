/*
 * A data-less command that requires two permissions, VIEW_STREAM and FULL_REZ, grouped through
 * RepeatablePermissionRequired. Like RequiresViewStream, it writes and reads nothing: both create
 * methods return false, both parse methods are empty, and the purpose text is null.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.security.access_control.RepeatablePermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * Describes a command that has two specific permissions required to perform an operation.
 */
@RepeatablePermissionRequired({
    // Each PermissionRequired entry names one permission, and the container annotation holds both
    // entries on the same class.
    @PermissionRequired(list = Permission.PermissionType.VIEW_STREAM),
    @PermissionRequired(list = Permission.PermissionType.FULL_REZ)
})
public class RequiresViewStreamAndFullRez extends Command {

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessagePurpose() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName() {
        return "requires_view_stream_and_full_rez";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createReply(MessagePrinter printer) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
        // As in the other commands without fields, returning false from both create methods marks
        // that no parameters were written.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseReply(MessageParser parser) throws ParseException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseMessage(MessageParser parser) throws ParseException {
    }
}
