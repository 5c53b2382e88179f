/*
 * Holds this installation's two identities, which init reads or creates and then the getters
 * serve. Call init once at startup, before any getter: until then both getters return null.
 */
package com.fennoza.server;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.ServerSettingDAO;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The two identities of this installation: the server UUID, shared by every node of the cluster
 * and kept in the server settings table, and the node UUID, which names this node and is kept in
 * config.ini as server_node_uuid. Either is created the first time init finds it unset.
 */
public final class UUID {
    /**
     * Volatile so getters on other threads see the values init wrote, without taking the class
     * lock.
     */
    private static volatile java.util.UUID serverUUID;
    private static volatile java.util.UUID nodeUUID;

    private UUID() {
    }

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different UUID.
     * A stored value that is not a UUID makes fromString throw IllegalArgumentException.
     */
    public static synchronized void init(ServerSettingDAO serverSettings) throws SQLException, IOException {
        String server = serverSettings.getUUID();
        if (server == null || server.isEmpty()) {
            server = java.util.UUID.randomUUID().toString();
            serverSettings.setUUID(server);
        }
        serverUUID = java.util.UUID.fromString(server);

        String node = Configuration.getProperty(Configuration.SERVER_NODE_UUID);
        if (node == null || node.isEmpty()) {
            node = java.util.UUID.randomUUID().toString();
            Configuration.setProperty(Configuration.SERVER_NODE_UUID, node);
            // Written to disk at once, so a restart reads the same node UUID instead of making
            // another.
            Configuration.persist();
        }
        nodeUUID = java.util.UUID.fromString(node);
    }

    public static java.util.UUID getServerUUID() {
        return serverUUID;
    }

    public static java.util.UUID getNodeUUID() {
        return nodeUUID;
    }
}
