/*
 * Attaches the VIEW_STREAM permission requirement to a command that has no fields and exchanges no
 * data. Both create methods return false, both parse methods do nothing, and the purpose text is
 * null. Only the command name, requires_view_stream, and the annotation set it apart.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * Describes a command that requires a specific permission to carry out.
 */
@PermissionRequired(list = Permission.PermissionType.VIEW_STREAM)
public class RequiresViewStream extends Command{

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
        // Unlike the other commands, there is no purpose text here. Code that displays purposes
        // receives null for this command.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName() {
        return "requires_view_stream";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createReply(MessagePrinter printer) {
        // Both create methods return false, which the other commands use to signal that no
        // parameters were written.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean createMessage(MessagePrinter printer) {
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
