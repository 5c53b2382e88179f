package com.fennoza.server.session;

import com.fennoza.protocol.xml.events.Event;

/**
 * The stream name comes from the event's target, not from the message.
 */
public interface FeedbackMessage {

	/**
	 * Return the corresponding TVIEvent
	 */
	public Event getEvent(String stream_name);
}
