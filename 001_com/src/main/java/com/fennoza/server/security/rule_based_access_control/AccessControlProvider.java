package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import com.fennoza.server.data.BuiltInRoleException;

/**
 * Argument order differs between methods. grant and revoke take (role, principal, actor).
 * getGrantedRoles takes (actor, principal, owner). getPermissions takes (principal, actor). Match
 * each signature exactly, since swapping principal and actor still compiles. Lookups by name or
 * UUID return Optional rather than null. Most mutators have paired overloads taking Role objects
 * or UUIDs.
 */
public interface AccessControlProvider {

    /**
     * Check if principal has all permissions
     * @param principal
     * @param actor
     * @param permissions
     * @return
     */
    boolean hasAllPermissions(RBACPrincipal principal, RBACPrincipal actor, Collection<PermissionType> permissions);

    /**
     * Check if principal has all permissions
     * @param principal
     * @param actor
     * @param permissions
     * @return
     */
    default boolean hasAllPermissions(RBACPrincipal principal, RBACPrincipal actor, PermissionType... permissions) {

        // The varargs form converts the array with Permission.permissions and delegates to the
        // collection overload. Implementations only need to provide the collection version.
        return hasAllPermissions(principal, actor, Permission.permissions(permissions));
    }


    /**
     * Returns all roles
     */    
    Set<Role> getAllRoles() throws AccessControlException;


    /**
     * Return specific role
     * Note that role will never be null, but may not exist
     */    
    Optional<Role> getRole(String name) throws AccessControlException;


    /**
     * Return specific role
     * Note that role will never be null, but it may not exist
     */    
    Optional<Role> getRole(UUID uuid) throws AccessControlException;


    /**
     * Return permissions for principal on particular actor
     * @param principal
     * @param actor
     * @return
     */
    Set<PermissionType> getPermissions(RBACPrincipal principal, RBACPrincipal actor);

    /**
     * Return granted roles for actor on particular principal
     *
     * @param actor
     * @param principal
     * @param owner
     * @return
     */
    Set<GrantedRole> getGrantedRoles(RBACPrincipal actor, RBACPrincipal principal, RBACPrincipal owner);


    /**
     * Return all principals on which actor is granted
     * @param actor
     * @param principalType
     * @return
     */
    Set<UUID> getPrincipalsWithGransOn(RBACPrincipal actor, PrincipalType principalType);


    /**
     * Return all actors granted on principal
     * @param principal
     * @param actorType
     * @return
     */
    Set<UUID> getActorGrants(RBACPrincipal principal, PrincipalType actorType);


    /**
     * Return all permissions for role
     */    
    Set<PermissionType> getPermissions(Role role);


    /**
     * Return all permissions for role with id uuid
     */        
    Set<PermissionType> getPermissions(UUID uuid);






    /**
     * Add new permissions to resource identified by uuid
     */        
    void addPermission(PermissionType permissionType, UUID role) throws BuiltInRoleException;


    /**
     * Add new permissions to resource
     */        
    void addPermission(PermissionType permissionType, Role role) throws BuiltInRoleException;


    /**
     * Set permissions of single role
     */        
    void replacePermissions(Set<PermissionType> permissions, UUID role) throws BuiltInRoleException, AccessControlException;

    /**
     * Set permissions of single role
     */            
    void replacePermissions(Set<PermissionType> permissions, Role role) throws BuiltInRoleException, AccessControlException;


    /**
     * Remove permission from single role
     */            
    void removePermission(PermissionType permissionType, Role role) throws BuiltInRoleException, AccessControlException;

    /**
     * Remove permission from role
     */            
    void removePermission(PermissionType permissionType, UUID role) throws BuiltInRoleException, AccessControlException;

    /**
     * Remove role
     */            
    void removeRole(Role role) throws BuiltInRoleException;


    /**
     * Remove role
     */            
    void removeRole(UUID role) throws BuiltInRoleException;


