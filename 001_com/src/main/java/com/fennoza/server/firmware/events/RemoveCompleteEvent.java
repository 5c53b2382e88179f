/*
 * Signals a completed removal, with a fresh placeholder Object as source.
 */
package com.fennoza.server.firmware.events;

import java.util.EventObject;

public class RemoveCompleteEvent extends EventObject
{
	public RemoveCompleteEvent()
	{
		super(new Object());
	}
}
