/*
 * Extends the domain change record with the names of the exports involved in a backup operation.
 * Each constructor passes the operation, domain data, principal and optional request to
 * DomainChangeMetaData. That class resolves the domain names, and PrincipalChangeMetaData fills in
 * requester, client and address with their defaults; the exports are stored after that. Under
 * NON_EMPTY, an empty export collection or an empty domains array is left out of the JSON.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class DomainBackupChangeMetaData extends DomainChangeMetaData {

    private final Collection<String> exports;

    public DomainBackupChangeMetaData( final String operation, final Collection<String> exports, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        // Collections.emptySet() binds to the Collection<RBACPrincipal> overload, so this record
        // carries a zero-length domains array, which NON_EMPTY omits from the output.
        this( operation, exports, Collections.emptySet(), principal, request );
    }

    public DomainBackupChangeMetaData( final String operation, final Collection<String> exports, final String domain, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, domain, principal, request );
        this.exports = exports;
    }

    public DomainBackupChangeMetaData( final String operation, final Collection<String> exports, final Collection<RBACPrincipal> domains, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, domains, principal, request );
        this.exports = exports;
    }

    public Collection<String> getExports() {
        return exports;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof DomainBackupChangeMetaData ) ) return false;
        final DomainBackupChangeMetaData that = (DomainBackupChangeMetaData) o;
        // Parent fields and domains are checked first through super.equals, then exports through
        // the collection's own equals.
        return new EqualsBuilder().appendSuper( super.equals( o ) ).append( exports, that.exports ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .appendSuper( super.hashCode() )
            .append( exports )
            .toHashCode();
    }

}
