/*
 * No-op implementation of ClusterMessageListener in which every callback accepts its arguments and
 * does nothing. It can serve as a default listener, or as a base whose subclasses override only
 * the callbacks they need.
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.SystemEvent;

import java.util.UUID;

public class SimpleClusterMessageListener implements ClusterMessageListener
{

	@Override
	public void receiveMessageFromCluster(Message message, int responseHandle)
	{ }

	@Override
	public void receiveResponseFromCluster(Response response, int tviHandle)
	{ }

	@Override
	public void receiveEventFromCluster(EventWrapper event, int sessionId)
	{ }

	@Override
	public void receiveClusterStatusUpdate(String globalStatus)
	{ }

	@Override
	public void nodeDisconnected(UUID uuid)
	{ }

	@Override
	public void receiveClusterDropStream(ClusterDropStream dropStream)
	{ }

	@Override
	public void handleSystemEvent(SystemEvent event)
	{ }
}
