package com.fennoza.server.data.model.dao.rbac;

import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.RolePermission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.BuiltInRoleException;
import com.fennoza.server.data.model.generated.rbac.QDeletion;
import com.fennoza.server.data.model.generated.rbac.QRolepermission;
import com.fennoza.server.data.model.generated.rbac.QSysrole;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Data access for roles and their permissions in the RBAC schema. Roles are soft-deleted through a
 * deletion row, reads skip deleted roles, and every write is stamped with the owner's UUID.
 */
public class RoleDefDAO extends QueryDSLDB {

    /**
     * Principal recorded as creator, modifier, deleter or adder on every row this DAO writes.
     */
    private RBACPrincipal owner;

    public RoleDefDAO(final int poolMinConnections, final int poolMaxConnections, final RBACPrincipal owner, Metrics metrics) {
        super(poolMinConnections, poolMaxConnections, metrics);
        // Points the generated query types at the RBAC schema for every transaction this DAO
        // opens.
        setSchema(SCHEMA_RBAC);
        this.owner = owner;
    }

    /**
     * @return A list of all non-deleted roles
     */
    public Set<Role> getAllRoles() {
        QSysrole sysrole = QSysrole.sysrole;
        // Only rows whose deleted column is null are returned. A soft-deleted role stays in the
        // table but is left out here.
        return doReadOnlyTransaction(queryFactory -> queryFactory.select(Projections.map(
                sysrole.comment,
                sysrole.createdby,
                sysrole.createdon,
                sysrole.deleted,
                sysrole.modifiedby,
                sysrole.modifiedon,
                sysrole.name,
                sysrole.uuid
        )).from(sysrole).where(sysrole.deleted.isNull()).fetch().stream()
                .map(RoleDefDAO::buildUndeletedRoleFromRow)
                .collect(Collectors.toSet()));
    }

    /**
     * Zero, one, or N permissions for a single role
     * @param roleUUID The role to get permissions for
     * @return
     */
    public Set<RolePermission> getPermissionsForRole(UUID roleUUID) {
        // Wraps the single UUID in a set so both entry points share one query.
        Set<UUID> roles = new HashSet<>();
        roles.add(roleUUID);
        return getPermissionsForRoles(roles);
    }

    /**
     * Zero, one, or N permissions from a set of roles
     *
     * @param roleUUIDs list of roles to get permissions for
     * @return
     */
    public Set<RolePermission> getPermissionsForRoles(Set<UUID> roleUUIDs) {
        QSysrole sysrole = QSysrole.sysrole;
        QRolepermission rolepermission = QRolepermission.rolepermission;
        // The query reads this copy, not the caller's set. A null set fails here with
        // NullPointerException before any transaction opens.
        Set<UUID>uuids = new HashSet<>();
        for (UUID uuid : roleUUIDs) {
            uuids.add(uuid);
        }
        // The join keeps only permissions whose role is in the set and not soft-deleted.
        // Permission rows of a deleted role stay stored but are not returned.
        return doReadOnlyTransaction(queryFactory -> queryFactory.select(Projections.constructor(
                RolePermission.class,
                rolepermission.permission,
                rolepermission.sysrole
        )).from(rolepermission).innerJoin(sysrole).on(
                sysrole.uuid.eq(rolepermission.sysrole)
                        .and(sysrole.uuid.in(uuids))
                        .and(sysrole.deleted.isNull())
        ).fetch().stream().collect(Collectors.toSet()));
    }

    /**
     *
     * @param name the Role.name to get
     * @return
     */
    public Optional<Role> getByName(String name) {
        QSysrole sysrole = QSysrole.sysrole;

        // fetchOne gives null when no undeleted role has this name. It throws if more than one
        // matches, because uniqueness is not checked here.
        Map<Expression<?>, ?> result = doReadOnlyTransaction(queryFactory -> queryFactory.select(Projections.map(
                sysrole.comment,
                sysrole.createdby,
                sysrole.createdon,
                sysrole.deleted,
                sysrole.modifiedby,
                sysrole.modifiedon,
                sysrole.name,
                sysrole.uuid
        )).from(sysrole).where(sysrole.name.eq(name).and(sysrole.deleted.isNull())).fetchOne());
        // No row gives an empty Optional rather than null.
        return result == null ? Optional.empty() : Optional.of(buildUndeletedRoleFromRow(result));
    }

