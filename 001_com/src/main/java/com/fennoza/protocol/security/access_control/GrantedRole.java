/*
 * Value object for one role grant: the role's id and name plus an optional target id, name and
 * PrincipalType. It can be built from Integer type codes or from a PrincipalType directly.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;

import java.util.Objects;
import java.util.UUID;

/**
 * A role held by a principal. A system or domain grant has no target; a grant on a principal or
 * through a group names the target it applies to.
 */
public class GrantedRole {

	private UUID roleId;
	private String roleName;
	private UUID targetId;
	private String targetName;
	private PrincipalType targetType;

	public GrantedRole() {
	}

	/**
	 * A grant without a target; type tells what kind of grant it is (system or domain).
	 */
	public GrantedRole(UUID roleId, String roleName, Integer type) {
		// The Integer goes on as the target type and is converted by PrincipalType.fromId, while
		// the target id and name stay null.
		this(roleId, roleName, null, null, type);
	}

	public GrantedRole(UUID roleId, String roleName, UUID targetId, String targetName, Integer targetType) {
		// A null code stays null and is never passed to PrincipalType.fromId.
		this(roleId, roleName, targetId, targetName, targetType != null ? PrincipalType.fromId(targetType) : null);
	}

	public GrantedRole(UUID roleId, String roleName, UUID targetId, String targetName, PrincipalType targetType) {
		this.roleId = roleId;
		this.roleName = roleName;
		this.targetId = targetId;
		this.targetName = targetName;
		this.targetType = targetType;
	}

	public UUID getRoleId() {
		return roleId;
	}

	public void setRoleId(UUID roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public UUID getTargetId() {
		return targetId;
	}

	public void setTargetId(UUID targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public PrincipalType getTargetType() {
		return targetType;
	}

	public void setTargetType(PrincipalType targetType) {
		this.targetType = targetType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GrantedRole))
			return false;
		GrantedRole other = (GrantedRole) o;
		// Identity is role id, target id and target type. Names are ignored, so two grants that
		// differ only in roleName or targetName are equal and collapse in a Set. A null on both
		// sides counts as a match.
		return Objects.equals(roleId, other.roleId) && Objects.equals(targetId, other.targetId)
				&& targetType == other.targetType;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal grants hash alike.
		return Objects.hash(roleId, targetId, targetType);
	}
}
