/*
 * Extends EncoderChangeMetaData, passing the operation, encoders, acting principal and request to
 * its constructor unchanged, and adds one immutable domain name.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Encoders created, deleted or moved in a domain: the encoder change fields plus the domain name.
 */
public class EncoderDomainChangeMetaData extends EncoderChangeMetaData {
    private final String domain;

    public EncoderDomainChangeMetaData( final String operation, final Collection<RBACPrincipal> encoders, final RBACPrincipal domain, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, encoders, principal, request );
        // The domain is reduced to its name, with UNKNOWN when no domain is given, so the field is
        // never null.
        this.domain = domain != null ? domain.getName() : "UNKNOWN";
    }

    public String getDomain() {
        return domain;
    }
}
