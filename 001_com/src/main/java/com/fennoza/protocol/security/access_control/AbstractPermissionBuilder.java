package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.ProtocolUnit;

import java.util.HashSet;
import java.util.Set;

/**
 * A sub-class of PermissionBuilder that allows implementers to focus on the task
 * of returning the required permissions.
 * @param <T>
 */
public abstract class AbstractPermissionBuilder<T extends ProtocolUnit> implements PermissionBuilder<T>{

	/**
	 * Final, so subclasses supply permissions only through addPermissions.
	 */
	@Override
	final public Set<PermissionType> build(T cmd) {
		// A new set on every call. It stays empty if addPermissions adds nothing.
		final HashSet<PermissionType> permSet = new HashSet<PermissionType>();
		addPermissions(cmd, permSet);
		return permSet;
	}

	/**
	 * Adds permissions to the given set that can be used in evaluating requests
	 * using this Protocol Unit.
	 * @param cmd The Protocol Unit.
	 * @param permSet The set to add Permissions to. Never null.
	 */
	protected abstract void addPermissions(T cmd, Set<PermissionType> permSet);
	
}
