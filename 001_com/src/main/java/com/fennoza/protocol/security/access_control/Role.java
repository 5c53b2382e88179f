/*
 * Role definition with audit fields and a deletion marker. After construction only the name and
 * comment can change, and identity rests on the UUID alone.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.rbac.Deletion;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A role definition: a named set of permissions (held separately, see RolePermission) that can be
 * granted to principals. Two roles are the same role when their UUIDs are equal.
 */
public class Role {

	private UUID uuid;
	private String name;
	private String comment;
	private UUID createdBy;
	private Instant createdOn;
	private UUID modifiedBy;
	private Instant modifiedOn;
	private Deletion deleted;

	/**
	 * The argument order is name then uuid, the reverse of the full constructor; every other field
	 * is null.
	 */
	public Role(String name, UUID uuid) {
		this(uuid, name, null, null, null, null, null, null);
	}

	public Role(UUID uuid, String name, String comment, UUID createdBy, Instant createdOn, UUID modifiedBy,
			Instant modifiedOn, Deletion deleted) {
		this.uuid = uuid;
		this.name = name;
		this.comment = comment;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.modifiedBy = modifiedBy;
		this.modifiedOn = modifiedOn;
		this.deleted = deleted;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public UUID getCreatedBy() {
		return createdBy;
	}

	public Instant getCreatedOn() {
		return createdOn;
	}

	public UUID getModifiedBy() {
		return modifiedBy;
	}

	public Instant getModifiedOn() {
		return modifiedOn;
	}

	public Deletion getDeleted() {
		return deleted;
	}

	/**
	 * Built-in roles cannot be edited.
	 */
	public boolean getEditable() {
		// A role without a UUID is always editable and is never looked up in BuiltInRoles.
		return uuid == null || !BuiltInRoles.isBuiltIn(uuid);
	}

	public boolean getHidden() {
		// A role without a UUID is never hidden.
		return uuid != null && BuiltInRoles.isHidden(uuid);
	}

	@Override
	public boolean equals(Object o) {
		// Name and all other fields are ignored, and two roles with null UUIDs are equal to each
		// other.
		return o instanceof Role && Objects.equals(uuid, ((Role) o).uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	@Override
	public String toString() {
		// E.g. name admin with a null uuid prints admin (null).
		return name + " (" + uuid + ")";
	}
}
