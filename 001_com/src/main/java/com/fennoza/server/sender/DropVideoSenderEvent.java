/*
 * Carries the stream and control ids for a dropped video sender; the control id is also the event
 * source, so getSource returns it.
 */
package com.fennoza.server.sender;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event class contains information about the DropVideoSender event.
 *
 */
public class DropVideoSenderEvent extends EventObject {

	protected StreamID m_stream_id;
	protected ControlID m_control_id;

	public DropVideoSenderEvent(StreamID stream_id, ControlID control_id ) {
		super(control_id);
		m_stream_id = stream_id;
		m_control_id = control_id;
	}
}
