/*
 * Reports an encoder's deep-sleep check-in. The encoder name, wake time and next check-in time are
 * written as three parameters and read back the same way, and a mode string is derived from the
 * wake time after construction or parsing.
 */
package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This event is sent because the encoder is in deep sleep mode.
 *
 */
public class DeepSleepCheckin extends Event
{
	protected String m_encoderName;
	protected long m_wakeTime;
	protected long m_nextCheckin;
	protected String m_mode;

	public DeepSleepCheckin() {
		super();
	}
	
	public DeepSleepCheckin(String encodername, long waketime, long nextcheckin) {
		super();
		m_encoderName = encodername;
		m_wakeTime = waketime;
		m_nextCheckin = nextcheckin;
		
		determineMode();
	}
	
	/**
	 * Maps the wake time to a mode: 0 gives disabled, Long.MAX_VALUE gives alarms, and any other
	 * value gives timed, including the -200 that parseLong returns for an unparsable waketime.
	 */
	private void determineMode() {
		if(m_wakeTime == 0) {
			m_mode = "disabled";
		}
		else if(m_wakeTime == Long.MAX_VALUE) {
			m_mode = "alarms";
		}
		else {
			m_mode = "timed";
		}		
	}
	
	@Override
	public void reset() {
		m_encoderName = null;
		m_wakeTime = 0;
		m_nextCheckin = 0;
		m_mode = null;
	}

	@Override
	public String getCommandName() {
		return "deepsleep_checkin";
	}

	@Override
	protected boolean createEvent(MessagePrinter printer) {
		printer.addParameter("encodername", m_encoderName);
		printer.addParameter("waketime", m_wakeTime);
		printer.addParameter("nextcheckin", m_nextCheckin);
		
		return true;
	}

	/**
	 * Fields are not reset first, so a tag missing from the message keeps its earlier value.
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException {
		NodeList items = parser.getChildNodes(parser.getEventContent());
		
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("encodername")) {
				m_encoderName = parser.getTextValue(node);
			}
			else if(tag.equals("waketime")) {
				m_wakeTime = parseLong(parser.getTextValue(node));
			}			
			else if(tag.equals("nextcheckin")) {
				m_nextCheckin = parseLong(parser.getTextValue(node));
			}
		}
		// Runs after the loop so that the mode matches the final wake time.
		determineMode();
	}

}
