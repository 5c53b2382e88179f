package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * This event indicates that the operator/control have been closed or taken over.
 */
public class CloseControlFinalEvent extends EventObject
{
	/**
	 * Creates a new CloseControlFinalEvent.
	 * @param source the control id.
	 */
	public CloseControlFinalEvent(Object source)
	{
		// Carries no data beyond the source; listeners read the control id from getSource().
		super(source);
	}
}
