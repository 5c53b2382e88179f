/*
 * Decides and manages role-based access for principals, using a role-definition DAO, a grant DAO
 * and a set of static Guava caches that every instance shares. Permission checks collect the roles
 * a principal holds at four levels (system, domain, on a specific principal, and through a shared
 * group), map each role to its stored permission tags, and compare the result with what was asked
 * for; the system principal skips all of this and gets every permission type. Grant, revoke and
 * role-edit methods write through the DAOs first and then invalidate the matching cache entries,
 * so the next check reloads from the database. Cache entries also expire one minute after write,
 * or after last access for the permission map, or when clearCache runs.
 */
package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.RolePermission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.rbac.GrantedRoleDAO;
import com.fennoza.server.data.model.dao.rbac.RoleDefDAO;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.logging.model.beans.UserDomainChangeMetaData;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.querydsl.core.QueryException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.integration.CacheWriterException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.fennoza.server.data.BuiltInRoleException;

/**
 * AccessControlProvider backed by the RBAC tables; several instances may exist, but because every
 * cache below is static, a write made through one instance invalidates entries that all the others
 * read.
 */
public class DatabaseAccessControlProvider implements AccessControlProvider {

    /**
     * Principal this provider was created for; the constructor also passes it to both DAOs.
     */
    private RBACPrincipal owner;

    /**
     * Supplies group lists, memberships, members and full principal lists, which the shared-group
     * rules, group grants and getAllPermitted depend on.
     */
    private PrincipalManagementProvider pmp;

    /**
     * Always set to the RBAC schema constant by the constructor, whatever schemaId is passed.
     */
    private String schema;
    //Stores KV pair for 1 minute so we don't have to connect to the database 
    static Cache<UUID, Set<GrantedRole>> systemRoleCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Domain-level grants keyed by the holder's UUID and filled from getDomainGrants on a miss;
     * like the system cache it holds at most 500 principals and drops an entry one minute after it
     * was written.
     */
    static Cache<UUID, Set<GrantedRole>> domainRoleCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Grants a principal holds on specific users or encoders, keyed by the holder; each
     * GrantedRole carries a target id that readers must filter on, because one entry holds grants
     * on every target.
     */
    static Cache<UUID, Set<GrantedRole>> principalRoleCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Group grants keyed by the holder's UUID; a grant's target id is the group, and readers keep
     * only the groups relevant to the current check.
     */
    static Cache<UUID, Set<GrantedRole>> groupRoleCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Permission rows per role UUID, filled either lazily by get-with-loader or in bulk by
     * buildRolePermissionCache; a role with no rows gets no entry from the bulk path, so an absent
     * key does not mean the role is empty.
     */
    static Cache<UUID, Set<RolePermission>> rolePermissionCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * Unlike the other caches this one expires one minute after last access rather than after
     * write; it is invalidated on principal-level grants and revocations, on role removal and in
     * clearCache.
     */
    private static Cache<UUID, Map<UUID, Set<PermissionType>>> permissionsCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterAccess(1, TimeUnit.MINUTES).
            build();

    /**
     * Reads and writes grants at all four levels; built in the constructor with the same schema
     * and replica ids as the role DAO.
     */
    private final GrantedRoleDAO grantedRoleDao;
    /**
     * Reads and writes role definitions and their permission rows.
     */
    private final RoleDefDAO roleDefDAO;

    /**
     * Holds every PermissionType constant; the system principal's checks are answered from this
     * set, and getPermissions returns it as-is to that principal.
     */
    private static Set<PermissionType> ALL_PERMISSIONS = new HashSet<>(Arrays.asList(PermissionType.values()));

    /**
     * Empties all six static caches at once, so every instance's next lookup goes to the database;
     * use after changes made outside this class.
     */
    public static void clearCache() {
        systemRoleCache.invalidateAll();
        domainRoleCache.invalidateAll();
        principalRoleCache.invalidateAll();
        groupRoleCache.invalidateAll();
        rolePermissionCache.invalidateAll();
        permissionsCache.invalidateAll();
    }

    /**
     * Uses schemaId for the replica id as well, so reads and writes go to the same place.
     */
    public DatabaseAccessControlProvider(int schemaId, RBACPrincipal owner, PrincipalManagementProvider pmp, Metrics metrics) {
        this(schemaId, schemaId, owner, pmp, metrics);
    }

    /**
     * Both DAOs get the same schema id, replica id, owner and metrics, so role definitions and
     * grants always come from the same source.
     */
    public DatabaseAccessControlProvider(int schemaId, int replicaId, RBACPrincipal owner, PrincipalManagementProvider pmp, Metrics metrics) {
        this.owner = owner;
        this.pmp = pmp;
        this.schema = QueryDSLDB.SCHEMA_RBAC;

        roleDefDAO = new RoleDefDAO(schemaId, replicaId, owner, metrics);
        grantedRoleDao = new GrantedRoleDAO(schemaId, replicaId, owner, metrics);
    }

    /**
     * Groups flat rows by role before storing them, e.g. rows (A, view), (A, edit), (B, view)
     * become A → {view, edit} and B → {view}; a role with no rows adds no entry.
     */
    private void buildRolePermissionCache(Set<RolePermission> permissions) {
        Map<UUID, Set<RolePermission>> temp = new HashMap<>();
        for (RolePermission rp : permissions) {
            // Appends to the role's set when one is already started, otherwise starts a new set
            // with this row.
            if (temp.containsKey(rp.role)) {
                temp.get(rp.role).add(rp);
            } else {
                Set<RolePermission> set = new HashSet<>();
                set.add(rp);
                temp.put(rp.role, set);
            }
        }

        // Each role present in the rows replaces any entry already cached for that role, so
        // partial row sets would overwrite complete ones.
        rolePermissionCache.putAll(temp);
    }

