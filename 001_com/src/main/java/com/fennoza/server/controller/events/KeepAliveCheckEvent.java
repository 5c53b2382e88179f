package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * Checks to see whether a control session is still connected
 */
public class KeepAliveCheckEvent extends EventObject
{
	public KeepAliveCheckEvent(Object source)
	{
		// Carries nothing but its source, which EventObject requires to be non-null.
		super(source);
	}
}
