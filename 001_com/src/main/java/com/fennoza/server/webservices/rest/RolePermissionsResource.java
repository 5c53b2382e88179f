/*
 * Serves the REST endpoints that read and change the permission set of one role. The role always
 * comes from the request-scoped TargetedRole, and AccessControlProvider does the storage. Each
 * write first runs the names through PermissionsValidationService and converts them with
 * PermissionType.valueOf only when no errors come back. Validation errors become 400
 * "validation_failed" carrying the error list, and BuiltInRoleException becomes 400
 * "built_in_role". Where AccessControlException is caught, it is passed on with its own status and
 * reason. Writes require EDIT_ROLE on the system target, while reading needs no extra permission
 * annotation.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.data.BuiltInRoleException;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.RBACCRUDRequest;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.request.TargetedRole;
import com.fennoza.server.webservices.rest.service.PermissionsValidationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Request-scoped, so the injected role, provider and validator belong to the request being
 * handled.
 */
@RequestScoped
@Path("/")
public class RolePermissionsResource {

    @Context
    private TargetedRole targetedRole;

    @Context
    private AccessControlProvider provider;

    @Context
    private PermissionsValidationService validator;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPermissions() {

        // The provider's permissions for the targeted role are copied into a new list before
        // filtering.
        List<PermissionType> permissions = new ArrayList<>(provider.getPermissions(targetedRole.getRole()));

        // Nulls are removed before the hidden check runs, so that predicate never sees null.
        // Permissions flagged hidden are left out of the response.
        permissions = permissions.stream().filter(Objects::nonNull).filter(PermissionType.isHiddenCheck().negate()).collect(Collectors.toList());

        return Response.ok(permissions).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.EDIT_ROLE, targetType = TargetType.SYSTEM)
    public Response addPermission(RBACCRUDRequest request) {

        List errors;

        errors = validator.validatePermission(request.getName());

        if (errors.isEmpty()) {
            try {
                // valueOf is reached only after validation reported no errors for this name.
                provider.addPermission(PermissionType.valueOf(request.getName()), targetedRole.getRole());
            } catch (BuiltInRoleException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "built_in_role");
            }

            // Success answers 201 Created with no body.
            return Response.status(Response.Status.CREATED).build();

        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", errors);
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_ROLE, targetType = TargetType.SYSTEM)
    public Response setPermissions(List<String> permissionNames) {
        List errors;

        errors = validator.validatePermissions(permissionNames);

        if (errors.isEmpty()) {

            // Collecting into a Set collapses duplicate names, so ["X", "X", "Y"] becomes the
            // two-element set {X, Y}.
            Set<PermissionType> permissions = permissionNames.stream().map(PermissionType::valueOf).collect(Collectors.toSet());

            try {
                // The whole permission set is handed over in one call. An empty list that passes
                // validation is passed on as an empty set.
                provider.replacePermissions(permissions, targetedRole.getRole());
            } catch (BuiltInRoleException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "built_in_role");
            } catch (AccessControlException e) {
                throw RestErrorException.build(e.status, e.reason);
            }

            // Success answers 202 Accepted with no body.
            return Response.accepted().build();
        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", errors);
        }
    }

    @DELETE
    @Path("/{permissionName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @RequiresPermission(value = PermissionType.EDIT_ROLE, targetType = TargetType.SYSTEM)
    public Response deletePermission(@PathParam("permissionName") String permissionName) {

        List errors;

        errors = validator.validatePermission(permissionName);

        if (errors.isEmpty()) {

            try {
                // The name comes from the last path segment, as in DELETE
                // .../permissions/{permissionName}.
                provider.removePermission(PermissionType.valueOf(permissionName), targetedRole.getRole());
            } catch (BuiltInRoleException e) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "built_in_role");
            } catch (AccessControlException e) {
                throw RestErrorException.build(e.status, e.reason);
            }

            // Success answers 204 No Content.
            return Response.noContent().build();
        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", errors);
        }
    }

}
