package com.fennoza.server.controller.events;

import com.fennoza.protocol.xml.ProtocolUnit;

import java.util.EventObject;

/**
 * Event generated when delayed messages arrive on time.
 */
public class DelayedProtocolUnitEvent extends EventObject
{
	/**
	 * Set once at construction; the source and the unit to send are independent.
	 */
	private final ProtocolUnit protocolUnit;

	/**
	 * Creates a new event.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @param pu     The protocol unit to be sent.
	 */
	public DelayedProtocolUnitEvent(Object source, ProtocolUnit pu)
	{
		// The source may be any non-null object; it need not relate to the protocol unit.
		super(source);
		this.protocolUnit = pu;
	}

	/**
	 * Returns the protocol unit to be sent at the specified time
	 *
	 * @return Protocol unit.
	 */
	public ProtocolUnit getProtocolUnit()
	{
		return protocolUnit;
	}
}
