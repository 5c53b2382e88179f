/*
 * Message whose processing only asks the local monitor to schedule a restart; EditClusterMessage
 * sends it to a cluster after changing its IP binding.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestartClusterMessage extends AbstractPgMessage {

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) {
        localMonitor.scheduleRestart();
    }
}
