/*
 * Requests stream information through the session's local response path, filtered to one encoder
 * with locations shown, and extracts data from the reply. An error or a missing reply throws
 * TVICommandException from handleResponse.
 */
package com.fennoza.server.webservices.commands;

import static com.fennoza.server.webservices.commands.CommandConstants.RESPONSE_TIMEOUT;

import com.fennoza.protocol.xml.commands.StreamInfo;
import com.fennoza.protocol.xml.data.EncoderData;
import com.fennoza.server.controller.InternalControlSession;

import java.util.Objects;
import java.util.Optional;

public class StreamInfoCommandExecutor extends CommandExecutor {

    public Optional<EncoderData> getStreamInfo(final InternalControlSession session, final String encoderName) {
        final StreamInfo command = new StreamInfo();
        command.setEncoderFilter(encoderName);
        command.showLocations(true);

        final StreamInfo streamInfo = (StreamInfo) handleResponse(session.queueAndWaitOnLocalResponse(command, RESPONSE_TIMEOUT));
        // The reply is filtered again by exact name, so an encoder absent from the reply gives an
        // empty Optional.
        return streamInfo.getEncoders().stream()
                         .filter((data) -> Objects.equals(data.name, encoderName))
                         .findAny();
    }

    public Optional<Integer> getEncoderBandwidth(final InternalControlSession session, final String encoderName) {
        final StreamInfo command = new StreamInfo();
        command.setEncoderFilter(encoderName);
        command.showLocations(true);

        final StreamInfo response = (StreamInfo) handleResponse(session.queueAndWaitOnLocalResponse(command, RESPONSE_TIMEOUT));
        // Unlike getStreamInfo, this takes the first encoder without checking its name, then the
        // first stream's max_bw. The result is empty if either list is empty or if max_bw is null.
        return response.getEncoders().stream().findFirst()
                       .flatMap((encoderData) -> {
                           return encoderData.streams.stream().findFirst()
                                                     .map((stream) -> stream.max_bw);
                       });
    }
}
