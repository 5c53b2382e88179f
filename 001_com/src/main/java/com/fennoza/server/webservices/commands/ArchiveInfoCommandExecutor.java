/*
 * Sends an empty ArchiveInfo command to the named encoder, waits up to RESPONSE_TIMEOUT for the
 * reply and returns it parsed, throwing TVICommandException on an error or on no reply.
 */
package com.fennoza.server.webservices.commands;

import static com.fennoza.server.webservices.commands.CommandConstants.RESPONSE_TIMEOUT;

import com.fennoza.protocol.xml.commands.ArchiveInfo;
import com.fennoza.server.controller.InternalControlSession;

public class ArchiveInfoCommandExecutor extends CommandExecutor {

    public ArchiveInfo getArchiveInfo(final InternalControlSession session, final String encoderName) {
        final ArchiveInfo command = new ArchiveInfo();
        return (ArchiveInfo) handleResponse(session.queueAndWaitOnResponse(command, encoderName, RESPONSE_TIMEOUT));
    }
}
