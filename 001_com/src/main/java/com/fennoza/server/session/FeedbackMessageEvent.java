/*
 * Wraps a feedback message with source and target IDs. The target's name becomes the stream name
 * when the message is turned into a protocol event.
 */
package com.fennoza.server.session;

import com.fennoza.protocol.xml.events.Event;
import com.fennoza.server.protocol.id.ID;

import java.util.EventObject;

public class FeedbackMessageEvent extends EventObject {

	private ID m_target;
	private FeedbackMessage m_message;

	public FeedbackMessageEvent(ID source, ID target, FeedbackMessage message) {
		super(source);
		m_target = target;
		m_message = message;
	}

	public ID getTarget() {
		return m_target;
	}

	public FeedbackMessage getMessage() {
		return m_message;
	}

	/**
	 * Needs both a target and a message, since it calls through each of them.
	 */
	public Event getTVIEvent() {
		return m_message.getEvent(m_target.getName());
	}
}
