package com.fennoza.protocol;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.events.Event;

/**
 * Class to wrap a command so that it works with the event parsing data
 * structures.
 */

public class EventCommand extends Event {
	/**
	 * Pointer to the actual command being wrapped
	 */
	private Command m_command;

	/**
	 * Creates an EventCommand object, which encapsulates a Command object
	 * 
	 * @param command
	 *            - Command object taken off the wire
	 */
	public EventCommand(Command command) {
		// The command is not null-checked, so a null command fails on first use in any method.
		m_command = command;
	}

	/**
	 * Creates a message using the Command object encapsulated in this class
	 */
	@Override
	public String createEvent(String from, String to) {
		return m_command.createMessage(from, to);
	}

	/**
	 * This wrapper builds its text through the wrapped command's createMessage in the String
	 * overload, so this path always reports failure.
	 */
	@Override
	protected boolean createEvent(MessagePrinter mp) {
		return false;
	}

	@Override
	public String getCommandName() {
		return m_command.getCommandName();
	}

	@Override
	public void parseEvent(MessageParser mp) throws ParseException {
		m_command.parseMessage(mp);
	}

	@Override
	public void reset() {
		m_command.reset();
	}
}
