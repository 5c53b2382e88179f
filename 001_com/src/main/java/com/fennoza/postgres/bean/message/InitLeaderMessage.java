/*
 * Message that makes the cluster processing it the flock's initial leader, by storing its config
 * as the flockConfig leader and logging its id.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class InitLeaderMessage extends AbstractPgMessage {

    private static final Logger logger = LoggerFactory.getLogger(InitLeaderMessage.class);

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        logger.info("Setting initial flock Leader to {}", localCluster.getConfig().getId());
        // Stores whatever object getConfig returns and replaces any leader already set.
        flockConfig.setLeader(localCluster.getConfig());
    }
}
