package com.fennoza.server;

import java.util.EventObject;

/**
 * Event whose only state is the source object passed in.
 */
public class LogServerStateEvent extends EventObject
{
	/** Creates a new instance of LogServerStateEvent */
	public LogServerStateEvent(Object event)
	{
		super(event);
	}
}
