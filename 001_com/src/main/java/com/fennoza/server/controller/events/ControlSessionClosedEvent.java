package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.ControlID;

import java.util.EventObject;

/**
 * When a control session is closed a notification is broadcasted with the returned control id.
 */
public class ControlSessionClosedEvent extends EventObject
{
	public ControlSessionClosedEvent(ControlID returned_control)
	{
		// The returned control id is the source; EventObject rejects a null one.
		super(returned_control);
	}
}
