/*
 * Message that changes flock-wide settings: auto fencing and maximum connections, each applied
 * only when non-null. Toggling auto fencing only updates the config and logs the change. A new
 * connection limit needs restarts, so the local cluster refreshes and schedules its own restart,
 * and the leader is sent a RestartStandbysMessage.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class EditFlockConfigMessage extends AbstractPgMessage {

    private static final Logger logger = LoggerFactory.getLogger(EditFlockConfigMessage.class);
    private Boolean autoFence;
    private Integer maximumConnections;

    public Boolean getAutoFence() {
        return autoFence;
    }

    public void setAutoFence(Boolean autoFence) {
        this.autoFence = autoFence;
    }

    public Integer getMaximumConnections() {
        return maximumConnections;
    }

    public void setMaximumConnections(Integer maximumConnections) {
        this.maximumConnections = maximumConnections;
    }

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        boolean restartNeeded = false;

        if (autoFence != null) {
            flockConfig.setAutoFence(autoFence);
            logger.warn("Flock auto fencing is now: " + (autoFence ? "enabled" : "disabled"));
        }

        if (maximumConnections != null) {
            flockConfig.setMaxConnections(maximumConnections);
            restartNeeded = true;
        }

        if (restartNeeded) {
            restartEverything(localCluster, localMonitor, flockConfig);
        }
    }

    /**
     * The steps run in order: refresh, schedule the local restart, then notify the leader. If the
     * refresh throws, neither the restart nor the leader message happens, and the failure becomes
     * a PgFlockConfigException.
     */
    private void restartEverything(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        try {
            localCluster.refreshConfig(flockConfig);
            localMonitor.scheduleRestart();
            localMonitor.getMessagingService().sendToLeader(new RestartStandbysMessage());
        } catch (PgClusterProcessException e) {
            throw new PgFlockConfigException("Failed to refresh local config");
        }
    }

}
