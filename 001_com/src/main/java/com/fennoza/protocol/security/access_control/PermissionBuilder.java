/*
 * Contract for computing, from one protocol command, the permission types needed to run it.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.xml.ProtocolUnit;

import java.util.Set;

public interface PermissionBuilder<C extends ProtocolUnit> {
    Set<Permission.PermissionType> build(C cmd) throws PermissionBuilderException;
}
