package com.fennoza.server.firmware.events;

import java.util.EventObject;

/**
 * Signal-only event that carries no fields beyond a placeholder source.
 */
public class FirmwareWatchdogEvent extends EventObject
{
	/**
	 * super() required to indicate 'source' aka 'original'
	 */
	public FirmwareWatchdogEvent()
	{
		super(new Object());
	}
}
