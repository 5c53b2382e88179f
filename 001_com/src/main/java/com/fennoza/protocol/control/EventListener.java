/*
 * Control calls this for each incoming event, passing its callback ID.
 */
package com.fennoza.protocol.control;

import com.fennoza.protocol.xml.EventWrapper;

public interface EventListener {
	public void handleEvent(EventWrapper e, int callback_id);
}
