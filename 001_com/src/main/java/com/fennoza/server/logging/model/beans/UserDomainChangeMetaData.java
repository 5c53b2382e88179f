/*
 * Adds a domain name and role names to the user change fields. The shorter constructor delegates
 * with an empty role set, so both paths run the same code and the roles array is never null.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Users created, deleted or moved in a domain, or granted roles there: the user change fields plus
 * the domain name and any role names.
 */
@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class UserDomainChangeMetaData extends UserChangeMetaData {
    private final String domain;
    private final String[] roles;

    public UserDomainChangeMetaData( final String operation, final Collection<RBACPrincipal> users, final RBACPrincipal domain, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        // Collections.emptySet() produces an empty roles array, which NON_EMPTY omits from the
        // JSON, so records without roles carry no roles key.
        this( operation, users, domain, Collections.emptySet(), principal, request );
    }

    public UserDomainChangeMetaData( final String operation, final Collection<RBACPrincipal> users, final RBACPrincipal domain, final Collection<Role> roles, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, users, principal, request );
        // A null domain becomes UNKNOWN, a non-empty string, so NON_EMPTY never drops the domain
        // key.
        this.domain = domain != null ? domain.getName() : "UNKNOWN";
        // Only role names are kept. A null roles collection throws NullPointerException after the
        // superclass constructor has already run.
        this.roles = roles.stream().map( Role::getName ).toArray( String[]::new );
    }

    public String getDomain() {
        return domain;
    }

    public String[] getRoles() {
        return roles;
    }
}
