package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * Looks for control sessions with no clients at the other end.
 */
public class OrphanedClientsCheckEvent extends EventObject
{
	private StreamID m_stream;

	/**
	 * The stream id is kept apart from the source, so either may be set independently.
	 */
	public OrphanedClientsCheckEvent(Object source, StreamID stream_id)
	{
		super(source);
		this.m_stream = stream_id;
	}

	public StreamID getStreamID()
	{
		return m_stream;
	}
}