    /**
     * Starts with a copy of the requested permissions and removes the ones granted by each grant
     * level in turn (system, then domain, then grants on this exact target, then grants through
     * shared groups), returning true as soon as nothing remains. Null principal or target,
     * reaching the end with permissions left, or any exception all give false.
     */
    @Override
    public boolean hasAllPermissions(RBACPrincipal principal, RBACPrincipal target, Collection<PermissionType> permissions) {
        if (principal == null || target == null) {
            return false;
        }

        // ALL_PERMISSIONS contains every enum value, so the system principal passes for any
        // collection of permission types, including an empty one, without touching the caches.
        if (principal.equals(RBACPrincipal.SYSTEM)) {
            return ALL_PERMISSIONS.containsAll(permissions);
        }

        try {
            //Create a copy of the permissions that we are testing against
            //Check each role until we prove that the actor is authorized
            Set<PermissionType> remaining = new ConcurrentSkipListSet<>(permissions);

            //Reduce the set of permissions that we have by looking at every grant
            Consumer<GrantedRole> removeGrantedPermissions = (role) -> {
                try {
                    // On a cache miss Guava runs the loader and stores its result; a loader
                    // exception or a null result makes get throw, which the catch below handles.
                    remaining.removeAll(rolePermissionCache.get(role.getRoleId(), (() -> {
                        return roleDefDAO.getPermissionsForRole(role.getRoleId());
                    }))
                            .stream()
                            .map((item) -> {
                                // Tags that match no PermissionType become null and are dropped by
                                // the filter, so stale tags in the database never grant anything.
                                Optional<PermissionType> popt = PermissionType.getByTag(item.permission);

                                return popt.orElse(null);
                            })
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet()));
                } catch (Exception ex) {
                    Slf4jLoggerManager.getSystemLogger().warn("Caught exception while checking permissions.", ex);
                }
            };

            // System grants are not tied to a target, so they count for every target.
            Set<GrantedRole> roles = systemRoleCache.get(principal.getUuid(), (() -> {
                return grantedRoleDao.getSystemGrants(principal.getUuid());
            }));
            roles.stream()
                    .forEach(removeGrantedPermissions);

            if (remaining.size() == 0) {
                return true;
            }

            // Same-domain status decides between full domain grants and the cross-domain group
            // rule below, and is reused in the shared-group step.
            boolean sameDomain = principal.inSameDomain(target);

            if (sameDomain) {
                roles = domainRoleCache.get(principal.getUuid(), (() -> {
                    return grantedRoleDao.getDomainGrants(principal.getUuid());
                }));
                roles.stream().forEach(removeGrantedPermissions);
            } else {
                //Check if the actors domain has roles on the target
                Set<RBACPrincipal> groups = pmp.getGroups(target);
                // Cross-domain case: the target belongs to at least one group in the principal's
                // domain. For a user target only MONITOR_USERS is removed and domain roles are not
                // read; for any other target type the principal's full domain grants apply.
                // Example: principal in domain D, target user in domain E who is in group G owned
                // by D, so only MONITOR_USERS is removed.
                if (groups.stream().anyMatch(principal::inSameDomain)) {
                    if (target.getType() == PrincipalType.User) {
                        //They are a member of target's domain - remove the permission
                        remaining.remove(PermissionType.MONITOR_USERS);
                    } else {
                        roles = domainRoleCache.get(principal.getUuid(), (() -> {
                            return grantedRoleDao.getDomainGrants(principal.getUuid());
                        }));
                        roles.stream().forEach(removeGrantedPermissions);
                    }
                }

            }

            if (remaining.size() == 0) {
                return true;
            }

            //Then check on the specific principal
            roles = principalRoleCache.get(principal.uuid, (() -> {
                return grantedRoleDao.getPrincipalGrants(principal.uuid);
            }));
            roles
                    .stream().filter((r) -> {
                        return r.getTargetId().equals(target.getUuid());
                    }).forEach(removeGrantedPermissions);

            if (remaining.size() == 0) {
                return true;
            }

            //Then check groups
            Set<RBACPrincipal> targetGroups = pmp.getGroups(target);

            //Filter ourselves down to the set of shared groups
            Set<UUID> sharedGroups = pmp.getGroups(principal).stream()
                    .filter(targetGroups::contains)
                    .map(RBACPrincipal::getUuid)
                    .collect(Collectors.toSet());

            if (sharedGroups.size() > 0) {
                // A cross-domain user target that shares a group only gains MONITOR_USERS; in
                // every other case the principal's group grants count, but only those given in one
                // of the shared groups. Example: shared groups {G1}, group grants in G1 and G2, so
                // only the G1 grant applies.
                if (!sameDomain && target.getType() == PrincipalType.User) {
                    //They share a group with the target - remove the permission
                    remaining.remove(PermissionType.MONITOR_USERS);
                } else {
                    roles = groupRoleCache.get(principal.uuid, (() -> {
                        return grantedRoleDao.getGroupGrants(principal.uuid);
                    }));

                    roles.stream().filter((t) -> {
                        return sharedGroups.contains(t.getTargetId());
                    })
                            .forEach(removeGrantedPermissions);
                }
            }

            if (remaining.size() == 0) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while checking permissions.", ex);
        }
        return false;
    }

    @Override
    @SneakyThrows
    public Set<Role> getAllRoles() throws AccessControlException {
        try {
            return roleDefDAO.getAllRoles();
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Can't get all roles", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks the role up by its name through the DAO; query failures are reported as a 500
     * "db_error" like getAllRoles.
     */
    @Override
    @SneakyThrows
    public Optional<Role> getRole(String roleName) throws AccessControlException {
        try {
            return roleDefDAO.getByName(roleName);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Can't get role", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks the role up by UUID; same error mapping as the name lookup.
     */
    @Override
    @SneakyThrows
    public Optional<Role> getRole(UUID uuid) throws AccessControlException {
        try {
            return roleDefDAO.getById(uuid);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Can't get role", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the full set of permissions the principal holds on the target from the same four
     * grant levels as hasAllPermissions, but collects everything instead of stopping early. Where
     * hasAllPermissions removes MONITOR_USERS directly, this adds a synthetic DOMAIN_MEMBER or
     * MEMBER grant, then filters by permission scope. principal must be non-null because the
     * system check runs before the try; any later failure gives an empty set.
     */
    @Override
    public Set<PermissionType> getPermissions(RBACPrincipal principal, RBACPrincipal target) {
        //Check if this is the system user, return all the permissions
        if (principal.equals(RBACPrincipal.SYSTEM)) {
            return ALL_PERMISSIONS;
        }
        try {
            // The inner catch wraps every exception, checked or not, in a RuntimeException so the
            // single outer handler logs it and returns an empty set.
            try {
                Set<GrantedRole> grants = new HashSet<>();
                grants.addAll(systemRoleCache.get(principal.uuid, (() -> {
                    return grantedRoleDao.getSystemGrants(principal.uuid);
                })));

                Set<RBACPrincipal> targetGroups = pmp.getGroups(target);
                Set<RBACPrincipal> principalGroups = pmp.getGroups(principal);

                // Domain grants and the cross-domain group rule are considered only when both
                // principal types have a type id above zero; otherwise the method moves straight
                // on to principal and group grants.
                if (principal.getType().getTypeId() > 0 && target.getType().getTypeId() > 0) {
                    if (principal.inSameDomain(target)) {

                        grants.addAll(domainRoleCache.get(principal.uuid, (() -> {
                            return grantedRoleDao.getDomainGrants(principal.uuid);
                        })));

                    } else {
                        // Compares each target group's domain with the principal's domain
                        // directly, where hasAllPermissions calls inSameDomain.
                        if (targetGroups.stream().anyMatch((group) -> {
                            return group.getDomain().equals(principal.getDomain());
                        })) {
                            if (target.getType() == PrincipalType.User) {
                                // Adds a synthetic DOMAIN_MEMBER grant on the target, so the
                                // result gets whatever permissions that built-in role holds in the
                                // database rather than a fixed MONITOR_USERS.
                                grants.add(new GrantedRole(BuiltInRoles.DOMAIN_MEMBER.getUUID(), BuiltInRoles.DOMAIN_MEMBER.getName(), target.getUuid(), target.getName(), target.getType()));
                            } else {
                                grants.addAll(domainRoleCache.get(principal.uuid, (() -> {
                                    return grantedRoleDao.getDomainGrants(principal.uuid);
                                })));
                            }
                        }
                    }
                }

                // As in hasAllPermissions, the cached principal grants cover every target and are
                // narrowed to this target below.
                Set<GrantedRole> pGrants = principalRoleCache.get(principal.uuid, (() -> {
                    return grantedRoleDao.getPrincipalGrants(principal.uuid);
                }));

                //Retrieve only roles that are applicable to this user on the target
                for (GrantedRole gr : pGrants) {
                    if (gr.getTargetId().equals(target.uuid)) {
                        grants.add(gr);
                    }
                }

                // Group grants are loaded even when no group turns out to be shared; they are used
                // only in the shared-group branch.
                Set<GrantedRole> gGrants = groupRoleCache.get(principal.uuid, (() -> {
                    return grantedRoleDao.getGroupGrants(principal.uuid);
                }));

                //Filter ourselves down to the set of shared groups
                Set<UUID> allCommonGroup = principalGroups.stream()
                        .filter(targetGroups::contains)
                        .map(RBACPrincipal::getUuid)
                        .collect(Collectors.toSet());

                if (allCommonGroup.size() > 0) {
                    // The cross-domain test here compares domain values with equals; for a user
                    // target in another domain a shared group yields only the synthetic MEMBER
                    // grant and none of the principal's group grants.
                    if (!principal.getDomain().equals(target.getDomain()) && target.getType() == PrincipalType.User) {
                        grants.add(new GrantedRole(BuiltInRoles.MEMBER.getUUID(), BuiltInRoles.MEMBER.getName(), target.getUuid(), target.getName(), target.getType()));
                    } else {
                        //Filter down to all groups we share and we are allowed to see
                        for (GrantedRole role : gGrants) {
                            // Only grants given in one of the shared groups count, e.g. shared
                            // {G1} keeps a G1 grant and drops a G2 grant.
                            if (allCommonGroup.contains(role.getTargetId())) {
                                grants.add(role);
                            }
                        }
                    }
                }

                //Start by accumulating all of the permissions
                Set<UUID> roles = grants.stream().map(GrantedRole::getRoleId).collect(Collectors.toSet());
                // Grants are first reduced to distinct role ids, so a role granted at several
                // levels has its permissions loaded only once.
                Set<PermissionType> permissions = new HashSet<>();

                // Unlike hasAllPermissions, a failed load for one role escapes to the catch and
                // empties the whole result.
                for (UUID roleId : roles) {
                    Set<RolePermission> perms = rolePermissionCache.get(roleId, (() -> {
                        return roleDefDAO.getPermissionsForRole(roleId);
                    }));

                    for (RolePermission rp : perms) {
                        // Unknown tags are skipped rather than failing the lookup.
                        PermissionType.getByTag(rp.permission)
                                .ifPresent(permissions::add);
                    }
                }

                //Filter down by the permission scope
                return permissions.stream()
                        .filter(perm -> isUserPermittedScope(perm, principal, target))
                        .collect(Collectors.toSet());

            } catch (Exception ex) {
                //There was an issue talking with the cache or running the query
                throw new RuntimeException(ex);
            }
        } catch (RuntimeException ex) {
            // Logs with the principal's name and returns an empty set, so a database failure reads
            // as having no permissions.
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to retrieve permissions for user %s.", principal.getName()), ex);
            return Collections.emptySet();
        }
    }

    /**
     * Only permission types scoped to the System principal type are checked further; they are kept
     * only if the user also holds that same permission against the system principal. Unscoped
     * permissions and every other scope always pass, and the target is not used in the decision.
     */
    private boolean isUserPermittedScope(PermissionType perm, RBACPrincipal user, RBACPrincipal target) {
        if (perm.isPrincipalTypeScoped()) {
            switch (perm.getPrincipalTypeScope()) {
                case System:
                    // Goes back through hasAllPermissions with SYSTEM as the target, so the system
                    // principal itself always passes and other users need the permission through
                    // the grant levels that method checks.
                    return hasAllPermissions(user, RBACPrincipal.SYSTEM, perm);
                default:
                    break;

            }
        }

        //Item typescope or domain has no effect on principal permission
        return true;
    }

    /**
     * Lists the roles target holds in the given scope, but only when owner is the target itself
     * (compared by UUID) or holds EDIT_USER_ROLE on the target; otherwise the result is empty.
     * System and domain grants are read straight from the DAO, bypassing the caches, while user,
     * encoder and group scopes use the cached helpers. Hidden built-in roles are always removed
     * from the result.
     */
    @Override
    public Set<GrantedRole> getGrantedRoles(final RBACPrincipal owner, RBACPrincipal target, RBACPrincipal scope) {
        // The logger is looked up on each call from the runtime class.
        Logger LOGGER = LoggerFactory.getLogger(this.getClass());
        Set<GrantedRole> roles = Collections.emptySet();

        // owner here is the parameter, which shadows the field of the same name.
        if (owner.uuid.equals(target.uuid) || hasAllPermissions(owner, target, PermissionType.EDIT_USER_ROLE)) {
            //Getting authorization mappings
            switch (scope.getType()) {
                case System:
                    LOGGER.debug("Fetching system grants");
                    roles = getSystemGrants(target);
                    break;

                case Domain:
                    LOGGER.debug("Fetching domain grants");
                    roles = getDomainGrants(target);
                    break;

                case Encoder:
                case User:
                    // Passes the scope as the filter target, so only the target's grants on that
                    // specific user or encoder come back.
                    roles = getPrincipalRoles(target, scope);
                    break;

                case Group:
                    LOGGER.debug("Fetching group grants");
                    // Passes the scope as the group, so only grants given in that group come back.
                    roles = getGroupRoles(target, scope);
                    break;

                default:
                    // Reached only when the caller is authorized; an unauthorized caller with an
                    // unsupported scope type gets an empty set instead.
                    throw new IllegalArgumentException("Unable to cast target, returning empty set.");

            }
        }

        // BuiltInRoles.isHidden removes hidden built-in roles whatever path produced the set.
        return roles.stream().filter((gr) -> !BuiltInRoles.isHidden(gr.getRoleId()))
                .collect(Collectors.toSet());
    }

    /**
     * Asks the DAO for the UUIDs of principals of the given type that hold grants on target; a
     * QueryException is logged and gives an empty set.
     */
    @Override
    public Set<UUID> getPrincipalsWithGransOn(RBACPrincipal target, PrincipalType type) {
        try {
            return grantedRoleDao.getPrincipalsWithGransOn(target.getUuid(), type);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to fetch grants targeting %s", target.getName()), ex);
            return Collections.emptySet();
        }
    }

    /**
     * Asks the DAO for the grant UUIDs related to target for the given principal type; a
     * QueryException is logged and gives an empty set.
     */
    @Override
    public Set<UUID> getActorGrants(RBACPrincipal target, PrincipalType type) {
        try {
            return grantedRoleDao.getActorGrants(target.getUuid(), type);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to fetch grants for %s", target.getName()), ex);
            return Collections.emptySet();
        }
    }

    /**
     * Reads the requester's group grants from the cache and keeps only those given in the target
     * group; any exception, including a failed load, is logged and gives an empty set.
     */
    private Set<GrantedRole> getGroupRoles(RBACPrincipal principalRequestingRoleGrants, RBACPrincipal target) {
        try {
            Set<GrantedRole> roles = groupRoleCache.get(principalRequestingRoleGrants.uuid, (() -> {
                return grantedRoleDao.getGroupGrants(principalRequestingRoleGrants.uuid);
            }));

            /* Filter roles to ensure we are only feching assigned roles from the given target */
            return roles.stream().filter((item) -> item.getTargetId().equals(target.uuid)).collect(Collectors.toSet());
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to get roles for user %s", principalRequestingRoleGrants.getName()), ex);
        }

        return Collections.emptySet();
    }

    /**
     * Reads the requester's principal grants from the cache; a null target returns all of them,
     * otherwise only grants aimed at the target. Any exception is logged and gives an empty set.
     */
    private Set<GrantedRole> getPrincipalRoles(RBACPrincipal principalRequestingRoleGrants, RBACPrincipal target) {
        try {
            Set<GrantedRole> roles = principalRoleCache.get(principalRequestingRoleGrants.uuid, (() -> {
                return grantedRoleDao.getPrincipalGrants(principalRequestingRoleGrants.uuid);
            }));

            if (target != null) {
                roles = roles.stream().filter((item) -> item.getTargetId().equals(target.uuid)).collect(Collectors.toSet());
            }
            return roles;
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to get roles for user %s", principalRequestingRoleGrants.getName()), ex);
        }

        return Collections.emptySet();
    }

    /**
     * Uses the retrying lookup with retry enabled, so a cache miss gets exactly one database load;
     * a QueryException from that load is logged and gives an empty set.
     */
    @Override
    public Set<PermissionType> getPermissions(UUID roleId) {
        try {
            return getPermissions(roleId, roleDefDAO, true);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to get permissions for role %s", roleId), ex);
        }

        return Collections.emptySet();
    }

    /**
     * Loops until the role is cached: on a miss with retry still true it loads the role's rows,
     * stores them and clears retry, then checks again. Example: a role with rows is missed, loaded
     * and found on the second pass. A role with no rows gets no entry from
     * buildRolePermissionCache, so the second pass misses with retry false and returns an empty
     * set.
     */
    private Set<PermissionType> getPermissions(UUID roleId, RoleDefDAO roleDao, boolean retry) {
        Map<UUID, Set<RolePermission>> cachedPermissions;

        // getAllPresent with a single key returns a map of at most one entry; the loop keeps that
        // map so the set can be read after the loop ends.
        while (!(cachedPermissions = rolePermissionCache.getAllPresent(Collections.singletonList(roleId)))
                .containsKey(roleId)) {
            if (!retry) {
                return Collections.emptySet();
            }

            // Goes through buildRolePermissionCache instead of a plain put, so an empty row set
            // leaves the key absent.
            buildRolePermissionCache(roleDao.getPermissionsForRole(roleId));

            //prevent infinite loop
            retry = false;
        }

        // Cannot be null, because the loop only exits normally once the key is present.
        Set<RolePermission> permissions = cachedPermissions.get(roleId);
        // Tags with no matching PermissionType are dropped.
        return permissions.stream().map((permission) -> PermissionType.getByTag(permission.permission))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<PermissionType> getPermissions(Role role) {
        // Same lookup as the UUID form, including its single retry and empty-set fallback.
        return getPermissions(role.getUuid());
    }

    /**
     * Writes through the DAO and then drops only this role's permission entry; the grant caches
     * store roles, not permissions, so they need no change. A QueryException is logged and
     * swallowed, while BuiltInRoleException is declared and not caught here.
     */
    @Override
    public void addPermission(PermissionType type, UUID roleUuid) throws BuiltInRoleException {
        try {
            roleDefDAO.addPermission(type, roleUuid);
            rolePermissionCache.invalidate(roleUuid);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to add permission %s to role %s", type, roleUuid), ex);
        }
    }

    /**
     * Swaps the role's whole permission set in the DAO and drops its cached permissions; a
     * QueryException becomes a 500 "db_error".
     */
    @Override
    @SneakyThrows
    public void replacePermissions(Set<PermissionType> permissions, UUID roleId) throws AccessControlException {
        try {
            roleDefDAO.replacePermissions(permissions, roleId);
            rolePermissionCache.invalidate(roleId);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to set permission %s on role %s", permissions.toString(), roleId), ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public void replacePermissions(Set<PermissionType> permissions, Role role) throws AccessControlException {
        // Uses the role's UUID, so the same write, invalidation and error mapping apply.
        replacePermissions(permissions, role.getUuid());
    }

    @Override
    public void addPermission(PermissionType type, Role role) throws BuiltInRoleException {
        // Uses the role's UUID; errors are handled as in the UUID form.
        addPermission(type, role.getUuid());
    }

    /**
     * A false result from deletePermission means the role did not have the permission, and a 404
     * "permission_not_found_on_role" is thrown before the cache is touched. A QueryException is
     * only logged, so the caller sees success.
     */
    @Override
    @SneakyThrows
    public void removePermission(PermissionType type, UUID roleId) throws AccessControlException {
        try {
            if (!roleDefDAO.deletePermission(type, roleId)) {
                throw new AccessControlException("permission_not_found_on_role", Response.Status.NOT_FOUND);
            }
            rolePermissionCache.invalidate(roleId);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to remove permission %s from role %s", type, roleId), ex);
        }
    }

    @Override
    public void removePermission(PermissionType type, Role role) throws AccessControlException {
        // Uses the role's UUID, so the not-found check and error handling are the same.
        removePermission(type, role.getUuid());
    }

    /**
     * After deleting the role, drops its permission entry and clears every grant cache and the
     * permission map, because any principal may have held the role at any level. A QueryException
     * is logged and nothing is invalidated.
     */
    @Override
    public void removeRole(UUID roleId) throws BuiltInRoleException {
        try {
            roleDefDAO.delete(roleId);
            rolePermissionCache.invalidate(roleId);
            systemRoleCache.invalidateAll();
            domainRoleCache.invalidateAll();
            principalRoleCache.invalidateAll();
            groupRoleCache.invalidateAll();
            permissionsCache.invalidateAll();

        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to remove role %s.", roleId), ex);
        }

    }

    @Override
    public void removeRole(Role role) throws BuiltInRoleException {
        // Removes by the role's UUID, including the full cache clear.
        removeRole(role.getUuid());
    }

    /**
     * Inserts the role through the DAO without touching any cache; a QueryException is logged and
     * swallowed.
     */
    @Override
    public void addRole(Role r) {
        try {
            roleDefDAO.add(r);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to add role %s.", r.getName()), ex);
        }

    }

    /**
     * Updates the role definition only and leaves the caches alone; a QueryException becomes a 500
     * "db_error".
     */
    @Override
    @SneakyThrows
    public void updateRole(Role role) throws AccessControlException {
        try {
            roleDefDAO.update(role);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().error("Can't update role", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Chooses the grant level from the target's type: system and domain grants ignore the target,
     * user and encoder targets get a principal grant on that target, and a group target grants
     * through the principal's membership. Other target types match no case and nothing is written.
     */
    @Override
    public void grant(Role role, RBACPrincipal principal, RBACPrincipal target) {
        switch (target.getType()) {
            case System:
                grantSystemRole(role, principal);
                break;

            case Domain:
                grantDomainRole(role, principal);
                break;

            case Encoder:
            case User:
                grantPrincipalRole(role, principal, target);
                break;

            case Group:
                grantGroupRole(role, principal, target);
                break;
        }
    }

    /**
     * Same dispatch as the single form, for every role and principal pair in one call.
     */
    @Override
    public void grant(Set<Role> roles, Set<RBACPrincipal> principals, RBACPrincipal target) {
        switch (target.getType()) {
            case System:
                grantSystemRole(roles, principals);
                break;

            case Domain:
                grantDomainRole(roles, principals);
                break;

            case Encoder:
            case User:
                grantPrincipalRole(roles, principals, target);
                break;

            case Group:
                grantGroupRole(roles, principals, target);
                break;
        }
    }

    /**
     * The DAO swaps grants of the first role for the second; on success every grant cache is
     * cleared and true is returned. SQL or query failures are logged and return false. The
     * permission caches are not touched here.
     */
    @Override
    public boolean replace(Role uuid, Role replaceWith) {
        try {
            grantedRoleDao.replace(uuid, replaceWith);
            groupRoleCache.invalidateAll();
            domainRoleCache.invalidateAll();
            principalRoleCache.invalidateAll();
            systemRoleCache.invalidateAll();

            return true;
        } catch (SQLException | QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to grant role " + replaceWith.getName() + " in replacement for " + uuid.getName(), ex);
        }
        return false;
    }

    /**
     * The grantor parameter is the group: the principal's membership in that group is found and
     * the role is granted on the membership. A principal outside the group is logged and skipped.
     * Only the principal's group cache entry is dropped.
     */
    private void grantGroupRole(Role role, RBACPrincipal principal, RBACPrincipal grantor) {
        try {
            UUID membershipId = null;
            for (Membership ms : pmp.getMemberships(principal)) {
                if (ms.getGroupId().equals(grantor.getUuid())) {
                    membershipId = ms.getUuid();
                    break;
                }
            }

            if (membershipId == null) {
                Slf4jLoggerManager.getSystemLogger().warn("Principal " + principal.getName() + " is not a member of group " + grantor.getName() + ".");
                return;
            }

            grantedRoleDao.grantGroupRole(membershipId, role.getUuid());

            groupRoleCache.invalidate(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to grant role " + role.getName() + " to user " + principal.getName() + " on group " + grantor.getName());
        }
    }

    /**
     * Collects all memberships of all principals and keeps those in the group; if the count of
     * matching memberships differs from the count of principals (e.g. three principals but two
     * members), an unchecked CacheWriterException is thrown before anything is written. Only a
     * QueryException is caught here.
     */
    private void grantGroupRole(Set<Role> roles, Set<RBACPrincipal> principals, RBACPrincipal grantor) {
        try {
            Set<Membership> memberships = new HashSet<>();

            for (RBACPrincipal principal : principals) {
                memberships.addAll(pmp.getMemberships(principal));
            }

            Set<UUID> membershipIds = memberships.stream()
                    .filter((membership) -> {
                        return membership.getGroupId().equals(grantor.getUuid());
                    })
                    .map(Membership::getUuid)
                    .collect(Collectors.toSet());

            Set<UUID> roleIds = roles.stream().map(Role::getUuid).collect(Collectors.toSet());

            if (membershipIds.size() != principals.size()) {
                throw new CacheWriterException("Some principals are not a member of group " + grantor.getName() + ".");
            }

            // Writes the whole batch in one DAO call, then drops the group cache entries of
            // exactly the given principals.
            grantedRoleDao.grantGroupRole(membershipIds, roleIds);

            groupRoleCache.invalidateAll(
                    principals.stream()
                            .map(RBACPrincipal::getUuid)
                            .collect(Collectors.toSet()));

        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to grant roles to users on group " + grantor.getName());
        }
    }

    /**
     * Grants the role to the principal on the target, then drops the principal's grant entry and
     * its permission-map entry so the new grant shows on the next check.
     */
    private void grantPrincipalRole(Role role, RBACPrincipal principal, RBACPrincipal target) {
        try {
            grantedRoleDao.grantPrincipalRole(principal.getUuid(), role.getUuid(), target.getUuid());
            principalRoleCache.invalidate(principal.getUuid());
            permissionsCache.invalidate(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant principal role %s to user %s", role.getName(), principal.getName()), ex);
        }
    }

    /**
     * The user parameter is the target of the grants; principal and role ids are reduced to UUID
     * sets before one DAO call.
     */
    private void grantPrincipalRole(Set<Role> roles, Set<RBACPrincipal> principals, RBACPrincipal user) {
        try {
            Set<UUID> principalIds = principals.stream().map(RBACPrincipal::getUuid).collect(Collectors.toSet());
            Set<UUID> roleIds = roles.stream().map(Role::getUuid).collect(Collectors.toSet());

            grantedRoleDao.grantPrincipalRole(principalIds, roleIds, user.getUuid());
            principalRoleCache.invalidateAll(principalIds);
            permissionsCache.invalidateAll(principalIds);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant principal role  to users"), ex);
        }
    }

    @Override
    public void grantDomainRole(Role role, RBACPrincipal principal) {
        // Works on UUIDs, including the duplicate check.
        grantDomainRole(role.getUuid(), principal.getUuid());
    }

    @Override
    public void grantDomainRole(Set<Role> roles, Set<RBACPrincipal> principals) {
        // Reduced to UUID sets and handled by the bulk UUID form, so one existing grant blocks the
        // whole batch.
        Set<UUID> uIds = principals.stream().map(RBACPrincipal::getUuid).collect(Collectors.toSet());
        Set<UUID> rIds = roles.stream().map(Role::getUuid).collect(Collectors.toSet());
        grantDomainRoleUUID(rIds, uIds);
    }

    /**
     * Reads current domain grants straight from the DAO rather than the cache, so a grant made
     * within the last minute is not missed. An existing grant of the same role throws a local
     * SQLException, which the catch logs, and nothing is written; otherwise the grant is stored
     * and the user's domain cache entry dropped.
     */
    @Override
    public void grantDomainRole(UUID roleUuid, UUID userUuid) {
        try {
            /*
            Check if user already has role granted
             */
            Set<GrantedRole> roles = grantedRoleDao.getDomainGrants(userUuid);
            for (GrantedRole role : roles) {
                if (roleUuid.equals(role.getRoleId())) {
                    // The SQLException only routes to the shared catch; no database error has
                    // happened.
                    throw new SQLException("Domain role already granted.");
                }
            }  
            /*
            Add the role
             */
            grantedRoleDao.grantDomainRole(userUuid, roleUuid);
            domainRoleCache.invalidate(userUuid);
        } catch (QueryException | SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant domain role %s to user %s", roleUuid, userUuid), ex);
        }
    }

    /**
     * If any user already holds any of the roles at domain level, the whole batch is skipped.
     * Example: users {u1, u2}, roles {r}, u2 already has r, so u1 gets nothing either.
     */
    @Override
    public void grantDomainRoleUUID(Set<UUID> roleUuids, Set<UUID> userUuids) {
        try {
            /*
            Check if user already has role granted
             */
            for (UUID userUuid : userUuids) {
                Set<GrantedRole> roles = grantedRoleDao.getDomainGrants(userUuid);
                for (GrantedRole role : roles) {
                    if (roleUuids.contains(role.getRoleId())) {
                        throw new SQLException("Domain role already granted.");
                    }
                }
            }
            /*
            Add the roles
             */
            grantedRoleDao.grantDomainRole(userUuids, roleUuids);
            // Drops cached domain grants only for the users in the batch.
            domainRoleCache.invalidateAll(userUuids);
        } catch (QueryException | SQLException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant domain roles to users"), ex);
        }
    }

    /**
     * Only administrators or principals of type ExternalApplication can receive a system role;
     * anyone else is logged and nothing is written. On success only the user's system cache entry
     * is dropped.
     */
    @Override
    public void grantSystemRole(Role role, RBACPrincipal user) {
        try {
            if (user.isAdministrator() || user.getType().equals(PrincipalType.ExternalApplication)) {
                grantedRoleDao.grantSystemRole(user.getUuid(), role.getUuid());
                systemRoleCache.invalidate(user.getUuid());
            } else {
                Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant system role %s to user %s. User is not an administrator.", role.getName(), user.getName()));
            }
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant system role %s to user %s", role.getName(), user.getName()), ex);
        }
    }

    /**
     * Stricter than the single form: every user must be an administrator, with no
     * ExternalApplication exception, and a single non-administrator ends the call before any
     * write.
     */
    @Override
    public void grantSystemRole(Set<Role> roles, Set<RBACPrincipal> users) {
        try {
            Set<UUID> principalIds = new HashSet<>();
            for (RBACPrincipal p : users) {
                if (p.isAdministrator()) {
                    principalIds.add(p.getUuid());
                } else {
                    Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant system roles to users. User is not an administrator."));
                    return;
                }

            }

            Set<UUID> roleIds = roles.stream().map((role) -> role.getUuid()).collect(Collectors.toSet());

            grantedRoleDao.grantSystemRole(principalIds, roleIds);
            systemRoleCache.invalidateAll(principalIds);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to grant system roles to users"), ex);
        }
    }

    @Override
    public void revoke(Role role, RBACPrincipal principal, RBACPrincipal target) throws AccessControlException {
        // Revokes one role from one principal with autoRemoveMembership on, so the membership
        // check in the bulk form applies.
        revoke(Collections.singleton(role), Collections.singleton(principal), target, true);
    }

    /**
     * With autoRemoveMembership on, first collects the visible roles each principal still holds in
     * the target scope. If that set is non-empty and MEMBER is among the roles to revoke, the call
     * returns without revoking anything. Example: revoking {MEMBER} from a user who also holds an
     * editor role in a group leaves both in place. Otherwise each role is revoked from each
     * principal at the level matching the target's type.
     */
    @Override
    public void revoke(Set<Role> roles, Set<RBACPrincipal> principals, RBACPrincipal target, boolean autoRemoveMembership) throws AccessControlException {
        /*
        Sometimes when revoking roles, the membership role should also be removed 
        In domain we will remove user membership if no other privileges exist
         */
        if (autoRemoveMembership) {
            Set<GrantedRole> remainingRoles = new HashSet<>();
            principals.stream().map((principal) -> {
                // Passing the principal as both owner and target makes getGrantedRoles pass its
                // UUID-equality check without a permission lookup.
                return getGrantedRoles(principal, principal, target);
            }).forEach((roleResult) -> {
                remainingRoles.addAll(roleResult);
            });

            boolean hasRolesLeftNotIncludingMembership = !remainingRoles.isEmpty();
            // MEMBER is matched by UUID against the built-in role.
            boolean requestedToRevokeMembership = roles.stream().anyMatch((role) -> role.getUuid().equals(BuiltInRoles.MEMBER.getUUID()));

            /*
            If user has specific roles other than domain membership - do not revoke anything.
             */
            if (hasRolesLeftNotIncludingMembership && requestedToRevokeMembership) {
                return;
            }
        }
        /*
        Revoke list of roles for each user specified
         */
        for (Role role : roles) {
            for (RBACPrincipal principal : principals) {
                // Target types with no case here are skipped silently for every pair.
                switch (target.getType()) {
                    case System:
                        revokeSystemRole(role, principal);
                        break;
                    case Domain:
                        revokeDomainRole(role, principal);
                        break;
                    case Encoder:
                    case User:
                        revokePrincipalRole(role, principal, target);
                        break;
                    case Group:
                        revokeGroupRole(role, principal, target);
                        break;
                }
            }
        }
    }

    /**
     * A principal that is not in the group is skipped with no log; otherwise the grant is removed
     * from that membership and the principal's group cache entry dropped.
     */
    private void revokeGroupRole(Role role, RBACPrincipal principal, RBACPrincipal grantor) {
        try {
            UUID membershipId = null;
            for (Membership ms : pmp.getMemberships(principal)) {
                if (ms.getGroupId().equals(grantor.getUuid())) {
                    membershipId = ms.getUuid();
                    break;
                }
            }

            if (membershipId == null) {
                //Just ignore if the user is not in the group
                return;
            }
            grantedRoleDao.revokeGroupRole(membershipId, role.getUuid());
            groupRoleCache.invalidate(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to revoke role " + role.getName() + " from user " + principal.getName() + " in group " + grantor.getName());
        }
    }

    /**
     * The grantor parameter is the target the grant was given on; both the principal-grant and
     * permission-map entries for the principal are dropped.
     */
    private void revokePrincipalRole(Role role, RBACPrincipal principal, RBACPrincipal grantor) {
        try {
            grantedRoleDao.revokePrincipalRole(principal.getUuid(), role.getUuid(), grantor.getUuid());
            principalRoleCache.invalidate(principal.getUuid());
            permissionsCache.invalidate(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to revoke role %s from user %s", role.getName(), principal.getName()), ex);
        }
    }

    /**
     * The DAO takes the user before the role, the reverse of this method's parameters; only the
     * user's domain cache entry is dropped.
     */
    @Override
    public void revokeDomainRole(UUID role, UUID user) {
        try {
            grantedRoleDao.revokeDomainRole(user, role);
            domainRoleCache.invalidate(user);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to revoke role %s from user %s", role, user), ex);
        }
    }

    @Override
    public void revokeDomainRole(Role role, RBACPrincipal principal) {
        // Revokes by UUIDs.
        revokeDomainRole(role.getUuid(), principal.getUuid());
    }

    /**
     * When the role is ADMINISTRATOR, looks up the user principals holding it at system level; if
     * there is exactly one and it is the principal being revoked, throws 403
     * "can_not_remove_last_admin_user". Example: admins {a} and revoking from a is refused; admins
     * {a, b} lets either go. The AccessControlException is not a QueryException, so it reaches the
     * caller.
     */
    @Override
    @SneakyThrows
    public void revokeSystemRole(UUID roleId, UUID principalId) throws AccessControlException {
        try {
            /*
             * Check to see if we are trying to remove the last system admin
             */
            if (roleId.equals(BuiltInRoles.ADMINISTRATOR.getUUID())) {
                Set<RBACPrincipal> admins = getPrincipalsWithRole(BuiltInRoles.ADMINISTRATOR.getUUID(), PrincipalType.User, RBACPrincipal.SYSTEM);

                if (admins.size() == 1) {
                    RBACPrincipal lastAdmin = admins.iterator().next();
                    if (lastAdmin.getUuid().equals(principalId)) {
                        throw new AccessControlException("can_not_remove_last_admin_user", Response.Status.FORBIDDEN);
                    }
                }
            }

            // Only the principal's system cache entry is dropped after the revoke.
            grantedRoleDao.revokeSystemRole(principalId, roleId);
            systemRoleCache.invalidate(principalId);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder("Failed to revoke role ").append(roleId).append(" from user ").append(principalId).append(" on the system.").toString(), ex);
        }
    }

    @Override
    public void revokeSystemRole(Role role, RBACPrincipal principal) throws AccessControlException {
        // Revokes by UUIDs, so the last-administrator guard applies.
        revokeSystemRole(role.getUuid(), principal.getUuid());
    }

    /**
     * Reads domain grants straight from the DAO, bypassing the cache, so role listings show writes
     * at once; a QueryException gives an empty set.
     */
    private Set<GrantedRole> getDomainGrants(RBACPrincipal principal) {
        try {
            return grantedRoleDao.getDomainGrants(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder("Failed to fetch domain roles for user ").append(principal.getName()).toString(), ex);
            return Collections.emptySet();
        }
    }

    /**
     * Same as the domain helper, for system grants: read from the DAO directly, empty on a
     * QueryException.
     */
    private Set<GrantedRole> getSystemGrants(RBACPrincipal principal) {
        try {
            return grantedRoleDao.getSystemGrants(principal.getUuid());
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder("Failed to fetch domain roles for user ").append(principal.getName()).toString(), ex);
            return Collections.emptySet();
        }
    }

    /**
     * Works in two steps. If the requestor is in the administrators domain and one of its system
     * roles carries the required permission tag, every principal of the target type is returned.
     * Otherwise visibility is built from domain grants (the requestor's whole domain), principal
     * grants (named targets) and group grants (members of the named groups). A failure in the
     * first step is logged and the second step still runs; a failure in the second returns an
     * empty set.
     */
    @Override
    public Set<RBACPrincipal> getAllPermitted(RBACPrincipal requestor, PermissionType requiredPermission, PrincipalType targetType) {
        boolean has = false;
        try {
            //Check that they have the right privileges via their system roles
            Set<GrantedRole> roles = new HashSet<>();

            // Requestors outside the administrators domain leave roles empty, so the first step
            // cannot succeed for them.
            if (requestor.getDomain().equals(RBACPrincipal.ADMINISTRATORS_UUID)) {
                roles = systemRoleCache.get(requestor.uuid, (() -> {
                    return grantedRoleDao.getSystemGrants(requestor.uuid);
                }));
            }

            Set<UUID> requestedRoles = roles.stream().map((item) -> item.getRoleId()).collect(Collectors.toSet());
            // getAllPresent returns only roles already cached; if any are missing, all requested
            // roles are loaded in bulk and read again. Example: roles {A, B} with only A cached
            // gives 1 ≠ 2, so both are reloaded. A role with no permission rows never gets an
            // entry and triggers this reload on every call.
            Map<UUID, Set<RolePermission>> permissions = rolePermissionCache.getAllPresent(requestedRoles);

            // Go straight to the database
            if (requestedRoles.size() != permissions.size()) {
                buildRolePermissionCache(roleDefDAO.getPermissionsForRoles(requestedRoles));
                permissions = rolePermissionCache.getAllPresent(requestedRoles);
            }

            // Compares raw tag strings with the required permission's tag rather than mapping tags
            // to PermissionType.
            has = permissions.values().stream().flatMap(Collection::stream)
                    .anyMatch((item) -> item.permission.equals(requiredPermission.getTag()));
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder("Failed to fetch all visible ").append(targetType.getTypeString()).append(" for ").append(requestor.getName()).append(" on the system.").toString(), ex);
        }
        if (has) {
            return pmp.getAllPrincipals(targetType);
        }

        try {
            // Retrieve the list of allowed target uuids
            boolean viewAll = false;
            Set<UUID> groupMembers = new HashSet<>();
            Set<UUID> allowedUuids = new HashSet<>();
            // All three grant sets go through the caches; a loader failure jumps to the catch and
            // empties the result.
            Set<GrantedRole> domainRoles = domainRoleCache.get(requestor.uuid, (() -> {
                return grantedRoleDao.getDomainGrants(requestor.uuid);
            }));

            Set<GrantedRole> groupRoles = groupRoleCache.get(requestor.uuid, (() -> {
                return grantedRoleDao.getGroupGrants(requestor.uuid);
            }));

            Set<GrantedRole> principalRoles = principalRoleCache.get(requestor.uuid, (() -> {
                return grantedRoleDao.getPrincipalGrants(requestor.uuid);
            }));

            //Perform a delta on the cache set to only add uncached permissions, hits the database if any grant is uncached
            Set<UUID> allRoles = Stream.of(domainRoles.stream(), groupRoles.stream(), principalRoles.stream())
                    .flatMap(Function.identity())
                    .map((item) -> item.getRoleId())
                    .collect(Collectors.toSet());
            // Same missing-role check as the first step; after the bulk load the loops below read
            // the cache again.
            Map<UUID, Set<RolePermission>> permissions = rolePermissionCache.getAllPresent(allRoles);

            //Go straight to the database
            if (allRoles.size() != permissions.size()) {
                // The loops below use getIfPresent and treat a role that is still absent as having
                // no permissions.
                buildRolePermissionCache(roleDefDAO.getPermissionsForRoles(allRoles));
            }

            /*
            If domain roles grant the permission - user can see all principals of this type in his domain
             */
            outerloop:
            for (GrantedRole role : domainRoles) {
                // One domain role carrying the tag is enough to see every principal of the target
                // type in the requestor's own domain, so the search stops at the first match.
                Set<RolePermission> permissionsFromRole = Optional.ofNullable(rolePermissionCache.getIfPresent(role.getRoleId())).orElse(Collections.emptySet());
                for (RolePermission permission : permissionsFromRole) {
                    if (permission.permission.equals(requiredPermission.getTag())) {
                        viewAll = true;
                        break outerloop;
                    }
                }
            }

            /*
            If targetType (Group/User) is specifically granted - return those principals
             */
            for (GrantedRole role : principalRoles) {
                // Each principal grant whose role carries the tag makes that grant's target
                // visible.
                Set<RolePermission> ifPresent = Optional.ofNullable(rolePermissionCache.getIfPresent(role.getRoleId())).orElse(Collections.emptySet());

                for (RolePermission permission : ifPresent) {
                    if (permission.permission.equals(requiredPermission.getTag())) {
                        allowedUuids.add(role.getTargetId());
                    }
                }
            }

            /*
            If user is in a group that is allowed to see another group - they can see all users in it.
             */
            for (GrantedRole role : groupRoles) {
                // Here the target id is a group; each such group's members of the target type are
                // added after the main loop.
                Set<RolePermission> ifPresent = Optional.ofNullable(rolePermissionCache.getIfPresent(role.getRoleId())).orElse(Collections.emptySet());

                for (RolePermission permission : ifPresent) {
                    if (permission.permission.equals(requiredPermission.getTag())) {
                        groupMembers.add(role.getTargetId());
                    }
                }
            }

            /*
            Return a list of allowed objects (users/groups) by uuid to the user
             */
            Set<RBACPrincipal> returnVal = new HashSet<>();
            // A principal is added if viewAll holds and it shares the requestor's domain, or if it
            // was named by a principal grant; the result set absorbs duplicates.
            for (RBACPrincipal p : pmp.getAllPrincipals(targetType)) {
                if (viewAll && requestor.getDomain().equals(p.getDomain())) {
                    returnVal.add(p);
                }

                if (allowedUuids.contains(p.getUuid())) {
                    returnVal.add(p);
                }

            }

            for (UUID memberGroup : groupMembers) {
                Set<RBACPrincipal> members = pmp.getMembers(memberGroup);
                // Members are kept only when their type equals the requested target type.
                members.stream().filter(g -> (targetType == g.getType())).forEach(returnVal::add);
            }
            return returnVal;
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().warn(new StringBuilder("Failed to fetch all visible ").append(targetType.getTypeString()).append(" for ").append(requestor.getName()).append(" on the system.").toString(), ex);
            // Any failure in the second step is logged and yields an empty, mutable set.
            return new HashSet<>();
        }
    }

    /**
     * Only the System scope type is supported; any other scope type throws a RuntimeException.
     */
    @Override
    public Set<RBACPrincipal> getPrincipalsWithRole(UUID roleId, PrincipalType type, RBACPrincipal domain) throws AccessControlException {
        /*
         * Only system roles are supported here
         */
        switch (domain.getType()) {
            case System:
                return getPrincipalsWithSystemRole(roleId, type);
            default:
                throw new RuntimeException("Not Implemented");
        }
    }

    @SneakyThrows
    public Set<RBACPrincipal> getPrincipalsWithSystemRole(UUID roleId, PrincipalType type) throws AccessControlException {
        try {
            return grantedRoleDao.getPrincipalsWithSystemRole(roleId, type);
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to fetch principals with system roles", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    @SneakyThrows
    public long getRoleUseCount(UUID roleId) throws AccessControlException {
        try {
            long count = 0L;
            count += grantedRoleDao.getPrincipalsWithSystemRoleCount(roleId);
            count += grantedRoleDao.getPrincipalsWithDomainRoleCount(roleId);
            count += grantedRoleDao.getPrincipalsWithPrincipalRoleCount(roleId);
            count += grantedRoleDao.getMembershipsWithGroupRoleCount(roleId);
            return count;
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to fetch used count for role", ex);
            throw new AccessControlException("db_error", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public Set<RBACPrincipal> applyVisibility(RBACPrincipal owner, Set<RBACPrincipal> principals) {
        return principals.stream().filter((principal) -> {
            if (principal.getType().equals(PrincipalType.Domain) && !RBACPrincipal.ADMINISTRATORS_UUID.equals(principal.getUuid())) {
                return hasAllPermissions(owner, principal, PermissionType.MONITOR_DOMAIN);
            } else if (principal.getType().equals(PrincipalType.User)) {
                return hasAllPermissions(owner, principal, PermissionType.MONITOR_USERS);
            } else if (principal.getType().equals(PrincipalType.Group)) {
                return hasAllPermissions(owner, principal, PermissionType.MONITOR_GROUPS);
            } else if (principal.getType().equals(PrincipalType.Encoder)) {
                return hasAllPermissions(owner, principal, PermissionType.MONITOR_ENCODERS);
            }
            return false;
        }).collect(Collectors.toSet());
    }

    @Override
    public void handleGrantRoleRequest(Role roleReplacement, RBACPrincipal subject, RBACPrincipal scope, RBACPrincipal executor, HttpServletRequest req) throws AccessControlException {
        /* Adds requested role for the subject in the target scope */
        grant(roleReplacement, subject, scope);

        /* Grant the default member role */
        grant(getRole(BuiltInRoles.MEMBER.getName()).orElseThrow(AccessControlException::new), subject, scope);

        // Stays empty for scope types with no case below, such as User.
        String auditType = "";

        switch (scope.getType()) {
            case System:
                auditType = "GRANT_SYSTEM_ROLES";
                break;
            case Domain:
                auditType = "GRANT_DOMAIN_ROLES";
                break;
            case Group:
                auditType = "GRANT_GROUP_ROLES";
                break;
            case Encoder:
                auditType = "GRANT_ENCODER_ROLES";
                break;
        }

        // Records the subject, scope, the requested role (not MEMBER), the executor and the
        // request, which is wrapped in Optional because it may be null.
        AuditLog.log(AuditLog.AuditLogType.USER_CHANGE,
                new UserDomainChangeMetaData(auditType, Collections.singleton(subject),
                        scope, Collections.singleton(roleReplacement), executor, Optional.ofNullable(req)));

    }

    @Override
    public void handleRevokeRoleRequest(Role role, RBACPrincipal subject, RBACPrincipal scope, RBACPrincipal executor, HttpServletRequest req) throws AccessControlException {
        /* Revokes requested role for the subject in the target scope */
        revoke(role, subject, scope);

        /* Check to see if the member role has to be removed */
        Set<GrantedRole> specialGrants = getGrantedRoles(RBACPrincipal.SYSTEM, subject, scope);
        // MEMBER is compared by UUID, with Objects.equals so a null role id does not throw.
        specialGrants = specialGrants.stream().filter((grantedRole) -> {
            return !Objects.equals(grantedRole.getRoleId(), BuiltInRoles.MEMBER.getUUID());
        }).collect(Collectors.toSet());

        /* Revoke the default member role */
        if (specialGrants.size() == 0) {
            // This goes through the single-role revoke, so revoke's own membership check runs for
            // the MEMBER role too.
            revoke(getRole(BuiltInRoles.MEMBER.getName()).orElseThrow(AccessControlException::new), subject, scope);
        }

        // As in the grant handler, scope types with no case, such as User, leave the audit type
        // empty.
        String auditType = "";

        switch (scope.getType()) {
            case System:
                auditType = "REVOKE_SYSTEM_ROLES";
                break;
            case Domain:
                auditType = "REVOKE_DOMAIN_ROLES";
                break;
            case Group:
                auditType = "REVOKE_GROUP_ROLES";
                break;
            case Encoder:
                auditType = "REVOKE_ENCODER_ROLES";
                break;
        }

        AuditLog.log(AuditLog.AuditLogType.USER_CHANGE,
                new UserDomainChangeMetaData(auditType, Collections.singleton(subject),
                        scope, Collections.singleton(role), executor, Optional.ofNullable(req)));

    }
}
