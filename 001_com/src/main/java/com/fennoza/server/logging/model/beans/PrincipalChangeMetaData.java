/*
 * Base record for changes made by an RBAC principal; the domain and encoder change records extend
 * it with their own target fields. The constructor turns the optional HTTP request into a client
 * string (from User-Agent) and a remote address, and the principal into a requester name. Each of
 * these becomes "UNKNOWN" when absent or blank. Fields are protected final so subclasses can read
 * them.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PrincipalChangeMetaData {

    protected final String operation;
    protected final String requester;
    protected final String client;
    protected final String remoteAddress;

    public PrincipalChangeMetaData( final String operation, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        this.operation = operation;
        // An empty Optional, a missing header and a blank header all give "UNKNOWN"; for example,
        // a header of "   " is filtered out.
        this.client = request
            .map( req -> req.getHeader( "User-Agent" ) )
            .filter( StringUtils::isNotBlank )
            .orElse( "UNKNOWN" );
        this.remoteAddress = request
            .map( ServletRequest::getRemoteAddr )
            .filter( StringUtils::isNotBlank )
            .orElse( "UNKNOWN" );
        this.requester = principal != null ? principal.getName() : "UNKNOWN";
    }

    public String getClient() {
        return client;
    }

    public String getOperation() {
        return operation;
    }

    public String getRequester() {
        return requester;
    }

    @JsonProperty( "remote_address" )
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        // Using instanceof rather than getClass lets subclass equals methods call this through
        // appendSuper and still pass the type check.
        if ( !( o instanceof PrincipalChangeMetaData ) ) return false;
        final PrincipalChangeMetaData that = (PrincipalChangeMetaData) o;
        return new EqualsBuilder()
            .append( operation, that.operation )
            .append( requester, that.requester )
            .append( client, that.client )
            .append( remoteAddress, that.remoteAddress )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( operation )
            .append( requester )
            .append( client )
            .append( remoteAddress )
            .toHashCode();
    }

}
