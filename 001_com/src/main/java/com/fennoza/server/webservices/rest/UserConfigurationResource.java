/*
 * Serves one user's configuration document over REST, allowing it to be read, replaced at a given
 * version, created and deleted, always for the user principal targeted by the request. Each
 * handler first checks the caller with validateIsUserOrHasEditPermission, then creates a JWT under
 * the system principal's name and passes it to UserConfigurationManager, so document storage is
 * reached as system rather than as the caller. PUT and POST also copy the first emailData address
 * into the principal record through updatePrincipalsEmail before the document is written, and that
 * step can reject the request or send a change notice. GET, PUT and DELETE record the target under
 * the request property "target_principal"; POST does not.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.USER;

import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.configuration.user.UserConfiguration;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.logging.model.beans.UserChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.utils.logger.AuditLog;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
@Path("/")
@PermissionsCheck
public class UserConfigurationResource {
    @Context
    ContainerRequestContext request_context;
    @Context
    private UserConfigurationManager userConfigurationManager;
    @Context
    private JWTManager jwtManager;
    @Context
    private CamsPermissions camsPermissions;
    @Context
    private SecurityContext sc;
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private AccessControlProvider acp;
    @Context
    private PrincipalManagementProvider pmp;
    @Context
    private HttpServletRequest request;
    @Context
    private EmailService emailService;
    @Context
    PolicyManager policyManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UserConfiguration getConfig(@Context HttpServletResponse response) {
        RBACPrincipal user = targetedPrincipals.get(USER);
        final RBACPrincipal userPrincipal = (RBACPrincipal) sc.getUserPrincipal();
        // Passing false means only the user themselves or a holder of EDIT_USER may read, so
        // CREATE_USER alone is not enough here.
        validateIsUserOrHasEditPermission(userPrincipal, user, false);
        final String jwt = jwtManager.createJWTFromClaims(RBACPrincipal.SYSTEM.getName(), 15.0f);
        // Makes the target user available to other processing of this request under the key
        // "target_principal".
        request_context.setProperty("target_principal", user);

        // When a document exists, its version and id go back as DOC_VERSION and DOC_ID headers,
        // which gives a client the version that PUT expects; when none exists, an empty
        // UserConfiguration naming only the user is returned instead of an error.
        return userConfigurationManager.doRestGetUserConfiguration(jwt, user.getUuid().toString())
                .map(doc -> {
                    response.setHeader("DOC_VERSION", doc.getVersion());
                    response.setHeader("DOC_ID", doc.getDocumentInfo().getDocumentId());
                    return doc.getDocumentContent();
                })
                .orElseGet(() -> {
                    final UserConfiguration config = new UserConfiguration();
                    config.setUser(user.getName());
                    return config;
                });
    }

    @PUT
    @Path("{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public DocumentInfo putConfig(@PathParam("version") String documentVersion, JSONObject config) {
        RBACPrincipal user = targetedPrincipals.get(USER);
        final RBACPrincipal userPrincipal = (RBACPrincipal) sc.getUserPrincipal();
        validateIsUserOrHasEditPermission(userPrincipal, user, false);
        final String jwt = jwtManager.createJWTFromClaims(RBACPrincipal.SYSTEM.getName(), 15.0f);
        request_context.setProperty("target_principal", user);
        // The email change is committed before the document edit, so if the edit fails afterwards
        // the principal keeps the new address; an empty edit result becomes a 500
        // InternalServerErrorException.
        updatePrincipalsEmail(user, config);
        return userConfigurationManager.doRestEditUserConfiguration(config, jwt, user.getUuid().toString(), documentVersion)
                .orElseThrow(InternalServerErrorException::new).info;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public DocumentInfo postConfig(JSONObject config) {
        // handlePostConfig takes the user as an argument; here it is given the request's target
        // user.
        return handlePostConfig(config, targetedPrincipals.get(USER));
    }

    protected DocumentInfo handlePostConfig(JSONObject config, RBACPrincipal user) {
        // modifier and userPrincipal are the same caller; modifier is the one recorded in the
        // audit entry.
        final RBACPrincipal modifier = (RBACPrincipal) sc.getUserPrincipal();
        final RBACPrincipal userPrincipal = (RBACPrincipal) sc.getUserPrincipal();
        // Passing true also admits callers holding CREATE_USER on the target, since this path
        // creates the document.
        validateIsUserOrHasEditPermission(userPrincipal, user, true);
        final String jwt = jwtManager.createJWTFromClaims(RBACPrincipal.SYSTEM.getName(), 15.0f);
        updatePrincipalsEmail(user, config);
        final DocumentInfo info = userConfigurationManager.doRestCreateUserConfiguration(config, jwt).info;
        // The audit entry names targetedPrincipals.get(USER) rather than the user argument, and
        // the two match when the call comes from postConfig.
        AuditLog.log(AuditLog.AuditLogType.USER_CHANGE,
                new UserChangeMetaData("EDIT_CONFIGURATION", Collections.singleton(targetedPrincipals.get(USER)),
                        modifier, Optional.ofNullable(request)));
        return info;
    }

    protected void updatePrincipalsEmail(RBACPrincipal user, JSONObject config) {
        // Only the first emailData entry is examined, and only if it has an address; a missing or
        // empty array leaves the principal unchanged.
        JSONArray emailDataArray = (JSONArray) config.opt("emailData");
        if (emailDataArray != null && emailDataArray.length() > 0 && emailDataArray.getJSONObject(0).has("address")) {
            String newEmail = emailDataArray.getJSONObject(0).getString("address");
            if (newEmail.length() > 255) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "email_too_long");
            }
            List<RBACPrincipal> principalsWithEmail = pmp.getPrincipalsByEmail(newEmail);
            // The address is refused only if other principals hold it; when the list is [user],
            // the user is resubmitting their own address and the check passes.
            if (!principalsWithEmail.isEmpty() && !principalsWithEmail.contains(user)) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "email_in_use");
            }
            String oldEmail = user.getEmail();
            // The comparison uses the address held before the update, so saving the same address
            // again rewrites the record but sends no notice.
            boolean changed = !Objects.equals(oldEmail, newEmail);
            RBACPrincipal updatedPrincipal = user.withEmail(newEmail);
            try {
                pmp.updatePrincipal(updatedPrincipal);
                // The domain principal may be null here, and it is passed to the email service as
                // it is.
                RBACPrincipal domain = pmp.getPrincipal(updatedPrincipal.getDomain()).orElse(null);
                // The notice goes out only when the address really changed and the system-level
                // automated email policy has "enabled" set to true.
                if (changed && policyManager.<Boolean>getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "enabled", Boolean.class)) {
                    emailService.sendEmailChanged(updatedPrincipal, domain, oldEmail);
                }
            } catch (RBACModificationFailureException | PolicyManagerException | EmailServiceException e) {
                // Any of the three failures becomes a 500 with the cause attached; by then
                // updatePrincipal may already have succeeded.
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error", e);
            }
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteConfig(JSONObject config) {
        RBACPrincipal user = targetedPrincipals.get(USER);
        final RBACPrincipal userPrincipal = (RBACPrincipal) sc.getUserPrincipal();
        validateIsUserOrHasEditPermission(userPrincipal, user, false);
        final String jwt = jwtManager.createJWTFromClaims(RBACPrincipal.SYSTEM.getName(), 15.0f);
        request_context.setProperty("target_principal", user);
        // The manager's result is not inspected, so the response is 200 whenever this call returns
        // without throwing.
        userConfigurationManager.doRestDeleteUserConfiguration(jwt, user.getUuid().toString());
        return Response.ok().build();
    }

    /**
     * Checks run in order: self, then CREATE_USER when canCreate, then EDIT_USER, and 401 if none
     * passes. For example, a caller holding only CREATE_USER passes POST but gets 401 on GET, PUT
     * and DELETE.
     */
    private void validateIsUserOrHasEditPermission(final RBACPrincipal userPrincipal, final RBACPrincipal targetPrincipal, final boolean canCreate) {
        if(userPrincipal.equals(targetPrincipal)) return;
        if(canCreate && acp.hasAllPermissions(userPrincipal, targetPrincipal, PermissionType.CREATE_USER)) return;
        if(acp.hasAllPermissions(userPrincipal, targetPrincipal, PermissionType.EDIT_USER)) return;
        throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    }
}
