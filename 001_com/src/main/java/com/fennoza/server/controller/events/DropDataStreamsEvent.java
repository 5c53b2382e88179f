package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * Event generated when data streams are dropped.
 */
public class DropDataStreamsEvent extends EventObject
{

	/**
	 * Creates a new DropDataStreamsEvent.
	 *
	 * @param source the stream reference to drop.
	 */
	public DropDataStreamsEvent(Object source)
	{
		// The stream reference to drop is the source itself; there is no separate field.
		super(source);
	}
}
