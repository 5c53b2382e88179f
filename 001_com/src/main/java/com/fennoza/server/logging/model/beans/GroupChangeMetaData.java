/*
 * Builds on PrincipalChangeMetaData, passing it the operation, acting principal and request, then
 * stores the affected group names as an array.
 */
package com.fennoza.server.logging.model.beans;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds the names of the affected groups to the inherited change fields.
 */
@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class GroupChangeMetaData extends PrincipalChangeMetaData {
    private final String[] groups;

    public GroupChangeMetaData( final String operation, final Collection<RBACPrincipal> groups, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, principal, request );
        // Names are copied in the collection's iteration order. A null collection throws
        // NullPointerException, and an empty one yields an empty array, which NON_EMPTY omits from
        // the JSON.
        this.groups = groups.stream().map( RBACPrincipal::getName ).toArray( String[]::new );
    }

    public String[] getGroups() {
        return groups;
    }
}
