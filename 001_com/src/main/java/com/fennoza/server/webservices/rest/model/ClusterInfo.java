/*
 * Response bean pairing the list of cluster nodes with the database flock information; both fields
 * are null until set.
 */
package com.fennoza.server.webservices.rest.model;

import com.fennoza.postgres.bean.flock.PgFlockInfo;

import java.util.List;

public class ClusterInfo {
    /**
     * List of nodes in cluster
     */
    private List<ClusterNodeInfo> clusterNodes;

    /**
     * PG Flock information
     */
    private PgFlockInfo databaseFlock;

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<ClusterNodeInfo> getClusterNodes() {
        return clusterNodes;
    }

    public void setClusterNodes(List<ClusterNodeInfo> clusterNodes) {
        this.clusterNodes = clusterNodes;
    }

    public PgFlockInfo getDatabaseFlock() {
        return databaseFlock;
    }

    public void setDatabaseFlock(PgFlockInfo databaseFlock) {
        this.databaseFlock = databaseFlock;
    }
}
