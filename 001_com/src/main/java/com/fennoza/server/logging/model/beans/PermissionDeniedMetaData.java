/*
 * Record of a refused permission check: the requester name, the target names, the required
 * permission tags and the original request object. One constructor derives these strings from
 * principals and permission types, while the other takes them ready-made; both leave the object in
 * the same shape. Arrays are compared and hashed element by element.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.stream.Stream;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PermissionDeniedMetaData {

    private final String requester;
    private final String[] targets;
    private final String[] permissions;
    /**
     * Held as a plain Object, so equality and hashing depend on whatever type the caller passes
     * in.
     */
    private final Object request;

    /**
     * The requester and both arrays must be non-null, because getName and Stream.of dereference
     * them. Each element becomes its name or tag, in order.
     */
    public PermissionDeniedMetaData( final RBACPrincipal requester, final RBACPrincipal[] targets, final Permission.PermissionType[] permissions, final Object request ) {
        this.requester = requester.getName();
        this.targets = Stream.of( targets ).map( RBACPrincipal::getName ).toArray( String[]::new );
        this.permissions = Stream.of( permissions ).map( Permission.PermissionType::getTag ).toArray( String[]::new );
        this.request = request;
    }

    /**
     * Stores the given arrays as they are, with no copying or null checks.
     */
    public PermissionDeniedMetaData( final String requester, final String[] targets, final String[] permissions, final Object request ) {
        this.requester = requester;
        this.targets = targets;
        this.permissions = permissions;
        this.request = request;
    }

    public String getRequester() {
        return requester;
    }

    public String[] getTargets() {
        return targets;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public Object getRequest() {
        return request;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;
        final PermissionDeniedMetaData that = (PermissionDeniedMetaData) o;
        return new EqualsBuilder()
            .append( requester, that.requester )
            .append( targets, that.targets )
            .append( permissions, that.permissions )
            .append( request, that.request )
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .append( requester )
            .append( targets )
            .append( permissions )
            .append( request )
            .toHashCode();
    }

}
