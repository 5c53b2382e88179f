/*
 * A command without a payload that stops the encoder transmitting data while it is configured: its
 * message and reply carry no parameters, parsing reads nothing and there is no state to reset, so
 * the command name alone carries the request.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class StopTransmitting extends Command {
    /**
     * @see Command#getCommandName()
     */
    public String getCommandName() {
        return "stop_transmitting";
    }

    /**
     * @see Command#getMessagePurpose()
     */
    public String getMessagePurpose() {
        return "Stopping Encoder from transmitting data while it is configured.";
    }

    /**
     * @see Command#parseMessage
     */
    public void parseMessage(MessageParser parser) throws ParseException {
        return;
    }

    /**
     * @see Command#parseReply
     */
    public void parseReply(MessageParser parser) throws ParseException {
        return;
    }

    /**
     * There are no fields, so reset has nothing to clear.
     */
    @Override
    public void reset() {

    }

    /**
     * @see com.fennoza.protocol.xml.commands.Command#createReply(com.fennoza.protocol.xml.MessagePrinter)
     */
    protected boolean createReply(MessagePrinter printer) {
        // The reply is always reported as built, with no parameters.
        return true;
    }

    /**
     * @see com.fennoza.protocol.xml.commands.Command#createMessage(com.fennoza.protocol.xml.MessagePrinter)
     */
    protected boolean createMessage(MessagePrinter printer) {
        // The message is always reported as built, with no parameters.
        return true;
    }
}
