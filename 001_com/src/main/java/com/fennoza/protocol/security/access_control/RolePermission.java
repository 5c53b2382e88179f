package com.fennoza.protocol.security.access_control;

import java.util.UUID;

/**
 * Pairs a permission tag with a role that requires it.
 */
public class RolePermission {
    /**
     * A string representing a permission required for a role to be assigned
     */
    public final String permission;

    /**
     * The role that requires that permission
     */
    public final UUID role;

    public RolePermission(String permission, UUID role) {
        this.permission = permission;
        this.role = role;
    }
}
