package com.fennoza.server.webservices.rest.model;

import com.fennoza.postgres.bean.flock.PgFlockInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains information about current Flock/Cluster related stats
 */
public class ClusterStatusInfo {

    /**
     * List of the nodes in cluster and their status if they are present
     */
    private List<ClusterNodeInfo> nodes = Collections.emptyList();

    /**
     * Flag indicating if the machine node is supported.
     */
    private Boolean supported;

    /**
     * Flag indicating if the clustering is enabled
     */
    private Boolean enabled;

    /**
     * Hidden from output while null.
     */
    private PgFlockInfo databaseFlock;

    /**
     * Unsupported Reasons, if Flock is not supported
     */
    private Map<String, Boolean> unsupportedReasons = new HashMap<>();

    /**
     * Overall cluster health
     */
    private ClusterStatus status;

    /**
     * Stored as given, with no include annotation.
     */
    private String localNodeRoles;

    /**
     * Replaces the default empty list, which cannot be modified.
     */
    public void setNodes(List<ClusterNodeInfo> nodes) {
        this.nodes = nodes;
    }

    /**
     * Until setNodes is called, this is an immutable empty list, so adding to it throws
     * UnsupportedOperationException.
     */
    public List<ClusterNodeInfo> getNodes() {
        return nodes;
    }

    /**
     * @param value is the instance supported
     */
    public void setSupported(boolean value) {
        // Takes a primitive, so once set this is never null; NON_NULL only hides it when it was
        // never set.
        supported = value;
    }

    /**
     * @return true if supported
     */
    @JsonInclude(Include.NON_NULL)
    public Boolean isSupported() {
        return supported;
    }

    /**
     * @param value is cluster enabled?
     */
    public void setEnabled(boolean value) {
        // Takes a primitive, so once set this is never null; NON_NULL only hides it when it was
        // never set.
        enabled = value;
    }

    @JsonInclude(Include.NON_NULL)
    public Boolean isEnabled() {
        return enabled;
    }

    public void setDatabaseFlock(PgFlockInfo databaseFlock) {
        this.databaseFlock = databaseFlock;
    }

    @JsonInclude(Include.NON_NULL)
    public PgFlockInfo getDatabaseFlock() {
        return databaseFlock;
    }

    /**
     * @param reason to add
     */
    public void addUnsupportedReason(String reason) {
        // The map acts as a set: a repeated reason is stored once, and the value is always TRUE.
        unsupportedReasons.put(reason, Boolean.TRUE);
    }

    /**
     * @return Reasons, will be culled from output if empty
     */
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, Boolean> getUnsupportedReasons() {
        // Returns the live map, so changes made through it show up here.
        return unsupportedReasons;
    }

    public void setStatus(ClusterStatus status) {
        this.status = status;
    }

    /**
     * Null until set; there is no include annotation on this getter.
     */
    public ClusterStatus getStatus() {
        return status;
    }

    public String getLocalNodeRoles() {
        return localNodeRoles;
    }

    public void setLocalNodeRoles(String localNodeRoles) {
        this.localNodeRoles = localNodeRoles;
    }
}
