/*
 * Message that has the receiving cluster reload its config from the flock configuration and, when
 * restart is true, schedule a restart; RestartStandbysMessage sends it with restart set.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RefreshConfigMessage extends AbstractPgMessage {

    /**
     * Defaults to false, so a plain instance refreshes without restarting.
     */
    private boolean restart;

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        try {
            localCluster.refreshConfig(flockConfig);
            if (restart) {
                localMonitor.scheduleRestart();
            }
        } catch (PgClusterProcessException e) {
            // A failed refresh skips the restart and is rethrown as a PgFlockConfigException.
            throw new PgFlockConfigException("Failed to refresh local config");
        }
    }
}
