/*
 * Message that drops a standby cluster from the flock configuration by id, optionally together
 * with a list of user ACL entries.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgUserACL;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveStandbyClusterMessage extends AbstractPgMessage {

    private String clusterId;
    private List<PgUserACL> acls;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public List<PgUserACL> getAcls() {
        return acls;
    }

    public void setAcls(List<PgUserACL> acls) {
        this.acls = acls;
    }

    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        // Removes every standby whose id equals clusterId, so all entries with that id go, and a
        // null clusterId matches none. Each standby's id must be non-null, since equals is called
        // on it.
        flockConfig.getStandbys().removeIf(c -> c.getId().equals(clusterId));
        if (acls != null) {
            flockConfig.getUserAcl().removeAll(acls);
        }
    }
}
