/*
 * Sends a GetEncoderStatus command carrying the caller's query to the named encoder and returns
 * the parsed reply; no version is set, and an error or missing reply throws TVICommandException.
 */
package com.fennoza.server.webservices.commands;

import static com.fennoza.server.webservices.commands.CommandConstants.RESPONSE_TIMEOUT;

import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.xml.commands.GetEncoderStatus;
import com.fennoza.server.controller.InternalControlSession;

public class EncoderStatusCommandExecutor extends CommandExecutor {

    public GetEncoderStatus getStatus(InternalControlSession session, String encoderName, EncoderStatusQuery query) {
        GetEncoderStatus command = new GetEncoderStatus();
        command.setQuery(query);
        return (GetEncoderStatus) handleResponse(session.queueAndWaitOnResponse(command, encoderName, RESPONSE_TIMEOUT));
    }
}
