package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

/**
 * This event indicates that the connection has been lost. It carries
 * no data.
 *
 */
public class ConnectionLost extends Event
{
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset() {
		// No Fields to reset
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "connection_lost";
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer) {
		// The event has no payload. Returning true still lets createEvent(String, String) write an
		// empty connection_lost command element instead of returning null.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException {
		// Nothing to parse there...
	}
}
