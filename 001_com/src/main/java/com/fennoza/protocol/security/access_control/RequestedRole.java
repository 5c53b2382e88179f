/*
 * Request pair of a role name and a target principal id, compared by value.
 */
package com.fennoza.protocol.security.access_control;

import java.util.Objects;
import java.util.UUID;

/**
 * A role asked for in a REST request: the role's name and the principal it is to apply to.
 */
public class RequestedRole {

	private String roleName;
	private UUID targetId;

	public RequestedRole() {
	}

	public RequestedRole(String roleName, UUID targetId) {
		this.roleName = roleName;
		this.targetId = targetId;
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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RequestedRole))
			return false;
		RequestedRole other = (RequestedRole) o;
		// Roles are matched by name here, not by id. Two requests with the same name and target
		// are equal, and a null field matches a null field.
		return Objects.equals(roleName, other.roleName) && Objects.equals(targetId, other.targetId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(roleName, targetId);
	}
}
