/*
 * Pairs a role's details with its set of permission types. Because of the NON_EMPTY setting, a
 * null role, or a null or empty permission set, is left out of the JSON output.
 */
package com.fennoza.server.webservices.rest.model.role;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Set;

@JsonInclude(Include.NON_EMPTY)
public class RoleAndPermissions {

    private RoleInfo role;
    private Set<PermissionType> permissions;

    public RoleInfo getRole() {
        return role;
    }

    public void setRole(RoleInfo role) {
        this.role = role;
    }

    public Set<PermissionType> getPermissions() {
        return permissions;
    }

    /**
     * Stores the given set itself, so later changes to it show here.
     */
    public void setPermissions(Set<PermissionType> types) {
        permissions = types;
    }

}
