/*
 * Extends PrincipalChangeMetaData with the names of the affected users, and is itself the base of
 * UserDomainChangeMetaData.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the names of the affected users to the inherited change fields.
 */
@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class UserChangeMetaData extends PrincipalChangeMetaData {
    private final String[] users;

    public UserChangeMetaData( final String operation, final Collection<RBACPrincipal> users, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, principal, request );
        // Copies names in iteration order at construction. A null collection throws
        // NullPointerException, and an empty one gives an empty array, which NON_EMPTY leaves out
        // of the JSON, so operations with no users omit the key.
        this.users = users.stream().map( RBACPrincipal::getName ).toArray( String[]::new );
    }

    public String[] getUsers() {
        return users;
    }
}
