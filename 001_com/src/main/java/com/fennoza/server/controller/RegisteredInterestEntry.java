/*
 * Identifies one client's registered interest in a named event on a named encoder. Value equality
 * over all three fields lets equal registrations collapse in hash-based collections, and
 * calculateKey gives a string form of the same triple.
 */
package com.fennoza.server.controller;

import com.fennoza.server.protocol.id.ControlID;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RegisteredInterestEntry implements Serializable
{
	private final String encoderName;
	private final ControlID client;
	private final String event;
	
	public RegisteredInterestEntry(String encoderName, ControlID client, String event)
	{
		this.encoderName = encoderName;
		this.client = client;
		this.event = event;
	}
	
	/**
	 * Joins encoder name, the client's numeric id and the event with underscores. Encoder "enc1",
	 * id 7 and event "alarm" give "enc1_7_alarm".
	 */
	public String calculateKey()
	{
		return String.format("%s_%d_%s", encoderName, client.getIDNumber(), event);
	}

	public ControlID getClient()
	{
		return client;
	}
	
	public String getEncoder()
	{
		return encoderName;
	}
	
	public String getEvent()
	{
		return event;
	}

	/**
	 * The client is compared through ControlID's own equals. hashCode hashes the same three
	 * fields, so equal entries hash alike.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RegisteredInterestEntry))
			return false;

		RegisteredInterestEntry casted = (RegisteredInterestEntry) obj;
		return new EqualsBuilder()
			.append(encoderName, casted.encoderName)
			.append(client, casted.client)
			.append(event, casted.event)
			.build();
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(encoderName, client, event);
	}
}
