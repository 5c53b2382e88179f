package com.fennoza.server.controller.events;

import com.fennoza.protocol.xml.Response;

import java.util.EventObject;

/**
 * Event generated when a response is received from the cluster
 */
public class ResponseFromClusterEvent extends EventObject
{
	/**
	 * These fields are public and not final; the control id is kept apart from the source.
	 */
	public Response response;
	public int control_id;

	public ResponseFromClusterEvent(Object source, Response resp, int control_id)
	{
		super(source);
		this.response = resp;
		this.control_id = control_id;
	}
}