    /**
     * Looks up by UUID. A soft-deleted role is reported as absent.
     */
    public Optional<Role> getById(UUID roleId) {
        QSysrole sysrole = QSysrole.sysrole;

        Map<Expression<?>, ?> result = doReadOnlyTransaction(queryFactory -> queryFactory.select(Projections.map(
                sysrole.comment,
                sysrole.createdby,
                sysrole.createdon,
                sysrole.deleted,
                sysrole.modifiedby,
                sysrole.modifiedon,
                sysrole.name,
                sysrole.uuid
        )).from(sysrole).where(sysrole.uuid.eq(roleId).and(sysrole.deleted.isNull())).fetchOne());
        return result == null ? Optional.empty() : Optional.of(buildUndeletedRoleFromRow(result));
    }

    /**
     *
     * @param role Role to add. This UUID must be distinct from built ins
     */
    public void add(Role role) {
        QSysrole sysrole = QSysrole.sysrole;
        // No built-in check is made here, so the UUID must already differ from every built-in
        // role. Created and modified are both set to the owner; the two clock reads can differ by
        // a millisecond.
        doTransactionUncheckedVoid(queryFactory -> queryFactory.insert(sysrole)
                .set(sysrole.uuid, role.getUuid())
                .set(sysrole.name, role.getName())
                .set(sysrole.comment, role.getComment())
                .set(sysrole.createdby, owner.getUuid())
                .set(sysrole.createdon, new Timestamp(System.currentTimeMillis()))
                .set(sysrole.modifiedby, owner.getUuid())
                .set(sysrole.modifiedon, new Timestamp(System.currentTimeMillis()))
                .execute());
    }

    /**
     * This method will not update a Role's permissions, only the Role object itself. See {@link RoleDefDAO#replacePermissions(Set, UUID)} for permissions
     * @param role Role to update
     * @return false if no role was found to update
     */
    public boolean update(Role role) throws BuiltInRoleException {
        // Throws BuiltInRoleException before any database access if the role is built in.
        builtInRoleCheck(role.getUuid());

        QSysrole sysrole = QSysrole.sysrole;

        // Matches on UUID only, so a soft-deleted row still counts as found. Permissions are left
        // untouched; the modifier and modification time are stamped with the owner.
        Long affectedRows = doTransactionUnchecked(queryFactory -> queryFactory.update(sysrole)
                .set(sysrole.name, role.getName())
                .set(sysrole.comment, role.getComment())
                .set(sysrole.modifiedby, owner.getUuid())
                .set(sysrole.modifiedon, new Timestamp(System.currentTimeMillis()))
                .where(sysrole.uuid.eq(role.getUuid()))
                .execute());

        // A null or zero row count means no role had this UUID.
        if (affectedRows == null || affectedRows == 0)
            return false;
        else
            return true;
    }

    /**
     * Marks a Role as deleted without actually removing the entry from the database
     * @param roleId to delete
     */
    public void delete(UUID roleId) throws BuiltInRoleException {
        // Built-in roles are rejected before the deletion record is written.
        builtInRoleCheck(roleId);

        QDeletion deletion = QDeletion.deletion;
        QSysrole sysrole = QSysrole.sysrole;

        // Both statements run in one transaction, so the deletion record and the role's link to it
        // commit or fail together.
        doTransactionUncheckedVoid(queryFactory -> {
            UUID deletionId = UUID.randomUUID();
            // The deletion row is inserted first so the id written into sysrole.deleted refers to
            // an existing record.
            queryFactory.insert(deletion)
                    .set(deletion.id, deletionId)
                    .set(deletion.deletedby, owner.getUuid())
                    .set(deletion.deletedon, new Timestamp(System.currentTimeMillis()))
                    .execute();

            queryFactory.update(sysrole)
                    .set(sysrole.deleted, deletionId)
                    .where(sysrole.uuid.eq(roleId))
                    .execute();
        });
    }

