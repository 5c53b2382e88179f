/*
 * Outbound side of cluster messaging: routing a command to one node for a controller, broadcasting
 * a JSON status update, and announcing a dropped stream. Each method reports success as a boolean.
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.xml.CommandWrapper;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.Collection;
import java.util.UUID;

import org.json.JSONObject;

public interface ClusterMessageSender {
    public boolean sendInCluster(UUID targetNodeId, int controllerId, CommandWrapper cmd);

    public boolean sendClusterStatusUpdate(JSONObject msg);

    public boolean sendDropStream(StreamID id, String incoming, Collection<String> outgoing, ControlID dropper, String reason);
}
