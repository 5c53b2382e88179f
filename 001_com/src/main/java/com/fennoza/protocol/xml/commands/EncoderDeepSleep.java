/*
 * Carries two encoder sleep values in the message section, the next sleep check time in seconds
 * and a wake duration, under the "time" and "wake_duration" tags; the reply section is empty.
 */
package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.PermissionRequired;
import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class containing the encoder Deep Sleep settings message.
 *
 */
@PermissionRequired (list = Permission.PermissionType.EDIT_ENCODER_SLEEP_STATE)
public class EncoderDeepSleep extends Command {
	/**
	 * Constructor.
	 */
	public EncoderDeepSleep() {
		super();
	}

	private int nextSleepCheckTimeSecs;
	private long wakeDuration;

	// Writes the values under the same tags that parseMessage reads, so a message built here
	// parses back into equal field values.
	protected boolean createMessage(MessagePrinter printer) {
		printer.addParameter("time", nextSleepCheckTimeSecs);
		printer.addParameter("wake_duration", wakeDuration);
		return true;
	}

	protected boolean createReply(MessagePrinter printer) {
		return true;
	}

	public String getCommandName() {
		return "DeepSleep";
	}

	public String getMessagePurpose() {
		return "Setting the encoder's Deep Sleep settings";
	}

	// Tag names match case-insensitively, and only element children count. This method does not
	// call reset, so a tag absent from the message leaves its field at the earlier value.
	public void parseMessage(MessageParser parser) throws ParseException {
		NodeList children = parser.getMessageContent().getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String tag = n.getNodeName();
				if (tag.equalsIgnoreCase("time"))
					nextSleepCheckTimeSecs = getNodeIntValue(n);
				else
					if (tag.equalsIgnoreCase("wake_duration"))
						wakeDuration = getNodeLongValue(n);
			}
		}
	}

	public void parseReply(MessageParser parser) throws ParseException {
	}

	// Sets both fields to -200, the value they keep after a parse that lacks their tags.
	public void reset() {
		nextSleepCheckTimeSecs = -200;
		wakeDuration = -200;
	}

	public int getNextCheckTime() {
		return nextSleepCheckTimeSecs;
	}

	public void setNextCheckTime(int nextCheckTime) {
		this.nextSleepCheckTimeSecs = nextCheckTime;
	}

	public long getWakeDuration() {
		return wakeDuration;
	}

	public void setWakeDuration(long wakeDuration) {
		this.wakeDuration = wakeDuration;
	}
}
