/*
 * Message that merges a collection of user ACL entries into the flock configuration's ACL set.
 */
package com.fennoza.postgres.bean.message;

import com.fennoza.postgres.bean.cluster.PgUserACL;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgCluster;
import com.fennoza.postgres.service.PgClusterMonitor;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AddToAclClusterMessage extends AbstractPgMessage {

    private Collection<PgUserACL> acls;

    public Collection<PgUserACL> getAcls() {
        return acls;
    }

    public void setAcls(Collection<PgUserACL> acls) {
        this.acls = acls;
    }

    /**
     * Adds through the live set returned by getUserAcl, so the change is visible to every holder
     * of flockConfig and entries equal to existing ones are dropped; acls must be non-null.
     */
    @Override
    public void process(PgCluster localCluster, PgClusterMonitor localMonitor, PgFlockConfig flockConfig) throws PgFlockConfigException {
        flockConfig.getUserAcl().addAll(acls);
    }
}
