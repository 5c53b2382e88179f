/*
 * Stores and queries role grants in the RBAC schema across four grant tables: system-wide grants
 * per principal, domain grants per principal, grants a principal holds on a target principal, and
 * grants attached to a group membership row. Each grant method inserts rows stamped with the
 * owner's UUID and the current time, either one at a time or as a cross-product batch. Each revoke
 * deletes the matching rows. Most read methods join grants to the role table and the principal
 * table and drop rows whose role or principal has a deleted value set. replace moves all four
 * tables from one role to another within one transaction call.
 */
package com.fennoza.server.data.model.dao.rbac;

import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.generated.rbac.QDomainrole;
import com.fennoza.server.data.model.generated.rbac.QGrouprole;
import com.fennoza.server.data.model.generated.rbac.QMemberof;
import com.fennoza.server.data.model.generated.rbac.QPrincipal;
import com.fennoza.server.data.model.generated.rbac.QPrincipalrole;
import com.fennoza.server.data.model.generated.rbac.QSysrole;
import com.fennoza.server.data.model.generated.rbac.QSystemrole;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.sql.SQLException;

/**
 * Writes go through doTransactionUncheckedVoid, reads go through doReadOnlyTransaction, and role
 * replacement goes through doTransactionVoidChecked, all provided by QueryDSLDB along with the
 * retry settings passed to it.
 */
public class GrantedRoleDAO extends QueryDSLDB {

    /**
     * Principal acting through this instance. Its UUID is written to the addedby column of every
     * row this class inserts, including rows created by replace, so it must not be null when any
     * grant or replace runs.
     */
    private RBACPrincipal owner;

    /**
     * maxRetryCount, retryDelay and metrics are passed straight to QueryDSLDB, and owner is kept
     * for the audit columns.
     */
    public GrantedRoleDAO(int maxRetryCount, int retryDelay, RBACPrincipal owner, Metrics metrics) {
        super(maxRetryCount, retryDelay, metrics);
        // Selects the RBAC schema once, before any query is built.
        this.setSchema(SCHEMA_RBAC);
        this.owner = owner;
    }

    /**
     * Inserts one system grant row without first checking whether the same grant already exists.
     */
    public void grantSystemRole(UUID grantee, UUID roleId) {
        QSystemrole sr = QSystemrole.systemrole;
        doTransactionUncheckedVoid(qf -> qf.insert(sr)
            .set(sr.principal, grantee)
            .set(sr.sysrole, roleId)
            .set(sr.addedby, this.owner.getUuid())
            .set(sr.addedon, new Timestamp(System.currentTimeMillis()))
            .execute()
        );
    }

    /**
     * Grants every role in roleIds to every grantee through one batched insert. For example, 2
     * grantees and 3 roles queue 6 rows, which are sent with a single execute.
     */
    public void grantSystemRole(Set<UUID> grantees, Set<UUID> roleIds) {
        QSystemrole sr = QSystemrole.systemrole;
        doTransactionUncheckedVoid(qf -> {
            SQLInsertClause insert = qf.insert(sr);
            // Counts queued rows so that an empty grantees or roleIds set skips execute entirely.
            int batchcount = 0;
            for (UUID grantee : grantees) {
                for (UUID roleId : roleIds) {
                    // Each queued row reads the clock separately, so rows in one batch can carry
                    // slightly different addedon values.
                    insert
                        .set(sr.principal, grantee)
                        .set(sr.sysrole, roleId)
                        .set(sr.addedby, this.owner.getUuid())
                        .set(sr.addedon, new Timestamp(System.currentTimeMillis()))
                        .addBatch();
                    batchcount++;
                }
            }
            if (batchcount > 0) {
                insert.execute();
            }
        });
    }

    /**
     * Deletes the row matching both role and grantee. The row count returned by execute is
     * ignored, so deleting nothing raises no error.
     */
    public void revokeSystemRole(UUID grantee, UUID roleId) {
        QSystemrole sr = QSystemrole.systemrole;
        doTransactionUncheckedVoid(qf -> qf.delete(sr)
            .where(
                sr.sysrole.eq(roleId)
                .and(sr.principal.eq(grantee))
            )
            .execute()
        );
    }

