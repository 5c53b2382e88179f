package com.fennoza.server.controller.events;

import java.util.EventObject;
import java.util.Set;

/**
 * Drops all unused and non-buffered data streams.
 */
public class DropUnusedStreamsEvent extends EventObject
{
	private Set m_unused_streams = null;

	/**
	 * Creates a new DropUnusedStreamsEvent.
	 *
	 * @param unused_streams the streams to drop
	 */
	public DropUnusedStreamsEvent(Set unused_streams)
	{
		super(unused_streams);
		// The same set is both the source and the field, so getUnusedStreams and getSource return
		// one object.
		this.m_unused_streams = unused_streams;
	}

	/**
	 * Returns a set of unused streams.
	 *
	 * @return the unused streams
	 */
	public Set getUnusedStreams()
	{
		return m_unused_streams;
	}
}
