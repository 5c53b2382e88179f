/*
 * Queues reboot commands for an encoder without waiting for any reply, so failures on the encoder
 * side are not reported back to the caller.
 */
package com.fennoza.server.webservices.commands;

import com.fennoza.protocol.xml.commands.Reboot;
import com.fennoza.server.controller.InternalControlSession;

import org.apache.commons.lang3.StringUtils;

public class RebootEncoderCommandExecutor extends CommandExecutor {

    public void rebootEncoder(InternalControlSession session, String encoderName, String delay, boolean deleteExceptions) {
        // A null or empty delay is passed as null. The deleteExceptions flag chooses queueEvent
        // over queueCommand.
        Reboot reboot = new Reboot(StringUtils.isEmpty(delay) ? null : delay);
        if (deleteExceptions) {
            session.queueEvent(reboot, encoderName);
        } else {
            session.queueCommand(reboot, encoderName);
        }
    }

    public void rebootDVR(InternalControlSession session, String encoderName, String delay) {
        // Unlike rebootEncoder, this passes the delay unchanged, so an empty string is sent as is.
        Reboot reboot = new Reboot(delay);
        session.queueCommand(reboot, encoderName);
    }
}