    /**
     * Add new role
     *
     */    
    void addRole(Role role);


    /**
     * update role name and permissions
     */            
    void updateRole(Role role) throws BuiltInRoleException, AccessControlException;


    /**
     * Grant role to actor on principal
     * @param role
     * @param principal
     * @param actor
     */
    void grant(Role role, RBACPrincipal principal, RBACPrincipal actor);

    /**
     * Grant roles on principals
     * @param actor
     * @param principal
     * @param roles
     */
    void grant(Set<Role> roles, Set<RBACPrincipal> principal, RBACPrincipal actor);


    /**
     * Replace oldRole with new one
     *
     */    
    boolean replace(Role oldRole, Role newRole);


    /**
     * Grant domain role
     */                
    void grantDomainRole(Role role, RBACPrincipal principal);


    /**
     * Grant domain role
     */                
    void grantDomainRole(Set<Role> roles, Set<RBACPrincipal> principal);

    /**
     * Grant role to user
     */        
    void grantDomainRole(UUID role, UUID user);

    /**
     * Grant domain roles to users
     */        
    void grantDomainRoleUUID(Set<UUID> roles, Set<UUID> users);


    /**
     * Grant system role
     * @param role
     * @param principal
     */
    void grantSystemRole(Role role, RBACPrincipal principal);

    /**
     * Grant system roles on system principals
     * @param roles
     * @param principal
     */
    void grantSystemRole(Set<Role> roles, Set<RBACPrincipal> principal);


    /**
     * Revoke role (please refer to grant)
     *
     * @param role
     * @param principal
     * @param actor
     */
    void revoke(Role role, RBACPrincipal principal, RBACPrincipal actor) throws AccessControlException;

    /**
     * Revoke roles (please refer to grant)
     *
     * @param role
     * @param principal
     * @param actor
     * @param force if true, roles are removed regardless of their validity (domain x actor)
     */
    void revoke(Set<Role> role, Set<RBACPrincipal> principal, RBACPrincipal actor, boolean force) throws AccessControlException;


    /**
     * Revoke role (please refer to grantDomainRole)     
     */            
    void revokeDomainRole(Role role, RBACPrincipal principal);

    /**
     * Revoke role from user (see grantDomainRole)     
     */            
    void revokeDomainRole(UUID role, UUID user);


    /**
     * Revoke system role
     *
     * @param role
     * @param principal
     */
    void revokeSystemRole(Role role, RBACPrincipal principal) throws AccessControlException;

    /**
     * Revoke system role from user (see grantSystemRole)
     */            
    void revokeSystemRole(UUID role, UUID user) throws AccessControlException;


    /**
     * Return all principals on which principalType is permitted with permission
     */    
    Set<RBACPrincipal> getAllPermitted(RBACPrincipal principalType, PermissionType permission, PrincipalType visibility);


    /**
     * Return principals with given role (combination of domain principal and actor)
     * @param uuid
     * @return
     */    
    Set<RBACPrincipal> getPrincipalsWithRole(UUID uuid, PrincipalType type, RBACPrincipal actor) throws AccessControlException;


    /**
     * Count of all grants with specified role
     */
    long getRoleUseCount(UUID role) throws AccessControlException;


    /**
     * Apply actor's visibility on set of principals
     */
    Set<RBACPrincipal> applyVisibility(RBACPrincipal head, Set<RBACPrincipal> collect);


    /**
     *
     * Additional handling of grant Request
     * @param request
     */
    void handleGrantRoleRequest(Role role, RBACPrincipal principal, RBACPrincipal actor, RBACPrincipal owner, HttpServletRequest request) throws AccessControlException;

    /**
     *
     * Additional handling of revoke Request
     */
    void handleRevokeRoleRequest(Role role, RBACPrincipal principal, RBACPrincipal actor, RBACPrincipal owner, HttpServletRequest request) throws AccessControlException;
}
