/*
 * Holds one Role set by a setter and read back by the getter; it is null until set.
 */
package com.fennoza.server.webservices.rest.request;

import com.fennoza.protocol.security.access_control.Role;

/**
 * The role named by the request's roleName path parameter, filled in by TargetedRoleFilter.
 */
public class TargetedRole
{
    private Role role;

    public Role getRole()
    {
        return role;
    }

    public void setRole(Role role)
    {
        this.role = role;
    }
}
