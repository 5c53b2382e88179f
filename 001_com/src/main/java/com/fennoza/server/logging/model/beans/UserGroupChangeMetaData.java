/*
 * Builds the audit record for a group membership or role change on top of UserChangeMetaData,
 * which takes the operation, users, acting principal and request. This class only turns the group
 * and roles into plain names, once, at construction. With NON_EMPTY, an empty roles array is left
 * out of the JSON.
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
 * Users added to or removed from a group, or granted roles through it: the user change fields
 * plus the group name and any role names.
 */
@JsonInclude( JsonInclude.Include.NON_EMPTY )
public class UserGroupChangeMetaData extends UserChangeMetaData {
    private final String group;
    private final String[] roles;

    public UserGroupChangeMetaData( final String operation, final Collection<RBACPrincipal> users, final RBACPrincipal group, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        this( operation, users, group, Collections.emptySet(), principal, request );
    }

    public UserGroupChangeMetaData( final String operation, final Collection<RBACPrincipal> users, final RBACPrincipal group, final Collection<Role> roles, final RBACPrincipal principal, final Optional<HttpServletRequest> request ) {
        super( operation, users, principal, request );
        // A null group is recorded as the literal "UNKNOWN" rather than failing.
        this.group = group != null ? group.getName() : "UNKNOWN";
        // roles must not be null, since stream is called on it without a check; an empty
        // collection gives a zero-length array.
        this.roles = roles.stream().map( Role::getName ).toArray( String[]::new );
    }

    public String getGroup() {
        return group;
    }

    public String[] getRoles() {
        return roles;
    }
}
