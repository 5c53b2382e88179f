/*
 * Always reports the RBAC principal as the user. The permissions found for each target are
 * recorded through setAllowed, and isUserInRole later scans them.
 */
package com.fennoza.server.webservices.rest.util;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import javax.ws.rs.core.SecurityContext;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Security context of a request made by a known RBAC principal. Transport details come from the
 * context it replaces. The permissions found for each target are kept, and isUserInRole answers
 * whether a permission of that name was found for any target.
 */
public class RBACSecurityContext implements SecurityContext
{
    private final RBACPrincipal principal;
    private final SecurityContext original;
    /**
     * A concurrent map, so targets can be recorded while other threads call isUserInRole. Like any
     * ConcurrentHashMap, it rejects a null target.
     */
    private final Map<RBACPrincipal, Set<Permission.PermissionType>> allowed = new ConcurrentHashMap<>();

    public RBACSecurityContext(RBACPrincipal principal, SecurityContext original)
    {
        this.principal = principal;
        this.original = original;
    }

    @Override
    public Principal getUserPrincipal()
    {
        return principal;
    }

    public void setAllowed(RBACPrincipal target, Set<Permission.PermissionType> permissions)
    {
        // A later call for the same target replaces its set. Null is stored as an empty set, so
        // the scan never meets null.
        allowed.put(target, permissions == null ? Collections.emptySet() : permissions);
    }


    @Override
    public boolean isUserInRole(String role)
    {
        // The role must equal a permission constant's name exactly, case included. With nothing
        // recorded, the answer is false.
        return allowed.values().stream()
                .anyMatch(perms -> perms.stream().anyMatch(p -> p.name().equals(role)));
    }

    @Override
    public boolean isSecure()
    {
        // Without a wrapped context, the request is reported as not secure and as having no
        // scheme.
        return original != null && original.isSecure();
    }

    @Override
    public String getAuthenticationScheme()
    {
        return original == null ? null : original.getAuthenticationScheme();
    }
}
