/*
 * Records which encoders an operation touched, on top of the requester, client and address that
 * PrincipalChangeMetaData resolves. The encoder principals are reduced to their names once, at
 * construction, so the record holds only plain strings.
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
public class EncoderChangeMetaData extends PrincipalChangeMetaData {

    private final String[] encoders;

    public EncoderChangeMetaData( final String operation, final Collection<RBACPrincipal> encoders, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, principal, request );
        // Names follow the collection's iteration order, and the array comparison in equals is
        // order-sensitive, so the same encoders listed in a different order give unequal records.
        this.encoders = encoders
            .stream()
            .map( RBACPrincipal::getName )
            .toArray( String[]::new );
    }


    public String[] getEncoders() {
        return encoders;
    }

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        // The instanceof check lets EncoderGroupChangeMetaData instances through.
        if ( !( o instanceof EncoderChangeMetaData ) ) return false;
        final EncoderChangeMetaData that = (EncoderChangeMetaData) o;
        return new EqualsBuilder().appendSuper( super.equals( o ) ).append( encoders, that.encoders ).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder( 17, 37 )
            .appendSuper( super.hashCode() )
            .append( encoders )
            .toHashCode();
    }
}
