/*
 * Serves the app-specific passwords of the user named by the request's USER target: listing them,
 * creating one, renewing one, changing a description, and deleting one. Every endpoint calls
 * checkPermission first, which lets the user act on their own account and otherwise requires
 * EDIT_USER on that user. Failures from the password service and the policy manager become REST
 * errors. A reached entry limit gives 400 max_entries_reached, an unknown password gives 400
 * bad_id, and other service failures give 500 server_error.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.security.auth.AppSpecificPasswordMaxEntriesException;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceDatabaseException;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceException;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceUnknownException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.model.user.AppSpecificPassword;
import com.fennoza.server.webservices.rest.model.user.AppSpecificPasswordStatus;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.util.Collections;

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
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Jersey builds one instance per request, so the targeted user and security context match the
 * current call.
 */
@RequestScoped
public class AppSpecificPasswordResource {

    private final TargetedPrincipals targetedPrincipals;

    private final AppSpecificPasswordService appSpecificPasswordService;

    private final AccessControlProvider accessControlProvider;

    private final SecurityContext securityContext;

    private final PolicyManager policyManager;


    public AppSpecificPasswordResource (@Context TargetedPrincipals targetedPrincipals,
            @Context AppSpecificPasswordService appSpecificPasswordService,
            @Context AccessControlProvider accessControlProvider,
            @Context PolicyManager policyManager,
            SecurityContext securityContext) {
        this.targetedPrincipals = targetedPrincipals;
        this.appSpecificPasswordService = appSpecificPasswordService;
        this.accessControlProvider = accessControlProvider;
        this.securityContext = securityContext;
        this.policyManager = policyManager;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public AppSpecificPasswordStatus get () {
        // The user acted on comes from the request's targets, which may differ from the caller.
        RBACPrincipal option = targetedPrincipals.get(TargetType.USER);
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        checkPermission(option, me);
        try {
            AppSpecificPasswordStatus status = new AppSpecificPasswordStatus();
            status.setPasswords(appSpecificPasswordService.getAppSpecificPasswords(option));
            // The enabled flag is the effective "app_specific_passwords" element of
            // CLIENT_TFA_POLICY for the target user, read as a Boolean.
            status.setEnabled(policyManager.getEffectivePolicyElement(PolicyType.CLIENT_TFA_POLICY, option,
                    "app_specific_passwords", Boolean.class));
            return status;
        } catch (AppSpecificPasswordServiceException | PolicyManagerException e) {
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public AppSpecificPassword request (AppSpecificPassword appSpecificPassword) {
        RBACPrincipal option = targetedPrincipals.get(TargetType.USER);
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        checkPermission(option, me);
        try {
            return appSpecificPasswordService.createPassword(option, appSpecificPassword);
        } catch (AppSpecificPasswordMaxEntriesException e) {
            throw RestErrorException.build(Status.BAD_REQUEST, "max_entries_reached");
        } catch (AppSpecificPasswordServiceException e) {
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }


    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{passwordId}/renew")
    public AppSpecificPassword update (@PathParam("passwordId") String pathId,
            AppSpecificPassword appSpecificPassword) {
        RBACPrincipal option = targetedPrincipals.get(TargetType.USER);
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        checkPermission(option, me);
        // The body must carry a non-empty passwordId and a non-null id, and its passwordId must
        // equal the path segment. For example, path "abc" with a body passwordId of "abd" gets 400
        // bad_id before the service is called.
        if (StringUtils.isEmpty(appSpecificPassword.getPasswordId()) || appSpecificPassword.getId() == null
                || !pathId.equals(appSpecificPassword.getPasswordId())) {
            throw RestErrorException.build(Status.BAD_REQUEST, "bad_id");
        }
        try {
            return appSpecificPasswordService.updatePassword(option, appSpecificPassword);
        } catch (AppSpecificPasswordServiceUnknownException e) {
            throw RestErrorException.build(Status.BAD_REQUEST, "bad_id");
        } catch (AppSpecificPasswordServiceException e) {
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }


    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{passwordId}")
    public AppSpecificPassword updateDescription (@PathParam("passwordId") String pathId,
            AppSpecificPassword appSpecificPassword) {
        RBACPrincipal option = targetedPrincipals.get(TargetType.USER);
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        checkPermission(option, me);
        // Same id checks as renew: a non-empty passwordId, a non-null id, and a passwordId equal
        // to the path segment.
        if (StringUtils.isEmpty(appSpecificPassword.getPasswordId()) || appSpecificPassword.getId() == null
                || !pathId.equals(appSpecificPassword.getPasswordId())) {
            throw RestErrorException.build(Status.BAD_REQUEST, "bad_id");
        }
        try {
            return appSpecificPasswordService.updatePasswordDescription(option, appSpecificPassword);
        } catch (AppSpecificPasswordServiceUnknownException e) {
            throw RestErrorException.build(Status.BAD_REQUEST, "bad_id");
        } catch (AppSpecificPasswordServiceException e) {
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
    }


    @DELETE
    @Path("/{passwordId}")
    public Response delete (@PathParam("passwordId") String passwordId) {
        RBACPrincipal principal = targetedPrincipals.get(TargetType.USER);
        RBACPrincipal me = (RBACPrincipal) securityContext.getUserPrincipal();
        checkPermission(principal, me);
        try {
            // Only the database exception is translated here. The password id from the path is
            // handed to the service unchecked.
            appSpecificPasswordService.deleteAppPassword(principal, passwordId);
        } catch (AppSpecificPasswordServiceDatabaseException e) {
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
        }
        // A successful deletion answers 204 with no body.
        return Response.noContent().build();
    }


    private void checkPermission (RBACPrincipal principal, RBACPrincipal caller) {
        // The equality test comes first, so callers acting on themselves never need an access
        // control lookup. Anyone else needs EDIT_USER on the target user, or gets 403
        // permission_denied.
        if (!principal.equals(caller)
                && !accessControlProvider.hasAllPermissions(caller, principal,
                        Collections.singletonList(PermissionType.EDIT_USER))) {
            throw RestErrorException.build(Status.FORBIDDEN, "permission_denied");
        }
    }

}
