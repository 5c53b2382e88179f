/*
 * Describes one change in flock topology: an event type, the flock configuration, the
 * configuration of the cluster concerned and that cluster's flock status. It only carries these
 * four values. Every field starts as null and is filled through a setter, and nothing here
 * enforces which fields must be present for a given type.
 */
package com.fennoza.postgres.bean.flock;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.constants.flock.PgFlockClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;

public class PgFlockTopologyEvent {

    private PgFlockTopologyEventType type;
    private PgFlockConfig flockConfig;
    private PgClusterConfig clusterConfig;
    private PgFlockClusterStatus clusterStatus;

    public PgFlockTopologyEventType getType() {
        return type;
    }

    public void setType(PgFlockTopologyEventType type) {
        this.type = type;
    }

    public PgFlockConfig getFlockConfig() {
        return flockConfig;
    }

    public void setFlockConfig(PgFlockConfig flockConfig) {
        this.flockConfig = flockConfig;
    }

    public PgClusterConfig getClusterConfig() {
        return clusterConfig;
    }

    public void setClusterConfig(PgClusterConfig clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    public PgFlockClusterStatus getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(PgFlockClusterStatus clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

}
