package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * Checks streams with no watchers
 */
public class UnwatchedStreamCheckEvent extends EventObject
{
	/**
	 * Carries no data; any non-null source satisfies EventObject.
	 */
	public UnwatchedStreamCheckEvent(Object source) { super(source); }
}
