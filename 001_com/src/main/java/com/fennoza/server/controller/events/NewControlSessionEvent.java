/*
 * Announces a newly created control session, which is carried as the event source.
 */
package com.fennoza.server.controller.events;

import com.fennoza.server.controller.ControlSession;

import java.util.EventObject;

public class NewControlSessionEvent extends EventObject
{
	public NewControlSessionEvent(ControlSession source)
	{
		super(source);
	}
}
