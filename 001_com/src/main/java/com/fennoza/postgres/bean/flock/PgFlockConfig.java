/*
 * Flock-wide configuration, marked as a JAXB root element so it can be marshalled whole. It holds
 * credentials, SSL flags, fencing and join options, the leader, the standby and synchronous
 * standby cluster configs, user ACLs, the accounts to lock during failover and a connection limit.
 * The message classes read and change it in place through the getters, which return the live sets
 * rather than copies, so adding to getStandbys() changes this config directly.
 */
package com.fennoza.postgres.bean.flock;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.cluster.PgUserACL;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PgFlockConfig {

    private String name;
    private String version;
    
    private PgCredentials superUser;
    private PgCredentials replicationUser;
    private boolean sslEnabled;
    private boolean sslVerifyCert;
    /**
     * Auto fencing starts off and backup before join starts on; these defaults hold only until a
     * setter assigns another value.
     */
    private boolean autoFence = false;
    private boolean backupBeforeJoin = true;

    private PgClusterConfig leader;
    /**
     * Linked hash sets keep insertion order and drop an element equal to one already present, so
     * re-adding the same cluster config leaves the set as it was.
     */
    private Set<PgClusterConfig> standbys = new LinkedHashSet<>();
    private Set<PgClusterConfig> synchronousStandbys = new LinkedHashSet<>();

    private Set<PgUserACL> userAcl = new LinkedHashSet<>();
    /**
     * A tree set keeps account names unique and sorted in natural string order, and it rejects a
     * null name.
     */
    private Set<String> accountsToLockDuringFailover = new TreeSet<>();
    /**
     * The limit is 300 until it is set; EditFlockConfigMessage changes it and then schedules
     * restarts.
     */
    private int maxConnections = 300;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<PgUserACL> getUserAcl() {
        return userAcl;
    }

    public void setUserAcl(Set<PgUserACL> userAcl) {
        this.userAcl = userAcl;
    }

    public PgCredentials getSuperUser() {
        return superUser;
    }

    public void setSuperUser(PgCredentials superUser) {
        this.superUser = superUser;
    }

    public PgCredentials getReplicationUser() {
        return replicationUser;
    }

    public void setReplicationUser(PgCredentials replicationUser) {
        this.replicationUser = replicationUser;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSslVerifyCert() {
        return sslVerifyCert;
    }

    public void setSslVerifyCert(boolean sslVerifyCert) {
        this.sslVerifyCert = sslVerifyCert;
    }

    public boolean isAutoFence() {
        return autoFence;
    }

    public void setAutoFence(boolean autoFence) {
        this.autoFence = autoFence;
    }

    public boolean isBackupBeforeJoin() {
        return backupBeforeJoin;
    }

    public void setBackupBeforeJoin(boolean backupBeforeJoin) {
        this.backupBeforeJoin = backupBeforeJoin;
    }

    public PgClusterConfig getLeader() {
        return leader;
    }

    public void setLeader(PgClusterConfig leader) {
        this.leader = leader;
    }

    public Set<PgClusterConfig> getStandbys() {
        return standbys;
    }

    /**
     * Replaces the set object itself, so the ordering and duplicate rules above then depend on the
     * set type the caller passes.
     */
    public void setStandbys(Set<PgClusterConfig> standbys) {
        this.standbys = standbys;
    }

    public Set<PgClusterConfig> getSynchronousStandbys() {
        return synchronousStandbys;
    }

    public void setSynchronousStandbys(Set<PgClusterConfig> synchronousStandbys) {
        this.synchronousStandbys = synchronousStandbys;
    }

    public Set<String> getAccountsToLockDuringFailover() {
        return accountsToLockDuringFailover;
    }

    public void setAccountsToLockDuringFailover(Set<String> accountsToLockDuringFailover) {
        this.accountsToLockDuringFailover = accountsToLockDuringFailover;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    /**
     * Equality compares the two SSL flags, the name, both credentials, the leader, both standby
     * sets and the user ACLs, and set comparison ignores order. Version, autoFence,
     * backupBeforeJoin, maxConnections and the accounts to lock take no part, so two configs that
     * differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PgFlockConfig that = (PgFlockConfig) o;
        return sslEnabled == that.sslEnabled &&
               sslVerifyCert == that.sslVerifyCert &&
               Objects.equals(name, that.name) &&
               Objects.equals(superUser, that.superUser) &&
               Objects.equals(replicationUser, that.replicationUser) &&
               Objects.equals(leader, that.leader) &&
               Objects.equals(standbys, that.standbys) &&
               Objects.equals(synchronousStandbys, that.synchronousStandbys) &&
               Objects.equals(userAcl, that.userAcl);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal configs give equal hashes.
        // The mutable sets are among those fields, so changing a set changes the hash.
        return Objects.hash(name, superUser, replicationUser, sslEnabled, sslVerifyCert, leader, standbys, synchronousStandbys, userAcl);
    }

}
