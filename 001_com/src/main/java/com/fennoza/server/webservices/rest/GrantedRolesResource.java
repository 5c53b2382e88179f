/*
 * Lists, grants and revokes roles for a targeted user on a context principal, both taken from the
 * injected TargetedPrincipals. Grant and revoke share one sequence: checkPerms requires
 * EDIT_USER_ROLE on the context and writes an audit entry on denial. getRole then resolves the
 * role name, and finally AccessControlProvider performs the change, given the caller and the
 * servlet request. AccessControlException from the provider becomes an HTTP error carrying its
 * status and reason. Revoke also reports the permission change to PrincipalChangeNotifier.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.controller.PrincipalChangeNotifier.ChangeType;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestScoped
@Path("/")
public class GrantedRolesResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrantedRolesResource.class);

    /**
     * Supplies the two principals every endpoint uses: the USER target whose roles change and the
     * context they apply on.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private AccessControlProvider accessControlProvider;
    @Context
    private PrincipalManagementProvider principalProvider;
    @Context
    private SecurityContext securityContext;
    /**
     * Passed to the provider and wrapped into audit metadata; Optional.ofNullable lets the audit
     * record be built even if it is null.
     */
    @Context
    private HttpServletRequest request;

    @Context
    private PrincipalChangeNotifier principalChangeNotifier;

    /**
     * Returns a list of GrantedRoles on a given target
     *
     * @return a list of GrantedRole objects
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        // The provider's result is returned as a 200 response serialized to JSON.
        return Response.ok(accessControlProvider.getGrantedRoles((RBACPrincipal) securityContext.getUserPrincipal(),
                targetedPrincipals.get(TargetType.USER),
                targetedPrincipals.getContext())).build();
    }

    /**
     * Grant a role on a target
     * <p>
     * Requires EDIT_USER_ROLE
     *
     * @param role a deserailized granted role
     * @return a CREATED response
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response grant(GrantedRole role, @Context SecurityContext securityContext) {
        try {
            // The permission check runs before role lookup, so a caller without EDIT_USER_ROLE
            // gets 403 even for an unknown role name, never 404.
            checkPerms();
            // Only the role name is read from the body; an unknown name throws NotFoundException
            // (404), which the AccessControlException handler below does not catch.
            Role r = getRole(role.getRoleName());
            // Uses the injected field, not the securityContext parameter, to identify the caller.
            accessControlProvider.handleGrantRoleRequest(r, targetedPrincipals.get(TargetType.USER), targetedPrincipals.getContext(),
                    (RBACPrincipal) this.securityContext.getUserPrincipal(), request);

            // Success returns 201 with no body.
            return Response.status(Status.CREATED).build();
        } catch (AccessControlException e) {
            // The exception's own status and reason become the HTTP status and error code.
            throw RestErrorException.build(e.status, e.reason);
        }
    }

    /**
     * Revoke a role from a user on the target
     * <p>
     * Requires EDIT_USER_ROLE permission on the target
     *
     * @param roleName the name of the role to revoke
     * @return a NO CONTENT response
     */
    @DELETE
    @Path("{roleName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response revoke(@PathParam("roleName") String roleName) {
        try {
            // Same order as grant: permission check, then role lookup, then the provider call.
            checkPerms();
            Role r = getRole(roleName);
            accessControlProvider.handleRevokeRoleRequest(r, targetedPrincipals.get(TargetType.USER),
                    targetedPrincipals.getContext(), (RBACPrincipal) securityContext.getUserPrincipal(), request);

            // The change notification goes out only after the role was found and revoked.
            principalChangeNotifier.onEncoderPrincipalChange(targetedPrincipals.getContext().uuid, targetedPrincipals.get(TargetType.USER).uuid, ChangeType.PERMISSION_CHANGE);
        } catch (AccessControlException e) {
            throw RestErrorException.build(e.status, e.reason);
        }
        // Reached only when no step threw, giving 204 with no body.
        return Response.noContent().build();
    }

    private void checkPerms() {
        RBACPrincipal target = targetedPrincipals.getContext();
        RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();

        // Before giving or revoking this role, the user must have the EDIT_USER_ROLE on this target
        if (!accessControlProvider.hasAllPermissions(user, target, PermissionType.EDIT_USER_ROLE)) {
            LOGGER.error("User tried to grant or revoke a role on an object they don't have permissions on");

            // Records the caller, the single denied target and permission, and the request
            // metadata before the error is raised.
            AuditLog.log(AuditLogType.PERMISSION_DENIED,
                    new PermissionDeniedMetaData(user, new RBACPrincipal[]{target}, new PermissionType[]{PermissionType.EDIT_USER_ROLE}, new RestAPIRequestMetaData(Optional.ofNullable(request))));

            // This exception is unchecked, so it passes straight through the
            // AccessControlException handlers in grant and revoke.
            throw RestErrorException.build(Status.FORBIDDEN, "insufficient_permissions");
        }
    }

    protected Role getRole(String roleName) throws AccessControlException {
        // An empty lookup result becomes NotFoundException with the reason "invalid_role".
        return accessControlProvider.getRole(roleName).orElseThrow(() -> new NotFoundException("invalid_role"));
    }
}
