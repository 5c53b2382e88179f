/*
 * Describes one cluster member: its identity, host identifiers and addresses, licensing and
 * version flags, crypto support, node roles, tags and the endpoints it exposes. Identity rests
 * only on the final uuid, so sets and maps of ServerInfo merge entries for the same member even
 * when their mutable fields differ. Most fields are mutable through setters. The endpoint list and
 * tag set are returned by reference, so a caller that changes them changes this object.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class ServerInfo implements Serializable {

    /**
     * Endpoints are read and written under the name control ports; toString uses the first entry
     * as the member's printable address.
     */
    private List<TviEndpoint> tviEndpoints = new ArrayList<>();
    /**
     * Tags drive tag-based balancing, where an empty set marks the member as untagged.
     */
    private Set<String> tags = new HashSet<>();
    
    private String derbyHost;
    private String hostId;
    private String friendlyName;
    private String nodeRoles;
    private String internalIp;

    /**
     * uuid is final and is the only input to hashCode and equals, so instances describing the same
     * member hash alike and are equal even when their other fields differ.
     */
    public final UUID uuid; // unique id of cluster member
    private Boolean isLicensed; // is this server licensed
    private AnonymousHardwareInfo hardwareInfo; // additional details about the server hardware
    private String version; // The software version of the node
    private Boolean incompatibleVersion; // whether this node is incompatible with the master in terms of software version
    private Boolean fipsSupported; // whether this node is FIPS compliant
    private Boolean aes256Supported; // whether this node supports AES 256-bit encryption algorithms

    /**
     * Tags, endpoints, internalIp and hardwareInfo keep their defaults here; the boxed flags may
     * arrive as null.
     */
    public ServerInfo(UUID uuid, String derbyHost, String hostId, String friendlyName, Boolean isLicensed, String version, Boolean isIncompatibleVersion, Boolean isFipsSupported, Boolean isAes256Supported, String nodeRoles) {
        this.derbyHost = derbyHost;
        this.hostId = hostId;
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.isLicensed = isLicensed;
        this.version = version;
        this.incompatibleVersion = isIncompatibleVersion;
        this.fipsSupported = isFipsSupported;
        this.aes256Supported = isAes256Supported;
        this.nodeRoles = nodeRoles;
    }

    public List<TviEndpoint> getControlPorts() {
        return tviEndpoints;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void addtag(String tag) {
        tags.add(tag);
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * Falls back to derbyHost when no internal IP has been set, so the result is null only when
     * both are null.
     */
    public String getInternalIp() {
        return internalIp != null ? internalIp : derbyHost;
    }

    public String getHostId() {
      return hostId;
    }

    public void setHostId(String hostId) {
      this.hostId = hostId;
    }

    public String getFriendlyName() {
      return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
      this.friendlyName = friendlyName;
    }

    public void addControlPort(TviEndpoint tviEndpoint) {
      tviEndpoints.add(tviEndpoint);
    }

    public void setControlPorts(List<TviEndpoint> tviEndpoints) {
      this.tviEndpoints = tviEndpoints;
    }

	/**
	 * A null flag reads as not licensed; only an explicit TRUE yields true.
	 */
	public boolean isLicensed() {
		if (isLicensed != null && isLicensed == true)
			return true;
		else
			return false;
	}

	public void setLicensed(boolean isLicensed) {
		this.isLicensed = isLicensed;
	}

    public AnonymousHardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(AnonymousHardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
    	// Prints address:port of the first endpoint; for example, address host-a with port 9000
    	// gives host-a:9000, and an empty list gives Unknown.
    	if (this.tviEndpoints.size() > 0) {
    		TviEndpoint tviEndpoint = this.tviEndpoints.get(0);
    		return String.format("%s:%d", tviEndpoint.getAddress(), tviEndpoint.getPortObject().getPort());
    	} else {
    		return "Unknown";
    	}
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerInfo)) {
            return false;
        }
        // The check is instanceof rather than an exact class match, so a subclass instance with
        // the same uuid also counts as equal.
        return Objects.equals(uuid, ((ServerInfo) obj).uuid);
    }

	/**
	 * As with isLicensed, null means compatible; only TRUE reports an incompatible version.
	 */
	public boolean isIncompatibleVersion() {
		if (incompatibleVersion != null && incompatibleVersion == true)
			return true;
		else
			return false;
	}

	public void setIncompatibleVersion(boolean incompatibleVersion) {
		this.incompatibleVersion = incompatibleVersion;
	}

    /**
     * Unlike the licence and version flags, this returns the raw Boolean, so callers must handle
     * null.
     */
    public Boolean isFipsSupported() {
        return fipsSupported;
    }

    public void setFipsSupported(Boolean fipsSupported) {
        this.fipsSupported = fipsSupported;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * This also returns the raw Boolean, which may be null.
     */
    public Boolean getAes256Supported() {
        return aes256Supported;
    }

    public void setAes256Supported(Boolean aes256Supported) {
        this.aes256Supported = aes256Supported;
    }

	public String getNodeRoles() 
	{
		return this.nodeRoles;		
	}
	
	public void setNodeRoles(String nodeRoles) 
	{
		this.nodeRoles = nodeRoles;		
	}
}
