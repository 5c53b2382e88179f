/*
 * Flat view of a role: the two-argument constructor copies the role's identity, text, flags,
 * creation and modification stamps and deletion data. The usage count comes from the caller, not
 * from the role. Public fields hold the data, and the no-argument constructor leaves them at Java
 * defaults.
 */
package com.fennoza.server.webservices.rest.model.role;

import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.Deletion;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.time.Instant;
import java.util.UUID;

public class RoleInfo {

    public RoleInfo() {
    }

    public RoleInfo(Role role, long used) {
        uuid = role.getUuid();
        name = role.getName();
        comment = role.getComment();
        editable = role.getEditable();
        hidden = role.getHidden();
        createdBy = role.getCreatedBy();
        modifiedBy = role.getModifiedBy();
        createdOn = role.getCreatedOn();
        modifiedOn = role.getModifiedOn();

        deleted = role.getDeleted();
        this.used = used;

    }

    public long used;

    public UUID uuid;
    public String name;
    public String comment;
    public boolean editable;

    public boolean hidden;

    public UUID createdBy;

    public Instant createdOn;

    public UUID modifiedBy;

    public Instant modifiedOn;

    /**
     * Only this field carries NON_NULL, so a role with no deletion data leaves it out of the
     * output.
     */
    @JsonInclude(Include.NON_NULL)
    public Deletion deleted;

}
