/*
 * Models one network endpoint of a server as an address plus a Port that bundles number, purpose
 * and protocol, along with an external-address flag and tags. Query methods read the Port's
 * purpose to classify the endpoint as secure, control, mux or web UI. Jackson annotations shape
 * its JSON form by hiding the Port object and the control and mux flags while exposing is_secure.
 * Equality and hashing cover address, port and the external flag but ignore tags.
 */
package com.fennoza.server.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a TVI/Streaming Endpoint (Control, Mux etc) including its port and address
 * information in the format <address>:<port>
 */
public class TviEndpoint implements Serializable {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private String address;
    private Port port;
    private Boolean externalAddress;
    /**
     * Defaults to the shared immutable empty set, so an instance built with no arguments reports
     * no tags, and adding tags means replacing the set through setTags.
     */
    private Set<String> tags = Collections.EMPTY_SET;

    public TviEndpoint() {
    }

    public TviEndpoint(String address, int port, PortPurpose type,  Protocol protocol , Boolean isExternal, Set<String> tags) {
        this.address = address;
        this.port = new Port(port, type, protocol);
        this.externalAddress = isExternal;
        this.tags = tags;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }

    @JsonIgnore
    public  Port getPortObject() {return this.port;}

    /**
     * Returns null rather than a number when no Port has been set, as after the no-argument
     * constructor.
     */
    public Integer getPort() {
        if (this.port != null) return this.port.getPort();
        return null;
    }

    @JsonProperty("is_secure")
    public boolean isSecure() {
        // Both SECURE_CONTROL and SECURE_WEBAPI count as secure, and a missing Port counts as not
        // secure.
        if (this.port != null && ( this.port.getType() == PortPurpose.SECURE_CONTROL || this.port.getType() == PortPurpose.SECURE_WEBAPI))
            return true;
        return false;
    }
    
    /**
     * Requires a Port, as set by the full constructor; unlike getPort and isSecure, this method
     * does not check for null.
     */
    public String getType() {
        return this.port.getType().toString();
    }

    public String getProtocol() {
        return this.port.getProtocol().toString();
    }

    @JsonIgnore
    public boolean isControl() {
        if (this.port.getType() == PortPurpose.CONTROL) return true;
        return false;
    }

    @JsonIgnore
    public boolean isMux() {
        if (this.port.getType() == PortPurpose.MUX) return true;
        return false;
    }

    public Boolean isExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(Boolean externalAddress) {
        this.externalAddress = externalAddress;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    @Override
    public int hashCode() {

        return new HashCodeBuilder()
                .append(this.address)
                .append(this.port)
                .append(this.externalAddress)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TviEndpoint)) {
            return false;
        }

        TviEndpoint other = (TviEndpoint) obj;
        EqualsBuilder eqb = new EqualsBuilder()
                .append(this.address, other.address)
                .append(this.port, other.port)
                .append(this.externalAddress, other.externalAddress);

        return eqb.isEquals();
    }
    
    public boolean isWebUI() {
       if (this.port.getType() == PortPurpose.SECURE_WEBAPI) return true;
       return false;        
    }

    public boolean isType(PortPurpose type) {
	    if (this.port.getType() == type) return true;
		return false;
    }
}
