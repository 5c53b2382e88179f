/*
 * Message that edits one cluster's entry in the flock configuration: its name, its sync rate cap
 * and whether it binds all IPs. A field left null means no change, and an id with no matching
 * entry changes nothing. A change to bindAllIps also refreshes the local cluster's config and asks
 * the edited cluster to restart.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import java.util.Optional;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EditClusterMessage extends AbstractPgMessage {

    private String clusterId;
    private String name;
    /**
     * These fields use boxed types so that null can mean leave the value as it is.
     */
    private Integer maxSyncRate;
    private Boolean bindAllIps;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMaxSyncRate() {
        return maxSyncRate;
    }

    public void setMaxSyncRate(Integer maxSyncRate) {
        this.maxSyncRate = maxSyncRate;
    }

    public Boolean getBindAllIps() {
        return bindAllIps;
    }

    public void setBindAllIps(Boolean bindAllIps) {
        this.bindAllIps = bindAllIps;
    }

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        Optional<PgClusterConfig> node = findNode(flockConfig, clusterId);
        if (node.isPresent()) {
            PgClusterConfig c = node.get();
            boolean restartNeeded = false;
            if (name != null) {
                c.setName(name);
            }
            if (maxSyncRate != null) {
                c.setMaxSyncRate(maxSyncRate);
            }
            // Only a real change counts. With bindAllIps TRUE and the node already binding all
            // IPs, equals is true and nothing is refreshed or restarted. With the node at false,
            // the flag is set, the config is refreshed and a restart is requested. The new flag is
            // set before the refresh, so it stays on the node even if the refresh fails.
            if (bindAllIps != null && !bindAllIps.equals(c.isBindAllIps())) {
                c.setBindAllIps(bindAllIps);
                try {
                    localCluster.refreshConfig(flockConfig);
                    restartNeeded = true;
                } catch (PgClusterProcessException e) {
                    // A refresh failure surfaces as a PgFlockConfigException and skips the restart
                    // message.
                    throw new PgFlockConfigException("Failed to refresh cluster config");
                }
            }
            if (restartNeeded) {
                localMonitor.getMessagingService().send(new RestartClusterMessage(), clusterId);
            }
        }
    }
}
