/*
 * Adds the names of the affected domains to the principal change record. The parent constructor
 * resolves operation, requester, client and address first. Then either a single domain name or a
 * collection of domain principals is reduced to a String array.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class DomainChangeMetaData extends PrincipalChangeMetaData {

    private final String[] domains;

    public DomainChangeMetaData( final String operation, String domain, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, principal, request );
        // A null domain still gives the one-element array [null], which is not empty, so NON_EMPTY
        // still writes it.
        this.domains = new String[] { domain };
    }

    public DomainChangeMetaData( final String operation, final Collection<RBACPrincipal> domains, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, principal, request );
        this.domains = domains
            .stream()
            .map( RBACPrincipal::getName )
            .toArray( String[]::new );
    }

    public String[] getDomains() {
        return domains;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof DomainChangeMetaData ) ) return false;
        final DomainChangeMetaData that = (DomainChangeMetaData) o;
        // EqualsBuilder compares arrays element by element, and HashCodeBuilder hashes them the
        // same way. Two records therefore match when they hold equal names in the same order.
        return new EqualsBuilder().appendSuper( super.equals( o ) ).append( domains, that.domains ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .appendSuper( super.hashCode() )
            .append( domains )
            .toHashCode();
    }

}
