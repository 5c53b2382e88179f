package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.data.AlarmEventData;

/**
 * This event is sent to indicate alarm conditions on the encoder. The alarm
 * data held by this event is written into the message when it is created.
 *
 */
public class Alarm extends Event
{
	/**
	 * The data used by this event.
	 */
	protected AlarmEventData m_data = new AlarmEventData();

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset() {
		m_data = new AlarmEventData();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "alarm";
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer) {
		// m_data starts non-null and reset() replaces it, so false comes back only if the field
		// was set to null elsewhere. A false result makes createEvent(String, String) return null
		// instead of a message.
		if (m_data != null) {
			m_data.createXML(printer);
		} else {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException {
	}
}
