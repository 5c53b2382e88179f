package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract class detailing what an event is, and how to write a new event.
 * <p>
 * Whenever making a new event, a few things have to happen:
 * <p>
 * 1. Subclass from Event.<br>
 * 2. Define the reset(), createEvent() and parseEvent() methods for that event.<br>
 * 3. Define a getCommandName() method.<br>
 * <p>
 * Each class is independant, and uses only its member variables as references.
 *
 */
public abstract class Event implements ProtocolUnit
{
	/**
	 * Sent as the version string of every message this event creates.
	 */
	protected int m_version = 200;

	/**
	 * Resets all the parameters of this event to their default values (no values).
	 */
	public abstract void reset();

	/**
	 * Returns the command this event represents.
	 * 
	 * @return The string version of the command
	 */
	public abstract String getCommandName();

	public String getVersionString() {
		return String.valueOf(m_version);
	}

	public int getVersion() {
		return m_version;
	}

	public void setVersion(int v) {
		m_version = v;
	}

	/**
	 * Writes the event's content using a XML message printer. The enclosing
	 * tags are written by createEvent(String, String).
	 * 
	 * @param printer MessagePrinter that will print the data into an XML message
	 * @return True if the message was created successfully (was the data valid?)
	 */
	protected abstract boolean createEvent(MessagePrinter printer);

	/**
	 * Parses the given message and sets the fields of this class.
	 * 
	 * @param parser The parser to use to parse the message
	 * @throws ParseException Thrown if the data used in the event is invalid or missing
	 */
	public abstract void parseEvent(MessageParser parser) throws ParseException;

	/**
	 * The XML element's attributes (changes for each event type)
	 */
	protected Map<String, String> m_event_attributes = new HashMap<String, String>();

	/**
	 * Creates an XML message given the provided sender and receiver.
	 * 
	 * @param from The sender of the message
	 * @param to The receiver of the message
	 * @return The XML representing this event, or null if the event could not be created
	 */
	public String createEvent(String from, String to) {
		MessagePrinter printer = new MessagePrinter();

		printer.addOpenXML("event", from, to, getVersionString());
		printer.addOpenCommand(getCommandName(), m_event_attributes, false);

		// When a subclass reports invalid data, any partial output is dropped and the whole
		// message becomes null.
		if (!createEvent(printer))
			return null;

		printer.addCloseCommand();
		printer.addCloseXML("event");

		return printer.getMessage();
	}
	
	/**
	 * Parses an integer from the given string and returns it.<p>
	 * 
	 * Note: This method returns -200 if it could not validate the
	 * integer (instead of throwing a ParseException).
	 * 
	 * @param number The string
	 * @return The resulting integer
	 */
	protected int parseInt(String number) {
		// Subclasses use -200 as their unset marker, so a literal "-200" cannot be told apart from
		// a parse failure. Null input throws NumberFormatException and also returns -200.
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {}
		
		return -200;
	}
	
	protected long parseLong(String number) {
		try {
			// Same rule as parseInt(): null or non-numeric input returns -200.
			return Long.parseLong(number, 10);
		} catch (NumberFormatException e) {}
		
		return -200;
	}

	@Override
	public String create() {
		// Sender and receiver are passed as null.
		return createEvent(null, null);
	}
}