    /**
     * Returns the principals of the requested type that hold the role system-wide. The inner joins
     * drop grants whose role or principal has a deleted value set. Each row becomes an
     * RBACPrincipal through its constructor taking uuid, name, type and sysdomain, and the Set
     * removes duplicates as far as RBACPrincipal's equality allows.
     */
    public Set<RBACPrincipal> getPrincipalsWithSystemRole(UUID roleId, PrincipalType type) {
        QSystemrole sr = QSystemrole.systemrole;
        QSysrole r = QSysrole.sysrole;
        QPrincipal u = QPrincipal.principal;

        return doReadOnlyTransaction(qf ->
            qf.select(Projections.constructor(RBACPrincipal.class, u.uuid, u.name, u.type, u.sysdomain))
                .from(sr)
                .innerJoin(r).on(sr.sysrole.eq(r.uuid).and(r.deleted.isNull()))
                .innerJoin(u).on(u.uuid.eq(sr.principal).and(u.deleted.isNull()))
                .where(
                    sr.sysrole.eq(roleId)
                    .and(u.type.eq(type.getTypeId()))
                )
                .fetch()
                .stream()
                .collect(Collectors.toSet())
        );
    }

    /**
     * Fetches every matching principal UUID and counts them in memory. The result is the number of
     * grant rows that survive the deleted filters on role and principal, covering principals of
     * every type, not a count of distinct principals.
     */
    public long getPrincipalsWithSystemRoleCount(UUID roleId) {
        QSystemrole sr = QSystemrole.systemrole;
        QSysrole r = QSysrole.sysrole;
        QPrincipal u = QPrincipal.principal;

        return doReadOnlyTransaction(qf ->
            qf.select(u.uuid)
                .from(sr)
                .innerJoin(r).on(sr.sysrole.eq(r.uuid).and(r.deleted.isNull()))
                .innerJoin(u).on(u.uuid.eq(sr.principal).and(u.deleted.isNull()))
                .where(sr.sysrole.eq(roleId))
                .fetch()
                .stream()
                .count()
        );
    }

    /**
     * Uses the same in-memory counting as the system-role count, applied to domain grant rows.
     */
    public long getPrincipalsWithDomainRoleCount(UUID roleId) {
        QDomainrole dr = QDomainrole.domainrole;
        QSysrole r = QSysrole.sysrole;
        QPrincipal u = QPrincipal.principal;

        return doReadOnlyTransaction(qf ->
            qf.select(u.uuid)
                .from(dr)
                .innerJoin(r).on(dr.sysrole.eq(r.uuid).and(r.deleted.isNull()))
                .innerJoin(u).on(u.uuid.eq(dr.principal).and(u.deleted.isNull()))
                .where(dr.sysrole.eq(roleId))
                .fetch()
                .stream()
                .count()
        );
    }

    /**
     * Uses the same counting over principal-on-target grant rows. The target principal is not
     * joined, so grants on a deleted target are still counted.
     */
    public long getPrincipalsWithPrincipalRoleCount(UUID roleId) {
        QPrincipalrole rr = QPrincipalrole.principalrole;
        QSysrole r = QSysrole.sysrole;
        QPrincipal u = QPrincipal.principal;

        return doReadOnlyTransaction(qf ->
            qf.select(u.uuid)
                .from(rr)
                .innerJoin(r).on(rr.sysrole.eq(r.uuid).and(r.deleted.isNull()))
                .innerJoin(u).on(u.uuid.eq(rr.principal).and(u.deleted.isNull()))
                .where(rr.sysrole.eq(roleId))
                .fetch()
                .stream()
                .count()
        );
    }

    /**
     * Counts group-role rows whose role, membership, member principal and group principal all
     * exist. The role, the member and the group must each have no deleted value.
     */
    public long getMembershipsWithGroupRoleCount(UUID roleId) {
        QGrouprole or = QGrouprole.grouprole;
        QSysrole r = QSysrole.sysrole;
        QMemberof m = QMemberof.memberof;
        QPrincipal u = QPrincipal.principal;
        // Second alias over the principal table, so the group side of the membership can be joined
        // independently of the member side (u).
        QPrincipal g = new QPrincipal("group");

        // The where call sits between joins, but QueryDSL keeps joins and conditions apart and
        // renders all joins before WHERE, so the role filter still applies to the whole query.
        return doReadOnlyTransaction(qf ->
            qf.select(m.uuid)
                .from(or)
                .innerJoin(r).on(or.sysrole.eq(r.uuid).and(r.deleted.isNull()))
                .innerJoin(m).on(or.membership.eq(m.uuid))
                .where(or.sysrole.eq(roleId))
                .innerJoin(u).on(m.principal.eq(u.uuid).and(u.deleted.isNull()))
                .innerJoin(g).on(m.group.eq(g.uuid).and(g.deleted.isNull()))
                .fetch()
                .stream()
                .count()
        );
    }

