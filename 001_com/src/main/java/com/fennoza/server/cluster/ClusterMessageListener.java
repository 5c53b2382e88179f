/*
 * Callback contract for traffic arriving from other cluster nodes. It covers parsed messages,
 * responses and events tagged with the controller id they were routed for, raw status-update
 * strings, drop-stream notices, node departures and system events. The string constants are shared
 * JSON keys and update kinds. SENDER_UUID is the key under which sendClusterStatusUpdate stamps
 * the sending node's cluster id.
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.SystemEvent;

import java.util.UUID;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;

public interface ClusterMessageListener {
    String SESSION_UPDATE = "session_update";
    String SERVER_JOIN_UPDATE = "server_join_update";
    String SERVER_LEAVE_UPDATE = "server_leave_update";
    String LICENSE_UPDATE = "license_update";
    String CAMS_UPDATE = "cams_update";
    String LOG_ROTATION_UPDATE = "log_rotation_update";
    String SYSLOG_UPDATE = "syslog_update";
    String AUDIT_LOG_ROTATION_UPDATE = "audit_log_rotation_update";
    String SENDER_UUID = "sender_uuid";
    String NODE_UUID = "node_uuid";
    String RESTORE_MODE = "restore_mode";
    String NEW_CLUSTER_SETTINGS = "new_cluster_settings";
    String ENABLE_FIPS = "enable_fips";
    String UNFENCE = "unfence";
    String FENCE = "fence";

    void receiveMessageFromCluster(Message msg, int controllerId);

    void receiveResponseFromCluster(Response resp, int controllerId);

    void receiveEventFromCluster(EventWrapper event, int controllerId);

    void receiveClusterStatusUpdate(String status);

    void nodeDisconnected(UUID nodeId);

    void receiveClusterDropStream(ClusterDropStream msg);

    /**
     * Unlike the other callbacks, this one can throw SystemEventProcessException, so callers must
     * handle a failed event.
     */
    void handleSystemEvent(SystemEvent msg) throws SystemEventProcessException;
}
