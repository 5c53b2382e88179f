/*
 * Control calls this for each incoming message, passing its callback ID.
 */
package com.fennoza.protocol.control;

import com.fennoza.protocol.xml.Message;

public interface MessageListener {
	public void handleMessage(Message m, int callback_id);
}
