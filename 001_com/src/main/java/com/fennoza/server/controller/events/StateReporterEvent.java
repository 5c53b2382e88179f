package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * This event requests a report of the current data streams and control info.
 */
public class StateReporterEvent extends EventObject
{
	/**
	 * Carries no data; any non-null source satisfies EventObject.
	 */
	public StateReporterEvent(Object source) { super(source); }
}
