package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * Echo message.
 * It consists of a message (and reply) with only the common elements as no additional data is required.
 */

public class Echo extends Command {
	/**
	 * Constructor.
	 */
	public Echo() {
		// The command keeps no state of its own, which is why reset has nothing to clear.
		super();
	}

	/**
	 * Creates the message section of the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createMessage(MessagePrinter printer) {
		// Message and reply hold only the common elements. Neither create method writes anything,
		// and neither parse method reads anything.
		return true;
	}

	/**
	 * Creates the reply section to the message.
	 *
	 * @param printer A printer used to create the data.
	 *
	 * @return True if successful and false otherwise.
	 */
	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "echo";
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return
			"Causes the receiver to generate a response back to the sender.";
	}

	/**
	 * Parses the message section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseMessage(MessageParser parser) throws ParseException {
	}

	/**
	 * Parses the reply section from a received message.
	 *
	 * @param parser A parser used to assist in decoding a protocol buffer.
	 *
	 * @throws ParseException Failed to parse data.
	 */
	public void parseReply(MessageParser parser) throws ParseException {
	}

	/**
	 * Reset the internal values.  This is only used by the base classes.
	 * Sub-classes will need to update this to clear local information.
	 */
	public void reset() {
	}
};
