/*
 * Serves a per-user preference blob as JSON over REST, with a GET that reads it and a POST that
 * replaces it. Both handlers resolve the caller from the security context and the target user from
 * the injected targeted principals. A caller acting on their own record passes straight through.
 * Otherwise the access control provider must grant a permission on the target, or the denial is
 * audit-logged and a 403 is thrown. Only after that check does either handler touch the blob DAO,
 * always keyed by the target user's UUID.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.UserPreferenceBlobDAO;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JAX-RS class to manage User Preferences Resource.
 */
public class UserPreferenceBlobResource {
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private UserPreferenceBlobDAO userPreferenceBlobDAO;
    @Context
    private SecurityContext context;
    @Context
    private AccessControlProvider acp;
    @Context
    private HttpServletRequest request;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject get() {
        RBACPrincipal currentUser = getCurrentUser();
        RBACPrincipal targetUser = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);

        // Reading someone else's preferences needs MONITOR_USERS on that user. Self-access skips
        // the provider, so this depends on RBACPrincipal equality.
        if (!currentUser.equals(targetUser) && !acp.hasAllPermissions(currentUser, targetUser, Permission.PermissionType.MONITOR_USERS)) {
            AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(
                    currentUser,
                    new RBACPrincipal[]{targetUser},
                    new Permission.PermissionType[]{Permission.PermissionType.MONITOR_USERS},
                    new RestAPIRequestMetaData(Optional.ofNullable(request))
            ));
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
        }


        try {
            // The stored blob is parsed back into a JSONObject, and a parse failure becomes a 500
            // rather than escaping as a JSONException.
            return new JSONObject(userPreferenceBlobDAO.get(targetedPrincipals.get(TargetedPrincipals.TargetType.USER).getUuid()));
        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().info("Failed to convert retrieved JSON.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "Failed to convert retrieved JSON.");
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response set(JSONObject userPreferenceBlob) {
        RBACPrincipal currentUser = getCurrentUser();
        RBACPrincipal targetUser = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);

        // Writing uses the stronger EDIT_USER permission, not the MONITOR_USERS needed for
        // reading.
        if (!currentUser.equals(targetUser) && !acp.hasAllPermissions(currentUser, targetUser, Permission.PermissionType.EDIT_USER)) {
            AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(
                    currentUser,
                    new RBACPrincipal[]{targetUser},
                    new Permission.PermissionType[]{Permission.PermissionType.EDIT_USER},
                    new RestAPIRequestMetaData(Optional.ofNullable(request))
            ));
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
        }

        userPreferenceBlobDAO.put(targetedPrincipals.get(TargetedPrincipals.TargetType.USER).getUuid(), userPreferenceBlob);

        // Replies 202 Accepted with no body after the DAO put returns.
        return Response.accepted().build();
    }

    private RBACPrincipal getCurrentUser() {
        // The authenticated principal is cast directly, so both handlers expect the security
        // context to supply an RBACPrincipal.
        return (RBACPrincipal) context.getUserPrincipal();
    }
}
