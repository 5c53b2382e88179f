/*
 * Asks for the time left before waking from deep sleep: the message has no content, and the reply
 * carries remaining_time.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * GetDeepSleepTime command implementation.
 */
public class GetDeepSleepTime extends Command
{
	private long remaining_time = 0;

	public long getRemainingTime()
	{
		return remaining_time;
	}

	public void setRemainingTime(long remainingTime)
	{
		this.remaining_time = remainingTime;
	}

	public void reset()
	{
		remaining_time = 0;
	}

	public String getMessagePurpose()
	{
		return "Get the time left to wake-up from Deep Sleep.";
	}

	public String getCommandName()
	{
		return "get_deep_sleep_time";
	}

	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		printer.addParameter("remaining_time", this.remaining_time);
		
		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
		// The reply is not read back, so on the parsing side getRemainingTime returns 0, or
		// whatever setRemainingTime last stored, whatever remaining_time was received.
		return;
	}

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		return true;
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException
	{
		return;
	}
}
