/*
 * Message that spreads a restart to the standbys: for each standby in the flock configuration it
 * sends a request to refresh and restart.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestartStandbysMessage extends AbstractPgMessage {

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        // Sends a fresh RefreshConfigMessage to each standby, addressed by id; an empty standby
        // set sends nothing.
        for (PgClusterConfig standby : flockConfig.getStandbys()) {
            RefreshConfigMessage message = new RefreshConfigMessage();
            message.setRestart(true);
            localMonitor.getMessagingService().send(message, standby.getId());
        }
    }
}
