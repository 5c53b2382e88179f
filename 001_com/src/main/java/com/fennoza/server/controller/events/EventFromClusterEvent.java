package com.fennoza.server.controller.events;

import com.fennoza.protocol.xml.EventWrapper;

import java.util.EventObject;

/**
 * Event to indicate an event has come from the cluster.
 */
public class EventFromClusterEvent extends EventObject
{
	/**
	 * These fields are public and not final, so every listener sees changes made by another.
	 */
	public EventWrapper event;
	public int control_id;

	public EventFromClusterEvent(Object source, EventWrapper event, int control_id)
	{
		super(source);
		this.event = event;
		this.control_id = control_id;
	}
}