    /**
     *
     * @param permission The permission type to add to this role
     * @param roleID The roleID to add this permission to
     */
    public void addPermission(PermissionType permission, UUID roleID) throws BuiltInRoleException {
        // Built-in roles cannot gain permissions. Any duplicate handling is left to the database.
        builtInRoleCheck(roleID);

        QRolepermission rolepermission = QRolepermission.rolepermission;

        doTransactionUncheckedVoid(queryFactory -> queryFactory.insert(rolepermission)
                .set(rolepermission.sysrole, roleID)
                .set(rolepermission.permission, permission.getTag())
                .set(rolepermission.addedby, owner.getUuid())
                .set(rolepermission.addedon, Timestamp.from(Instant.now()))
                .execute());
    }

    public boolean deletePermission(PermissionType permission, UUID roleID) throws BuiltInRoleException {
        builtInRoleCheck(roleID);

        QRolepermission rolepermission = QRolepermission.rolepermission;

        // Removes the row matching both the permission tag and the role.
        long deleted = doTransactionUnchecked(queryFactory -> queryFactory.delete(rolepermission).where(
                rolepermission.permission.eq(permission.getTag())
                        .and(rolepermission.sysrole.eq(roleID))
        ).execute());
        // True when at least one matching row was removed.
        if (deleted != 0)
            return true;
        return false;
    }

    /**
     * A slightly optimized way to update permissions for a role. This method removes all permissions for a role, then adds each permission in the params list
     * @param permissions List of permissions this role will have
     * @param roleID The roleID to associate this permission with
     */
    public void replacePermissions(Set<PermissionType> permissions, UUID roleID) throws BuiltInRoleException {
        // Built-in roles cannot have their permission set replaced.
        builtInRoleCheck(roleID);

        QRolepermission rolepermission = QRolepermission.rolepermission;

        // The delete and all inserts share one transaction, so either the whole new set commits or
        // the old one remains. An empty set leaves the role with no permissions.
        doTransactionUncheckedVoid(queryFactory -> {
            queryFactory.delete(rolepermission).where(rolepermission.sysrole.eq(roleID)).execute();
            for (PermissionType permission : permissions) {
                queryFactory.insert(rolepermission)
                        .set(rolepermission.sysrole, roleID)
                        .set(rolepermission.permission, permission.getTag())
                        .set(rolepermission.addedby, owner.getUuid())
                        .set(rolepermission.addedon, Timestamp.from(Instant.now()))
                        .execute();
            }
        });
    }

    /**
     * Builds a Role from a Projections.map row keyed by the QSysrole paths. The casts assume UUID,
     * String and Timestamp column types, and a null timestamp fails with NullPointerException.
     */
    public static com.fennoza.protocol.security.access_control.Role buildUndeletedRoleFromRow(Map<Expression<?>, ?> rowSet) {
        QSysrole sysrole = QSysrole.sysrole;
        return new com.fennoza.protocol.security.access_control.Role(
                (UUID) rowSet.get(sysrole.uuid),
                (String) rowSet.get(sysrole.name),
                (String) rowSet.get(sysrole.comment),
                (UUID) rowSet.get(sysrole.createdby),
                Instant.from(((Timestamp)rowSet.get(sysrole.createdon)).toInstant()),
                (UUID) rowSet.get(sysrole.modifiedby),
                Instant.from(((Timestamp)rowSet.get(sysrole.modifiedon)).toInstant()),
                null
        );
    }

    /**
     * Checks if a Role is one of the built-in roles that can't be modified
     * @param uuid
     * @throws BuiltInRoleException thrown if this role is builtin
     */
    private void builtInRoleCheck(UUID uuid) throws BuiltInRoleException {
        // Shared guard for every mutator except add.
        if (BuiltInRoles.isBuiltIn(uuid))
            throw new BuiltInRoleException(uuid + "is a built in role");
    }

}
