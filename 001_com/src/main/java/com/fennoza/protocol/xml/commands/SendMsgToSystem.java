/*
 * Wraps another command so it can travel inside this one: printing a message or reply hands the
 * printer straight to the wrapped command, and parsing rebuilds it from the first child of the
 * message content. The inner command's class is picked from its own command name by
 * XMLProcessor.createCommand, and that instance then parses itself through a sub-parser set on
 * that child.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.XMLProcessor;

public class SendMsgToSystem extends Command
{
	protected Command m_cmd;

	public SendMsgToSystem(Command cmd)
	{
		m_cmd = cmd;
	}

	@Override
	public String getMessagePurpose()
	{
		return "Sending message to encoder system";
	}

	@Override
	public String getCommandName()
	{
		return "send_msg_to_system";
	}

	@Override
	protected boolean createReply(MessagePrinter printer) {
		// After reset or with a null constructor argument there is nothing to print, so false is
		// returned instead of an empty body.
		if ( m_cmd == null ) return false;
		return m_cmd.createReply(printer);
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException 
	{
		MessageParser sub_parser = new MessageParser();
		sub_parser.beginParseCommand(parser.getMessageContent().getFirstChild());
        Command cmd = XMLProcessor.createCommand(sub_parser.getCommandName());
        cmd.parseReply(sub_parser);
        // Assigned only once the inner parse has finished, so a ParseException leaves the
        // previously held command in place.
        m_cmd = cmd;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer) 
	{
		if ( m_cmd == null ) return false;
		return ( m_cmd.createMessage(printer));
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException 
	{
		MessageParser sub_parser = new MessageParser();
		sub_parser.beginParseCommand(parser.getMessageContent().getFirstChild());
        Command cmd = XMLProcessor.createCommand(sub_parser.getCommandName());
        cmd.parseMessage(sub_parser);
        m_cmd = cmd;		
	}

	@Override
	public void reset()
	{
		m_cmd = null;
	}

    public Command getCommand() {
        return m_cmd;
    }
}
