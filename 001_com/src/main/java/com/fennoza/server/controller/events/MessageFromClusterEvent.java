/*
 * Carries a message received from the cluster to event listeners, together with the integer
 * control id it concerns.
 */
package com.fennoza.server.controller.events;

import com.fennoza.protocol.xml.Message;

import java.util.EventObject;

public class MessageFromClusterEvent extends EventObject
{
	public Message message;
	public int control_id;

	public MessageFromClusterEvent(Object source, Message msg, int control_id)
	{
		super(source);
		this.message = msg;
		this.control_id = control_id;
	}
}
