package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * Has no parameters: message and reply are both empty, and reset has no state to clear.
 */
public class ReleaseEnhance extends Command {

	/**
	 * Resets the state of the command so that it may be reused.
	 * 
	 * @see com.fennoza.protocol.xml.commands.Command#reset()
	 */
	public void reset() {
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getMessagePurpose()
	 */
	public String getMessagePurpose() {
		return "Releasing control of Image Enhancement";
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getCommandName()
	 */
	public String getCommandName() {
		return "release_enhance";
	}

    /**
     * @see com.fennoza.protocol.xml.commands.Command#createReply(MessagePrinter)
     */
    protected boolean createReply(MessagePrinter printer) {

		return true;
	}

	/**
	 * @see Command#createMessage(MessagePrinter)
	 */
	protected boolean createMessage(MessagePrinter printer) {
		// Always reports the message as built, although nothing is written.
		return true;
	}

    /**
     * @see Command#parseReply(MessageParser)
     */
    public void parseReply(MessageParser parser) throws ParseException {
    }
    
	/**
	 * @see Command#parseMessage(MessageParser)
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
	}
}
