/*
 * Message that sets or clears the fenced flag of one cluster, identified by id, both in the flock
 * configuration and on that cluster itself.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EditClusterFenceStateMessage extends AbstractPgMessage {

    private String clusterId;
    private boolean fenced;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }

    /**
     * The flock's entry for the node is updated first, when one is found. If the id is the local
     * cluster's, its own config is updated as well, and unfencing calls rejoinFlock(true, true).
     * For any other id, this same message is sent on to the named cluster. clusterId must be
     * non-null.
     */
    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        findNode(flockConfig, clusterId).ifPresent(n -> n.setFenced(fenced));
        if (clusterId.equals(localCluster.getConfig().getId())) {
            localCluster.getConfig().setFenced(fenced);
            if (!fenced) {
                localMonitor.rejoinFlock(true, true);
            }
        } else {
            localMonitor.getMessagingService().send(this, clusterId);
        }
    }
}
