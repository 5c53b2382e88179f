/*
 * Serves the /roles endpoints to list, read, create, update, delete, replace, export and import
 * roles, and hands /{roleName}/permissions to RolePermissionsResource. Per-request injected state
 * ties them together: TargetedRole gives the role addressed by the path, AccessControlProvider
 * does lookups and storage, UniqueIDService supplies ids for new roles, and the validator checks
 * request bodies. Single-role endpoints pass an AccessControlException on with its own status and
 * reason. Listing and export instead log it and answer 500 "internal_server_error". Hidden roles
 * are left out of both listing and export.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.server.data.BuiltInRoleException;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.role.RoleAndPermissions;
import com.fennoza.server.webservices.rest.model.role.RoleInfo;
import com.fennoza.server.webservices.rest.request.RBACCRUDRequest;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.request.TargetedRole;
import com.fennoza.server.webservices.rest.service.PermissionsValidationService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path("/roles")
public class RolesResource {

    @Context
    private TargetedRole targetedRole;

    @Context
    private AccessControlProvider provider;

    @Context
    private UniqueIDService idService;

    @Context
    private PermissionsValidationService validator;

    /**
     * Used only by importRoles, to check whether the caller holds EDIT_ROLE before an existing
     * role is overwritten.
     */
    @Context
    private SecurityContext securityContext;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public List<RoleInfo> getAllRoles() {

        try {
            // The stream lambda cannot throw the checked AccessControlException, so failures
            // inside it are turned into RestErrorException there. The outer catch covers
            // getAllRoles itself.
            return provider.getAllRoles().stream()
                    .filter(role -> !role.getHidden())
                    .map(role -> {
                        try {
                            // One getRoleUseCount call is made per visible role, and its result is
                            // paired with the role in a RoleInfo.
                            return new RoleInfo(role, provider.getRoleUseCount(role.getUuid()));
                        } catch (AccessControlException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Caught exception", e);
                            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
                        }
                    })
                    .collect(Collectors.toList());
        } catch (AccessControlException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }
    }

    @GET
    @Path("/{roleName}")
    @Produces({MediaType.APPLICATION_JSON})
    public RoleInfo getRole() {
        // No path parameter is read here; the role addressed by {roleName} is taken from
        // targetedRole.
        Role role = targetedRole.getRole();

        long roleUseCount;
        try {
            roleUseCount = provider.getRoleUseCount(role.getUuid());
        } catch (AccessControlException e) {
            throw RestErrorException.build(e.status, e.reason);
        }

        return new RoleInfo(role, roleUseCount);
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.CREATE_ROLE, targetType = TargetType.SYSTEM)
    public Response createRole(RBACCRUDRequest request) {
        List errors;

        // The whole request is validated before any lookup, so an invalid body never reaches the
        // name check.
        errors = validator.validateRole(request);

        if (errors.isEmpty()) {

            try {
                Optional<Role> role = provider.getRole(request.getName());

                if (role.isPresent()) {
                    // Thrown inside the try, but only AccessControlException is caught there, so
                    // this 409 reaches the client unchanged.
                    throw RestErrorException.build(Response.Status.CONFLICT, "name_in_use");
                }
            } catch (AccessControlException e) {
                throw RestErrorException.build(e.status, e.reason);
            }


            // The new role takes the requested name and a fresh id from idService; the comment is
            // copied over next.
            Role role = new Role(request.getName(), idService.get());
            role.setComment(request.getComment());

            provider.addRole(role);

            // Answers 201 with the created role as the body.
            return Response.status(Response.Status.CREATED).entity(role).build();
        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", errors);
        }
    }

    @PUT
    @Path("/{roleName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.EDIT_ROLE, targetType = TargetType.SYSTEM)
    public Response updateRole(RBACCRUDRequest request) {
        List errors;

        errors = validator.validateRole(request);

        if (errors.isEmpty()) {
            // Name and comment are set on the targeted role object itself, and then that same
            // object is passed to updateRole.
            targetedRole.getRole().setName(request.getName());
            targetedRole.getRole().setComment(request.getComment());

            try {
                provider.updateRole(targetedRole.getRole());
            } catch (BuiltInRoleException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "built_in_role");
            } catch (AccessControlException e) {
                throw RestErrorException.build(e.status, e.reason);
            }

            return Response.accepted().build();
        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", errors);
        }
    }

    @GET
    @Path("/{roleName}/replace/{withRoleName}")
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.EDIT_USER_ROLE, targetType = TargetType.SYSTEM)
    public Response replaceRole(@PathParam("withRoleName") String withRoleName) {

        try {
            // An unknown replacement name ends the request with 404 "role_not_found" before the
            // provider is asked to replace anything.
            Role withRole = provider.getRole(withRoleName).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "role_not_found"));

            // The provider's boolean result decides the outcome, and false becomes 500
            // "could_not_replace_role".
            boolean success = provider.replace(targetedRole.getRole(), withRole);

            if (!success) {
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "could_not_replace_role");
            }
        } catch (AccessControlException e) {
            throw RestErrorException.build(e.status, e.reason);
        }

        return Response.noContent().build();
    }

    @DELETE
    @Path("/{roleName}")
    @RequiresPermission(value = PermissionType.DELETE_ROLE, targetType = TargetType.SYSTEM)
    public Response deleteRole() {

        try {
            // Only BuiltInRoleException is mapped here, to 400 "built_in_role". Success answers
            // 204.
            provider.removeRole(targetedRole.getRole());
        } catch (BuiltInRoleException e) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "built_in_role");
        }
        return Response.noContent().build();
    }

    /**
     * Sub-resource locator with no HTTP method annotation: Jersey builds RolePermissionsResource
     * and matches the rest of the path against it.
     */
    @Path("/{roleName}/permissions")
    public Class<RolePermissionsResource> getPermissionsResource() {
        return RolePermissionsResource.class;
    }

    @GET
    @Path("/export")
    @Produces({MediaType.APPLICATION_JSON})
    public List<RoleAndPermissions> exportRoles(
            @QueryParam("filter") String filter
    ) {

        try {
            // The filter is a comma-separated list of role UUIDs, trimmed, so "a, b" becomes ["a",
            // "b"]. A missing filter gives an empty list, which matches no role, so nothing is
            // exported.
            final List<String> uuids = filter != null ?
                    Arrays.stream(filter.split(",")).map(String::trim).collect(Collectors.toList())
                    : new ArrayList<>();

            return provider.getAllRoles().stream()
                    .filter(role -> !role.getHidden() && !BuiltInRoles.isBuiltIn(role.getUuid()) && uuids.contains(role.getUuid().toString()))
                    .map(role -> {
                        try {
                            // Each exported entry carries the role with its use count and the
                            // permission set from the provider.
                            RoleInfo roleInfo = new RoleInfo(role, provider.getRoleUseCount(role.getUuid()));
                            Set<PermissionType> permisions = provider.getPermissions(role);
                            RoleAndPermissions rap = new RoleAndPermissions();
                            rap.setRole(roleInfo);
                            rap.setPermissions(permisions);
                            return rap;
                        } catch (AccessControlException e) {
                            Slf4jLoggerManager.getSystemLogger().warn("Caught exception", e);
                            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
                        }
                    })
                    .collect(Collectors.toList());
        } catch (AccessControlException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }
    }

    @POST
    @Path("/import")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.CREATE_ROLE, targetType = TargetType.SYSTEM)
    public Response importRoles(
            List<RoleAndPermissions> roles
    ) {
        // import will overwrite
        for (RoleAndPermissions rap : roles) {
            RoleInfo ri = rap.getRole();
            Set<PermissionType> newPermList = rap.getPermissions();
            // The Role is rebuilt from every RoleInfo field, including uuid and the created and
            // modified values, so those are stored as given rather than regenerated.
            Role role = new Role(ri.uuid, ri.name, ri.comment, ri.createdBy, ri.createdOn, ri.modifiedBy, ri.modifiedOn, ri.deleted);

            try {
                // Roles are matched by UUID, not by name. An existing UUID is updated, which needs
                // EDIT_ROLE as the update endpoints do (403 otherwise); else the role is added
                // with the given UUID.
                Optional<Role> existingRole = provider.getRole(role.getUuid());

                if (existingRole.isPresent()) {
                    if (!securityContext.isUserInRole(PermissionType.EDIT_ROLE.name())) {
                        throw RestErrorException.build(Response.Status.FORBIDDEN, "insufficient_permissions");
                    }
                    try {
                        provider.updateRole(role);
                    } catch (BuiltInRoleException e) {
                        Slf4jLoggerManager.getSystemLogger().warn("Tried to remove built-in Role", e);
                        // A built-in role is logged and skipped, including its permissions, and
                        // the loop moves to the next entry.
                        continue;
                    }
                } else {
                    // New UUIDs need only CREATE_ROLE, which the endpoint annotation already
                    // requires.
                    provider.addRole(role);
                }

                // Permissions are added one at a time with addPermission; no replacePermissions
                // call is made here.
                for (PermissionType p : newPermList) {
                    try {
                        provider.addPermission(p, role);
                    } catch (BuiltInRoleException e) {
                        // A refused permission is logged, and the remaining permissions of the
                        // same role are still tried.
                        Slf4jLoggerManager.getSystemLogger().warn("Tried to add permission to built-in Role", e);
                    }
                }

            } catch (RestErrorException e) {
                // Rethrown as-is so that the 403 above is not turned into a 500 by the general
                // catch below.
                throw e;
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Caught exception", e);
                // Any other failure stops the loop, and roles earlier in the list have already
                // been written by then.
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
            }

        }

        // Answers 200 and echoes the submitted list as the body.
        return Response.status(Response.Status.OK).entity(roles).build();
    }
}
