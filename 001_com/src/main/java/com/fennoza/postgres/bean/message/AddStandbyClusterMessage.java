/*
 * Message that registers a new standby cluster and its user ACLs in the flock configuration passed
 * to it.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgUserACL;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AddStandbyClusterMessage extends AbstractPgMessage {

    private PgClusterConfig cluster;
    private List<PgUserACL> acls;

    public PgClusterConfig getCluster() {
        return cluster;
    }

    public void setCluster(PgClusterConfig cluster) {
        this.cluster = cluster;
    }

    public List<PgUserACL> getAcls() {
        return acls;
    }

    public void setAcls(List<PgUserACL> acls) {
        this.acls = acls;
    }
    
    /**
     * Changes the passed flockConfig in place through its live sets: the cluster joins the
     * standbys and the ACLs join the user ACL set. A config or ACL equal to one already present is
     * not added a second time. acls must be non-null, because addAll is called on it directly.
     */
    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        flockConfig.getStandbys().add(cluster);
        flockConfig.getUserAcl().addAll(acls);
    }
}
