/*
 * Checked exception without message text that carries a message type and a stream index, both read
 * back through getters.
 */
package com.fennoza.protocol.udpmux;

public class TooManyTimeoutsException extends Exception {
	private int m_msg_type;
	private int m_stream_idx;
	
	public TooManyTimeoutsException(int message_type, int stream_idx) {
		super();
		m_msg_type = message_type;
		m_stream_idx = stream_idx;
	}
	
	public int getMessageType() {
		return m_msg_type;
	}
	
	public int getStreamIdx() {
		return m_stream_idx;
	}
}
