package com.fennoza.server.webservices.rest.model;

import com.fennoza.server.cluster.Port;
import com.fennoza.server.cluster.SyncInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Information about a single cluster node
 */
public class ClusterNodeInfo {

    /**
     * Name of the node
     */
    private String name;

    /**
     * uuid for the instance
     */
    private String uuid;

    /**
     * Status of the node
     */
    private ClusterNodeStatus status;

    /**
     * Database name for peer
     */
    private String dbName = "";

    /**
     * Active sessions for peer
     */
    private List<SessionInfo> sessions;

    /**
     * Version number
     */
    private String version;

    /**
     * Whether cluster would consider this node as incompatible
     */
    private boolean incompatible;

    /**
     * Whether FIPS is supported on the node
     */
    private boolean fipsSupported;
    /**
     * Ports we are listening to
     */
    private Collection<Port> ports;

    /**
     * List of external addresses
     */
    private Set<String> externalAddresses;

    /**
     * Hidden from output while null; see getSyncInfo.
     */
    private SyncInfo syncInfo;

    /**
     * List of tags
     */
    private Set<String> tags;

    /**
     * The rolling response time median across all API backends
     */
    private double responseTimeMedian;

    /**
     * The rolling 95th percentile response time across all API backends
     */
    private double responseTime95thPercentile;

    /**
     * The rolling response time median across all message broker backends
     */
    private double messagingResponseTimeMedian;

    /**
     * The rolling 95th percentile response time across all message broker backends
     */
    private double messagingResponseTime95thPercentile;

    /**
     * A single string that is stored as given; it has no include annotation, unlike ports or
     * syncInfo.
     */
    private String nodeRoles;

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return status
     */
    public ClusterNodeStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(ClusterNodeStatus status) {
        this.status = status;
    }

    /**
     * @return dbName
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @param dbName the dbName to set
     */
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * @return sessions
     */
    public List<SessionInfo> getSessions() {
        return sessions;
    }

    /**
     * @param sessions the sessions to set
     */
    public void setSessions(List<SessionInfo> sessions) {
        this.sessions = sessions;
    }

    /**
     *
     * @param version for api backend
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     *
     * @return version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * @param incompatible true if this node would be incompatible in collection
     */
    public void setIncompatible(boolean incompatible) {
        this.incompatible = incompatible;
    }

    /**
     * Primitive field, so a node that never set it reports false.
     */
    public boolean isIncompatible() {
        return this.incompatible;
    }

    /**
     * False by default when it was never set.
     */
    public boolean isFipsSupported() {
        return fipsSupported;
    }

    public void setFipsSupported(boolean fipsSupported) {
        this.fipsSupported = fipsSupported;
    }

    /**
     * @return ports or null, will be culled from output if null or empty
     */
    @JsonInclude(Include.NON_EMPTY)
    public Collection<Port> getPorts() {
        return ports;
    }

    /**
     * @param ports The ports to include
     */
    public void setPorts(Collection<Port> ports) {
        this.ports = ports;
    }

    /**
     * @return List of external addresses or null, will be culled from output if null or empty
     */
    @JsonInclude(Include.NON_EMPTY)
    public Set<String> getExternalAddresses() {
        return externalAddresses;
    }

    /**
     * Stores the given set itself, not a copy; an empty or null set is hidden from output.
     */
    public void setExternalAddresses(Set<String> externalAddresses) {
        this.externalAddresses = externalAddresses;
    }

    /**
     * Culled from output if null
     */
    @JsonInclude(Include.NON_NULL)
    public SyncInfo getSyncInfo() {
        return syncInfo;
    }

    public void setSyncInfo(SyncInfo syncInfo) {
        this.syncInfo = syncInfo;
    }

    /**
     * Has no include annotation, so a null value is not culled the way ports and externalAddresses
     * are.
     */
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * Defaults to 0.0, so an unset value looks the same as a measured zero. The same holds for the
     * other three response times.
     */
    public double getResponseTimeMedian() {
        return responseTimeMedian;
    }

    public void setResponseTimeMedian(double responseTimeMedian) {
        this.responseTimeMedian = responseTimeMedian;
    }

    public double getResponseTime95thPercentile() {
        return responseTime95thPercentile;
    }

    public void setResponseTime95thPercentile(double responseTime95thPercentile) {
        this.responseTime95thPercentile = responseTime95thPercentile;
    }

    public double getMessagingResponseTimeMedian() {
        return messagingResponseTimeMedian;
    }

    public void setMessagingResponseTimeMedian(double messagingResponseTimeMedian) {
        this.messagingResponseTimeMedian = messagingResponseTimeMedian;
    }

    public double getMessagingResponseTime95thPercentile() {
        return messagingResponseTime95thPercentile;
    }

    public void setMessagingResponseTime95thPercentile(double messagingResponseTime95thPercentile) {
        this.messagingResponseTime95thPercentile = messagingResponseTime95thPercentile;
    }

    public String getNodeRoles() {
        return nodeRoles;
    }

    public void setNodeRoles(String nodeRoles) {
        this.nodeRoles = nodeRoles;
    }
}