    /**
     * Domain counterpart of the single system grant: it inserts one row with no existence check.
     */
    public void grantDomainRole(UUID grantee, UUID roleId) {
        QDomainrole dr = QDomainrole.domainrole;
        doTransactionUncheckedVoid(qf -> qf.insert(dr)
            .set(dr.principal, grantee)
            .set(dr.sysrole, roleId)
            .set(dr.addedby, this.owner.getUuid())
            .set(dr.addedon, new Timestamp(System.currentTimeMillis()))
            .execute()
        );
    }

    /**
     * Builds a cross-product batch like the system version, but detects an empty batch through
     * getBatchCount instead of a local counter.
     */
    public void grantDomainRole(Set<UUID> grantees, Set<UUID> roleIds) {
        QDomainrole dr = QDomainrole.domainrole;
        doTransactionUncheckedVoid(qf -> {
            SQLInsertClause insert = qf.insert(dr);
            for (UUID grantee : grantees) {
                for (UUID roleId : roleIds) {
                    insert
                        .set(dr.principal, grantee)
                        .set(dr.sysrole, roleId)
                        .set(dr.addedby, this.owner.getUuid())
                        .set(dr.addedon, new Timestamp(System.currentTimeMillis()))
                        .addBatch();
                }
            }
            // Nothing is queued when either set was empty, so execute is skipped.
            if (insert.getBatchCount() > 0) {
                insert.execute();
            }
        });
    }

    /**
     * Removes the domain grant matching role and grantee, and ignores the affected row count.
     */
    public void revokeDomainRole(UUID grantee, UUID roleId) {
        QDomainrole dr = QDomainrole.domainrole;
        doTransactionUncheckedVoid(qf -> qf.delete(dr)
            .where(
                dr.sysrole.eq(roleId)
                .and(dr.principal.eq(grantee))
            )
            .execute()
        );
    }

    /**
     * Records that grantee holds roleId on target. The read methods join target to the principal
     * table, so target is a principal UUID.
     */
    public void grantPrincipalRole(UUID grantee, UUID roleId, UUID target) {
        QPrincipalrole rr = QPrincipalrole.principalrole;
        doTransactionUncheckedVoid(qf -> qf.insert(rr)
            .set(rr.principal, grantee)
            .set(rr.target, target)
            .set(rr.sysrole, roleId)
            .set(rr.addedby, this.owner.getUuid())
            .set(rr.addedon, new Timestamp(System.currentTimeMillis()))
            .execute()
        );
    }

    /**
     * Queues grantees × roleIds rows, all against the same single target. For example, 3 grantees
     * and 1 role produce 3 rows.
     */
    public void grantPrincipalRole(Set<UUID> grantees, Set<UUID> roleIds, UUID target) {
        QPrincipalrole rr = QPrincipalrole.principalrole;
        doTransactionUncheckedVoid(qf -> {
            SQLInsertClause insert = qf.insert(rr);
            for (UUID grantee : grantees) {
                for (UUID roleId : roleIds) {
                    insert
                        .set(rr.principal, grantee)
                        .set(rr.target, target)
                        .set(rr.sysrole, roleId)
                        .set(rr.addedby, this.owner.getUuid())
                        .set(rr.addedon, new Timestamp(System.currentTimeMillis()))
                        .addBatch();
                }
            }
            if (insert.getBatchCount() > 0) {
                insert.execute();
            }
        });
    }

    /**
     * All three columns must match, so the same role held on a different target is left in place.
     */
    public void revokePrincipalRole(UUID grantee, UUID roleId, UUID target) {
        QPrincipalrole rr = QPrincipalrole.principalrole;
        doTransactionUncheckedVoid(qf -> qf.delete(rr)
            .where(
                rr.sysrole.eq(roleId)
                .and(rr.principal.eq(grantee))
                .and(rr.target.eq(target))
            )
            .execute()
        );
    }

    /**
     * Group grants are keyed by a membership row's UUID rather than a principal, which ties the
     * role to one principal's membership in one group.
     */
    public void grantGroupRole(UUID membershipId, UUID roleId) {
        QGrouprole or = QGrouprole.grouprole;
        doTransactionUncheckedVoid(qf -> qf.insert(or)
            .set(or.membership, membershipId)
            .set(or.sysrole, roleId)
            .set(or.addedby, this.owner.getUuid())
            .set(or.addedon, new Timestamp(System.currentTimeMillis()))
            .execute()
        );
    }

