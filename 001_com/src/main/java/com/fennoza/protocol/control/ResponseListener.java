/*
 * Receives a response; Control uses the listener stored per message, else its default.
 */
package com.fennoza.protocol.control;

import com.fennoza.protocol.xml.Response;

public interface ResponseListener {
	public void handleResponse(Response r, int callback_id);
}
