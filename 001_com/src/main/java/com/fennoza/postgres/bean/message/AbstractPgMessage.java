/*
 * Base of flock messages: it carries an id and a timestamp, leaves the handling to process in each
 * subtype, and gives handlers findNode to look up a member in the flock config they receive.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A message one flock member leaves for another in the management database. The recipient's
 * monitor calls process with its own cluster and the flock config it will persist afterwards.
 */
public abstract class AbstractPgMessage {

    private String id;
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException;

    /**
     * The leader is searched before the standbys.
     */
    protected Optional<PgClusterConfig> findNode(PgFlockConfig flockConfig, String id) {
        // A null leader is skipped, but the standbys collection must not be null; if an id appears
        // as both leader and standby the leader wins, and an unknown id gives an empty Optional.
        return Stream.concat(Stream.of(flockConfig.getLeader()), flockConfig.getStandbys().stream())
                .filter(c -> c != null && c.getId().equals(id))
                .findFirst();
    }
}