    /**
     * Queues a batch of membershipIds × roleIds rows and skips execute when either set is empty.
     */
    public void grantGroupRole(Set<UUID> membershipIds, Set<UUID> roleIds) {
        QGrouprole or = QGrouprole.grouprole;
        doTransactionUncheckedVoid(qf -> {
            SQLInsertClause insert = qf.insert(or);
            for (UUID membershipId : membershipIds) {
                for (UUID roleId : roleIds) {
                    insert
                        .set(or.membership, membershipId)
                        .set(or.sysrole, roleId)
                        .set(or.addedby, this.owner.getUuid())
                        .set(or.addedon, new Timestamp(System.currentTimeMillis()))
                        .addBatch();
                }
            }
            if (insert.getBatchCount() > 0) {
                insert.execute();
            }
        });
    }

    /**
     * Deletes only the grant for this membership and role.
     */
    public void revokeGroupRole(UUID membershipId, UUID roleId) {
        QGrouprole or = QGrouprole.grouprole;
        doTransactionUncheckedVoid(qf -> qf.delete(or)
            .where(
                or.membership.eq(membershipId)
                .and(or.sysrole.eq(roleId))
            )
            .execute()
        );
    }

    /**
     * Lists the roles granted system-wide to uuid, excluding roles with a deleted value. The third
     * constructor argument is a literal built from PrincipalType.System's type id and inlined into
     * the SQL text, so every result carries that value. The query starts from the role table,
     * which gives the same rows under an inner join.
     */
    public Set<GrantedRole> getSystemGrants(UUID uuid) {
        QSystemrole sr = QSystemrole.systemrole;
        QSysrole r = QSysrole.sysrole;
        return doReadOnlyTransaction(qf -> qf
            .select(
                Projections.constructor(GrantedRole.class,
                    r.uuid.as("roleId"),
                    r.name.as("roleName"),
                    Expressions.numberTemplate(Integer.class, Integer.toString(PrincipalType.System.getTypeId()))
                )
            )
            .from(r)
            .innerJoin(sr).on(sr.sysrole.eq(r.uuid).and(sr.principal.eq(uuid)).and(r.deleted.isNull()))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    /**
     * Has the same shape as getSystemGrants over the domain table, and tags each result with
     * PrincipalType.Domain's id instead.
     */
    public Set<GrantedRole> getDomainGrants(UUID uuid) {
        QDomainrole dr = QDomainrole.domainrole;
        QSysrole r = QSysrole.sysrole;
        return doReadOnlyTransaction(qf -> qf
            .select(
                Projections.constructor(GrantedRole.class,
                    r.uuid.as("roleId"),
                    r.name.as("roleName"),
                    Expressions.numberTemplate(Integer.class, Integer.toString(PrincipalType.Domain.getTypeId()))
                )
            )
            .from(dr)
            .innerJoin(r).on(dr.sysrole.eq(r.uuid).and(dr.principal.eq(uuid)).and(r.deleted.isNull()))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    /**
     * Lists the roles uuid holds on other principals, using GrantedRole's five-argument
     * constructor to carry the target's UUID, name and type. Grants with a deleted role or a
     * deleted target are dropped.
     */
    public Set<GrantedRole> getPrincipalGrants(UUID uuid) {
        QPrincipal th = QPrincipal.principal;
        QPrincipalrole rr = QPrincipalrole.principalrole;
        QSysrole r = QSysrole.sysrole;
        return doReadOnlyTransaction(qf ->
            qf.select(Projections.constructor(GrantedRole.class,
                    r.uuid.as("roleId"),
                    r.name.as("roleName"),
                    th.uuid.as("targetId"),
                    th.name.as("targetName"),
                    th.type.as("targetType")
                )
            )
            .from(rr)
            .innerJoin(r).on(rr.sysrole.eq(r.uuid).and(rr.principal.eq(uuid)).and(r.deleted.isNull()))
            .innerJoin(th).on(th.uuid.eq(rr.target).and(th.deleted.isNull()))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    /**
     * Works in the reverse direction of getPrincipalGrants: returns the UUIDs of non-deleted
     * principals of the given type that hold any non-deleted role on uuid. One principal holding
     * several roles on the same target appears once in the Set.
     */
    public Set<UUID> getPrincipalsWithGransOn(UUID uuid, PrincipalType type) {
        QPrincipal u = QPrincipal.principal;
        QPrincipalrole rr = QPrincipalrole.principalrole;
        QSysrole r = QSysrole.sysrole;

        return doReadOnlyTransaction(qf -> qf
            .select(u.uuid)
            .from(rr)
            .innerJoin(r).on(rr.sysrole.eq(r.uuid).and(rr.target.eq(uuid)).and(r.deleted.isNull()))
            .innerJoin(u).on(u.uuid.eq(rr.principal).and(u.type.eq(type.getTypeId())).and(u.deleted.isNull()))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    /**
     * Returns the UUIDs of targets of the given type on which uuid holds principal grants. The
     * join checks only the target's type and never consults the deleted column of the role or the
     * target.
     */
    public Set<UUID> getActorGrants(UUID uuid, PrincipalType type) {
        QPrincipal th = QPrincipal.principal;
        QPrincipalrole rr = QPrincipalrole.principalrole;
        return doReadOnlyTransaction(qf ->
            qf.select(rr.target)
            .from(rr)
            .innerJoin(th).on(th.uuid.eq(rr.target).and(rr.principal.eq(uuid)).and(th.type.eq(type.getTypeId())))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    /**
     * Finds the roles uuid holds through group memberships. Memberof rows with uuid as principal
     * lead to the group (th), which becomes the target, and to the granted role. Only the group's
     * and the role's deleted columns are checked, not the member's.
     */
    public Set<GrantedRole> getGroupGrants(UUID uuid) {
        QMemberof m = QMemberof.memberof;
        QGrouprole or = QGrouprole.grouprole;
        QSysrole r = QSysrole.sysrole;
        QPrincipal th = QPrincipal.principal;

        return doReadOnlyTransaction(qf ->
            qf.select(Projections.constructor(GrantedRole.class,
                r.uuid.as("roleId"),
                r.name.as("roleName"),
                th.uuid.as("targetId"),
                th.name.as("targetName"),
                th.type.as("targetType")
            ))
            .from(or)
            .innerJoin(m).on(or.membership.eq(m.uuid).and(m.principal.eq(uuid)))
            .innerJoin(th).on(m.group.eq(th.uuid).and(th.deleted.isNull()))
            .innerJoin(r).on(or.sysrole.eq(r.uuid).and(r.deleted.isNull()))
            .fetch()
            .stream()
            .collect(Collectors.toSet())
        );
    }

    // Moves every grant of the old role over to the new role, skipping grants the new role already has.
    public void replace(Role r1, Role r2) throws SQLException {
        // Only the UUIDs of r1 and r2 are used; their other fields play no part.
        UUID oldroleId = r1.getUuid();
        UUID newroleId = r2.getUuid();

        // The four helpers share the qf passed to this lambda, so they run inside the one
        // doTransactionVoidChecked call, in the order principal, domain, group, then system.
        doTransactionVoidChecked(qf -> {
            replacePrincipalRoles(oldroleId, newroleId, qf);
            replaceDomainRoles(oldroleId, newroleId, qf);
            replaceGroupRoles(oldroleId, newroleId, qf);
            replaceSystemRoles(oldroleId, newroleId, qf);
        });
    }

    /**
     * Moves system grants in three steps on one table. First it finds holders of the old role who
     * lack the new one, then inserts new-role rows for them, then deletes every old-role row.
     * Example: if A and B hold the old role and B already holds the new one, A gets a new row,
     * both old rows are deleted, and A and B end with one new-role grant each.
     */
    private void replaceSystemRoles(UUID oldroleId, UUID newroleId, SQLQueryFactory qf) {
        QSystemrole sr = QSystemrole.systemrole;
        // Separate alias of the same table for the correlated NOT EXISTS subquery, so the inner
        // rows are distinguished from the outer row being tested.
        QSystemrole sr2 = new QSystemrole("sr1");
        // This select must run before the delete below, because that delete removes exactly the
        // rows it reads.
        List<UUID> principals = qf.select(sr.principal)
            .from(sr)
            .where(
                sr.sysrole.eq(oldroleId)
                .and(qf.selectOne()
                    .from(sr2)
                    .where(
                        sr.principal.eq(sr2.principal)
                        .and(sr2.sysrole.eq(newroleId))
                    ).notExists()
                )
            )
            .fetch();
        SQLInsertClause insert = qf.insert(sr);
        for (UUID principal : principals) {
            insert.set(sr.principal, principal)
                .set(sr.sysrole, newroleId)
                .set(sr.addedby, this.owner.getUuid())
                .set(sr.addedon, new Timestamp(System.currentTimeMillis()))
                .addBatch();
        }
        if (insert.getBatchCount() > 0) {
            insert.execute();
        }
        // Deletes all old-role rows, including those whose holder already had the new role and
        // therefore got no inserted row.
        qf.delete(sr).where(sr.sysrole.eq(oldroleId)).execute();
    }

    /**
     * Follows the same three steps as replaceSystemRoles, keyed on membership instead of
     * principal.
     */
    private void replaceGroupRoles(UUID oldroleId, UUID newroleId, SQLQueryFactory qf) {
        QGrouprole or = QGrouprole.grouprole;
        // Correlation alias, used the same way as in replaceSystemRoles.
        QGrouprole or2 = new QGrouprole("gr1");
        List<UUID> memberships = qf.select(or.membership)
            .from(or)
            .where(
                or.sysrole.eq(oldroleId)
                .and(qf.selectOne()
                    .from(or2)
                    .where(
                        or.membership.eq(or2.membership)
                        .and(or2.sysrole.eq(newroleId))
                    ).notExists()
                )
            )
            .fetch();
        SQLInsertClause insert = qf.insert(or);
        for (UUID membership : memberships) {
            insert.set(or.membership, membership)
                .set(or.sysrole, newroleId)
                .set(or.addedby, this.owner.getUuid())
                .set(or.addedon, new Timestamp(System.currentTimeMillis()))
                .addBatch();
        }
        if (insert.getBatchCount() > 0) {
            insert.execute();
        }
        qf.delete(or).where(or.sysrole.eq(oldroleId)).execute();
    }

    /**
     * Follows the same three steps for domain grants, keyed on principal.
     */
    private void replaceDomainRoles(UUID oldroleId, UUID newroleId, SQLQueryFactory qf) {
        QDomainrole dr = QDomainrole.domainrole;
        QDomainrole dr2 = new QDomainrole("dr1");
        List<UUID> principals = qf.select(dr.principal)
            .from(dr)
            .where(
                dr.sysrole.eq(oldroleId)
                .and(qf.selectOne()
                    .from(dr2)
                    .where(
                        dr.principal.eq(dr2.principal)
                        .and(dr2.sysrole.eq(newroleId))
                    ).notExists()
                )
            )
            .fetch();
        SQLInsertClause insert = qf.insert(dr);
        for (UUID principal : principals) {
            insert.set(dr.principal, principal)
                .set(dr.sysrole, newroleId)
                .set(dr.addedby, this.owner.getUuid())
                .set(dr.addedon, new Timestamp(System.currentTimeMillis()))
                .addBatch();
        }
        if (insert.getBatchCount() > 0) {
            insert.execute();
        }
        qf.delete(dr).where(dr.sysrole.eq(oldroleId)).execute();
    }

    /**
     * Follows the same three steps, but a grant is identified by principal and target together. A
     * holder of the old role on targets X and Y gets new-role rows on X and Y, except on any
     * target where the new role is already held.
     */
    private void replacePrincipalRoles(UUID oldroleId, UUID newroleId, SQLQueryFactory qf) {
        QPrincipalrole rr = QPrincipalrole.principalrole;
        QPrincipalrole rr2 = new QPrincipalrole("pr1");
        // Fetches principal-target pairs as tuples, which the insert reads back using the same
        // path expressions as this select.
        List<Tuple> pairs = qf.select(rr.principal, rr.target)
            .from(rr)
            .where(
                rr.sysrole.eq(oldroleId)
                .and(qf.selectOne()
                    .from(rr2)
                    .where(
                        rr.principal.eq(rr2.principal).and(
                        rr.target.eq(rr2.target)).and(
                        rr2.sysrole.eq(newroleId))
                    ).notExists()
                )
            )
            .fetch();
        SQLInsertClause insert = qf.insert(rr);
        for (Tuple pair : pairs) {
            insert
                .set(rr.principal, pair.get(rr.principal))
                .set(rr.target, pair.get(rr.target))
                .set(rr.sysrole, newroleId)
                .set(rr.addedby, this.owner.getUuid())
                .set(rr.addedon, new Timestamp(System.currentTimeMillis()))
                .addBatch();
        }
        if (insert.getBatchCount() > 0) {
            insert.execute();
        }
        // Runs last, so the pairs selected above still exist when they are read.
        qf.delete(rr).where(rr.sysrole.eq(oldroleId)).execute();
    }
}
