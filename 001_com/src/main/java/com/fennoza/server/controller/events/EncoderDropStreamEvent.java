package com.fennoza.server.controller.events;

import java.util.EventObject;
import java.util.Set;

/**
 * Tells the encoder to stop these streams.
 */
public class EncoderDropStreamEvent extends EventObject
{
	public EncoderDropStreamEvent(Set stream_numbers)
	{
		// The set of stream numbers is the source; read it back with getSource().
		super(stream_numbers);
	}
}
