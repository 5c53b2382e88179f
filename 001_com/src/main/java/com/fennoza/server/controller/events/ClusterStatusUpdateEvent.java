package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * Carries a cluster status update, as JSON, to client connections.
 */
public class ClusterStatusUpdateEvent extends EventObject
{
	/**
	 * Passed on as given; this class neither parses nor checks the JSON.
	 */
	public final String jsonUpdate;
	
	public ClusterStatusUpdateEvent(Object source, String jsonUpdate)
	{
		super(source);
		this.jsonUpdate = jsonUpdate;
	}
}
