/*
 * Asks a target to switch a named configuration line on or off by printing the line name and a
 * boolean state. Both parse methods read nothing, so the values come only from the setters.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

public class SetConfigLineState extends Command
{
	private String m_line;
	/**
	 * False both in a new instance and after reset.
	 */
	private boolean m_new_state;

	/**
	 * Sets nothing, leaving the line null until setLine is called.
	 */
	public SetConfigLineState()
	{
	}

	@Override
	public void reset() {
		m_line = null;
		m_new_state = false;
	}

	@Override
	public String getMessagePurpose() {
		return "Used to set the state of a configuration line (vterm, com_422, etc) on the GPIO " +
				"subsystem.";
	}

	@Override
	public String getCommandName() {
		return "set_config_line_state";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) {
		printer.addParameter("line", m_line);
		printer.addParameter("state", m_new_state);
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException {

	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException {

	}

	public void setLine(String line) {
		m_line = line;
	}

	public void setNewState(boolean state) {
		m_new_state = state;
	}
}
