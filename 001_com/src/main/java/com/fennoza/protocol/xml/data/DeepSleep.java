package com.fennoza.protocol.xml.data;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;

import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deep sleep times an encoder reports. -200 in any field marks a value that was never set. The XML
 * tags time, poll and deep_sleep_checkin_time are the same names EncoderData reads and writes.
 */
public class DeepSleep implements Data
{
	/**
	 * Deep sleep information an encoder reports before going to sleep:
	 * 1. the time the device goes to sleep, 2. the poll duration,
	 * 3. the next check in time.
	 */

	private long	m_sleepTime;
	private long	m_pollDuration;
	private long	m_nextCheckInTime;

	/**
	 * CTOR
	 */
	public DeepSleep()
	{
		// -200 is the not-set marker, matching reset().
		m_sleepTime = -200;
		m_pollDuration = -200;
		m_nextCheckInTime = -200;
	}

	/**
	 * CTOR
	 */
	public DeepSleep(DeepSleep data)
	{
		this.m_sleepTime = data.getSleepTime();
		this.m_pollDuration = data.getPollDuration();
		this.m_nextCheckInTime = data.getNextCheckInTime();
	}

	public boolean equals(DeepSleep deepSleep)
	{
		return (this.m_sleepTime == deepSleep.getSleepTime()) && (this.m_pollDuration == deepSleep.getPollDuration()) && (this.m_nextCheckInTime == deepSleep.getNextCheckInTime());
	}

	/**
	 * Create the xml for send to the server
	 * 
	 * @param printer
	 *            the message printer
	 */
	@Override
	public void createXML(MessagePrinter printer)
	{
		printer.addParameter("time", m_sleepTime);
		printer.addParameter("poll", m_pollDuration);
		printer.addParameter("deep_sleep_checkin_time", m_nextCheckInTime);
	}

	/**
	 * Get the key of the data class
	 * 
	 * @return the key of this class
	 */
	@Override
	public Object getKey()
	{
		return null;
	}

	@Override
	public boolean parseXML(Node node)
	{
		// Clearing first means a tag absent from this node reads back as -200 rather than keeping
		// an earlier value. Tags are matched ignoring case, unknown tags are skipped, and the
		// result is always true.
		this.reset();
		NodeList items = node.getChildNodes();
		for (int i = 0; i < items.getLength(); i++)
		{
			Node n = items.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String tag = n.getNodeName();
				if (tag.equalsIgnoreCase("time"))
					m_sleepTime = Command.getNodeLongValue(n);
				else if (tag.equalsIgnoreCase("poll"))
					m_pollDuration = Command.getNodeIntValue(n);
				else if (tag.equalsIgnoreCase("deep_sleep_checkin_time"))
					this.m_nextCheckInTime = Command.getNodeLongValue(n);
			}
		}
		return true;
	}

	@Override
	public DeepSleep clone()
	{
		return new DeepSleep(this);
	}

	/**
	 * Reset all the values and set them to -200(not valid values).
	 */
	public void reset()
	{
		m_sleepTime = -200;
		m_pollDuration = -200;
		m_nextCheckInTime = -200;
	}

	/**
	 * @return timestamp when Encoder will go to sleep
	 */
	public long getSleepTime()
	{
		return m_sleepTime;
	}

	/**
	 * Reads the sleep time as ms since the epoch, so an unset -200 gives an instant 200 ms before
	 * it.
	 */
	public Date getSleepDateTime()
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(m_sleepTime);
		return cal.getTime();
	}

	public void setSleepTime(long sleepTime)
	{
		m_sleepTime = sleepTime;
	}

	/**
	 * @return time how long Encoder will be awake
	 */
	public long getPollDuration()
	{
		return m_pollDuration;
	}

	public void setPollDuration(long pollDuration)
	{
		m_pollDuration = pollDuration;
	}

	/**
	 * @return the next_checkin_time
	 */
	public long getNextCheckInTime()
	{
		return m_nextCheckInTime;
	}

	/**
	 * @param next_checkin_time
	 *            the next_checkin_time to set
	 */
	public void setNextCheckInTime(long next_checkin_time)
	{
		this.m_nextCheckInTime = next_checkin_time;
	}

	/**
	 * @return the time in ms until the next check in, or 0 if it has passed
	 */
	public long getTimeMsToNextServerCheckIn()
	{
		// The result is 0 when the check-in time is now, past, or unset (-200). For example,
		// check-in at 10,000 ms with the clock at 4,000 gives 6,000.
		if (System.currentTimeMillis() < m_nextCheckInTime)
			return m_nextCheckInTime - System.currentTimeMillis();
		else
			return 0;
	}

	/**
	 * @param next_checkin_time
	 *            the next_checkin_time to set time in ms.
	 */
	public void setNextServerCheckInTimeMs(long next_checkin_time)
	{
		this.m_nextCheckInTime = next_checkin_time;
	}
}
