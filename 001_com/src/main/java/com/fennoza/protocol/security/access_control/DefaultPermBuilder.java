/*
 * Supplies the fixed permission list a command class declares in its PermissionRequired
 * annotation, found through PermissionLookup for this builder.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.xml.ProtocolUnit;

import java.util.Collections;
import java.util.Set;

public class DefaultPermBuilder extends AbstractPermissionBuilder<ProtocolUnit> implements PermissionBuilder<ProtocolUnit> {

    @Override
    protected void addPermissions(ProtocolUnit cmd, Set<Permission.PermissionType> permissions) {
        // The lookup matches on this builder's class, so only annotations naming
        // DefaultPermBuilder, the annotation's default, contribute.
        Collections.addAll(permissions, PermissionLookup.getPermissions(cmd.getClass(), this));
    }

}
