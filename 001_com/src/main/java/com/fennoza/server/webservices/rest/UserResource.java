/*
 * Serves one targeted user over REST: it reads the user's details, updates comment, email and
 * password, deletes the user, checks passwords, and counts or closes the user's sessions, then
 * hands deeper paths to nested resources. The user being acted on always comes from the injected
 * TargetedPrincipals, and the caller from the SecurityContext. Some endpoints rely on
 * @RequiresPermission while others check permissions in their own code. Changes are written to
 * AuditLog. On each call, the system automated-email policy is read from PolicyManager and decides
 * whether password changes are allowed and whether notification emails are sent.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.configuration.user.UserConfigurationManagerException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.logging.model.beans.UserChangeMetaData;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.AppSpecificPasswordServiceDatabaseException;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.DevicePasswordServiceException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.UserSessionCount;
import com.fennoza.server.webservices.rest.model.encoder.UserEncoderInfo;
import com.fennoza.server.webservices.rest.model.group.UserGroupInfo;
import com.fennoza.server.webservices.rest.model.user.UserInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONObject;

import static com.fennoza.protocol.security.access_control.BuiltInRoles.ADMINISTRATOR;
import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.SYSTEM;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.DOMAIN;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.USER;
import java.sql.SQLException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

/**
 * Each request gets its own instance, so the injected target, security context and servlet request
 * fields describe only the current call.
 */
@RequestScoped
public class UserResource {

    /**
     * Resolves the USER and optional DOMAIN principals addressed by the request path; every
     * endpoint takes its target from here.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private PrincipalManagementProvider principalManagementProvider;
    @Context
    private AccessControlProvider accessControlProvider;
    /**
     * Its user principal is the caller and is cast to RBACPrincipal wherever it is read.
     */
    @Context
    private SecurityContext securityContext;
    @Context
    private PrincipalValidationService validator;
    /**
     * The sub-resources below are held as instances so that get() can reuse their results and the
     * locator methods can return them directly; they are bound to the same request target.
     */
    @Context
    private GroupsResource groupsResource;
    @Context
    private EncodersResource encodersResource;
    @Context
    private UserPreferenceBlobResource userPreferenceBlobResource;
    @Context
    private UserExtendedSettingsResource userExtendedSettingsResource;
    @Context
    private EncoderViewerResource encoderViewerResource;
    @Context
    private LoginManager loginManager;
    /**
     * Passed through Optional.ofNullable into audit metadata, so a missing servlet request does
     * not stop logging.
     */
    @Context
    private HttpServletRequest request;
    @Context
    private AppSpecificPasswordService appSpecificPasswordService;
    @Context
    private DevicePasswordService devicePasswordService;
    @Context
    private UserConfigurationManager userConfigurationManager;
    @Context
    private MailTemplatesService mailTemplatesService;
    /**
     * Source of the system automated-email policy, which gates admin password changes and
     * email-change notifications.
     */
    @Context
    private PolicyManager policyManager;
    @Context
    private CamsRestClient camsRestClient;
    @Context
    private EmailService emailService;
    @Context
    private ControlLookup controlLookup;

    /**
     * User info contains basic information about the user, their roles and associated encoders and groups.
     *
     * @return User info with extended report of details of the user.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = Permission.PermissionType.MONITOR_USERS, targetType = TargetedPrincipals.TargetType.USER)
    public UserInfo get() throws RBACAmbiguousIdentifierException {
        RBACPrincipal targetUser = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
        RBACPrincipal loggedInUser = getLoggedInUser();
        // The domain is looked up by the target's domain identifier and passed as an Optional, so
        // a user with no resolvable domain still produces a UserInfo.
        UserInfo userInfo = new UserInfo(targetUser, principalManagementProvider.getPrincipal(targetUser.getDomain()));
        // Compares UUIDs rather than principal objects to decide whether the caller is viewing
        // their own account.
        userInfo.setMe(loggedInUser.getUuid().equals(targetUser.getUuid()));
        // Roles are those granted to the target at SYSTEM level, as visible to the caller, because
        // the caller is passed as the first argument.
        userInfo.setSystemRoles(accessControlProvider.getGrantedRoles(getLoggedInUser(), targetUser, RBACPrincipal.SYSTEM));
        // Domain roles are filled only when the domain principal exists; otherwise that field is
        // left unset.
        principalManagementProvider.getPrincipal(targetUser.getDomain())
                .ifPresent(domain -> userInfo.setDomainRoles(accessControlProvider.getGrantedRoles(loggedInUser, targetUser, domain)));
        userInfo.setGroups(getGroups(targetUser));
        userInfo.setEncoders(getEncoders(targetUser));

        // Extended settings and streams come from the sub-resources, which resolve the same
        // targeted user, so they describe the target rather than the caller.
        userInfo.setExtendedSettings(extendedSettings().get());
        userInfo.setStreams(encoderViewerResource.get());
        if (targetUser.getEmail() != null) {
            userInfo.setPrimaryEmail(targetUser.getEmail());
            // The conflict flag is true when more than one principal has this address: two
            // accounts sharing it give a size of 2 and true, while a unique address gives 1 and
            // false.
            userInfo.setPrimaryEmailConflict(principalManagementProvider.getPrincipalsByEmail(targetUser.getEmail()).size() > 1);
        }
        try {
            // A failure to read password status becomes a 500 error instead of a reply with an
            // unknown passwordSet value.
            userInfo.setPasswordSet(loginManager.isPasswordSet(targetUser));
        } catch (EVLoginException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to check user's password status: {}", targetUser.getName(), e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
        }
        return userInfo;
    }

    /**
     * Returns the authenticated principal; all permission and role lookups in this class are
     * evaluated from this user's point of view.
     */
    private RBACPrincipal getLoggedInUser() {
        return (RBACPrincipal) securityContext.getUserPrincipal();
    }

    /**
     * Takes the encoder list from the encoders sub-resource and looks up a principal named after
     * each encoder. It then adds the role names the target holds there, as seen by the caller. An
     * encoder with no matching principal keeps an empty role set. Results are collected into a
     * Set, so equal entries collapse.
     */
    private Set<UserEncoderInfo> getEncoders(RBACPrincipal targetUser) {
        return encoders().getEncoders("direct", "simple")
                .stream().map(info -> {
                    UserEncoderInfo userEncoderInfo = new UserEncoderInfo(info);
                    principalManagementProvider.getPrincipal(userEncoderInfo.getName())
                            .ifPresent(domain -> accessControlProvider.getGrantedRoles(getLoggedInUser(), targetUser, domain)
                                    .forEach(role -> userEncoderInfo.addRole(role.getRoleName()))
                            );
                    return userEncoderInfo;
                }).collect(Collectors.toSet());
    }

    /**
     * Same approach as getEncoders, but for the groups reported by the groups sub-resource,
     * attaching the roles the user holds in each group.
     */
    private Set<UserGroupInfo> getGroups(RBACPrincipal user) {
        return groups().get().stream().map(info -> {
            UserGroupInfo userGroupInfo = new UserGroupInfo(info);
            principalManagementProvider.getPrincipal(userGroupInfo.getName())
                    .ifPresent(domain -> accessControlProvider.getGrantedRoles(getLoggedInUser(), user, domain)
                            .forEach(role -> userGroupInfo.addRole(role.getRoleName()))
                    );
            return userGroupInfo;
        }).collect(Collectors.toSet());
    }

    /**
     * Applies password, comment and primary email changes to the target user, in that order, then
     * stores extended settings. Any field left out of the request is left unchanged.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = Permission.PermissionType.EDIT_USER, targetType = TargetedPrincipals.TargetType.USER)
    public Response update(UserInfo userInfo) throws SQLException {
        RBACPrincipal loggedInUser = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal targetUser = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
        try {
            // The policy is read once at the start because both the password gate and the
            // notification step below depend on it.
            boolean automatedEmail = policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                    RBACPrincipal.SYSTEM, "enabled", Boolean.class);
            // A non-empty password is refused while automated email is enabled. Otherwise it goes
            // through the shared helper, which gives the same empty-password check, error mapping
            // and audit entry as the /password endpoint.
            if (StringUtils.isNotEmpty(userInfo.getPassword())) {
                if (automatedEmail) {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_change_not_permitted");
                }
                setPassword(targetedPrincipals.get(USER), userInfo.getPassword());
            }
            // A null comment means "leave it unchanged"; any other value, including an empty one,
            // must pass validation before it is applied.
            if (userInfo.getComment() != null) {
                List<String> validationErrors = validator.validateComment(userInfo);
                if (!validationErrors.isEmpty()) {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", validationErrors);
                }
                // The principal returned by withComment replaces targetUser, so the later update
                // and the response both carry the new comment.
                targetUser = targetUser.withComment(userInfo.getComment());
            }
            // The old address is captured before any change so that the notification email can
            // refer to it.
            String previousEmail = targetUser.getEmail();
            boolean emailChanged = false;
            // A blank or missing email keeps the current one. Example: stored a@x and requested
            // b@x gives emailChanged true; requesting a@x again gives false, and nothing more
            // happens for the email.
            if (StringUtils.isNotBlank(userInfo.getPrimaryEmail())) {
                emailChanged = !Objects.equals(targetUser.getEmail(), userInfo.getPrimaryEmail());
                if (emailChanged) {
                    targetUser = targetUser.withEmail(userInfo.getPrimaryEmail());
                }
            }
            // All principal changes are saved in one update; the domain is read afterwards for use
            // in the notification.
            principalManagementProvider.updatePrincipal(targetUser);
            RBACPrincipal updatedDomain = principalManagementProvider.getPrincipal(targetUser.getDomain()).orElse(null);

            if (emailChanged) {
                // The user configuration store is updated only after the principal update
                // succeeded and only when the address really changed.
                userConfigurationManager.setPrimaryEmail(targetUser.getName(), targetUser.getUuid().toString(), userInfo.getPrimaryEmail());
            }

            // A notification goes out only when the email changed and the automated-email policy
            // is enabled.
            if (emailChanged && automatedEmail) {
                emailService.sendEmailChanged(targetUser, updatedDomain, previousEmail);
            }
        } catch (RBACModificationFailureException | UserConfigurationManagerException | PolicyManagerException | EmailServiceException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to update user.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "update_user_failed");
        }
        // Extended settings are saved after, and outside, the try block, so errors there are not
        // turned into update_user_failed.
        if (userInfo.getExtendedSettings() != null) {
            extendedSettings().put(userInfo.getExtendedSettings());
        }

        // This entry is logged with the EDIT_COMMENT action whenever the update gets this far,
        // whatever fields were actually changed.
        AuditLog.log(
                AuditLog.AuditLogType.USER_CHANGE,
                new UserChangeMetaData("EDIT_COMMENT", Collections.singleton(targetUser), loggedInUser, Optional.ofNullable(request))
        );

        // Replies 202 with the updated principal and its domain, looked up again from the
        // provider.
        return Response.accepted().entity(
                new RBACPrincipalInfo(targetUser, principalManagementProvider.getPrincipal(targetUser.getDomain()))
        ).build();
    }

    /**
     * Delete a user.
     * A user cannot delete themselves, and deleting the last administrator in the system is not possible.
     *
     * @return No content
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUser(@Context ControlLookup controlLookup, @Context Controller controller) throws RBACModificationFailureException {
        // This endpoint has no @RequiresPermission, so DELETE_USER is checked here: against the
        // domain when the path names one, otherwise against SYSTEM.
        RBACPrincipal loggedInUser = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal domain = targetedPrincipals.get(DOMAIN);
        RBACPrincipal targetPrincipal = targetedPrincipals.get(USER);
        if (domain != null) {
            if (!accessControlProvider.hasAllPermissions(loggedInUser, domain, Collections.singleton(Permission.PermissionType.DELETE_USER))) {
                // The denial is audited with both the scope principal and the target before the
                // 403 is thrown.
                AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(loggedInUser, new RBACPrincipal[]{domain, targetPrincipal}, new Permission.PermissionType[]{Permission.PermissionType.DELETE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request))));
                throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
            }
        } else {
            if (!accessControlProvider.hasAllPermissions(loggedInUser, RBACPrincipal.SYSTEM, Collections.singleton(Permission.PermissionType.DELETE_USER))) {
                AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(loggedInUser, new RBACPrincipal[]{RBACPrincipal.SYSTEM, targetPrincipal}, new Permission.PermissionType[]{Permission.PermissionType.DELETE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request))));
                throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
            }
        }
        // Compares the principals with equals; a caller cannot delete their own account.
        if (loggedInUser.equals(targetPrincipal)) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_delete_yourself");
        }
        try {
            // Only users holding ADMINISTRATOR at SYSTEM level are counted. Example: {target} has
            // size 1 and contains the target, so the delete is refused. {target, other} is
            // allowed, and so is {other} alone.
            Set<RBACPrincipal> systemAdmins = accessControlProvider.getPrincipalsWithRole(ADMINISTRATOR.getUUID(), PrincipalType.User, SYSTEM);
            if (systemAdmins.size() == 1 && systemAdmins.contains(targetPrincipal)) {
                throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_remove_last_admin_user");
            }
            // Delegates to the overload below; an AccessControlException keeps its own status and
            // reason in the REST error.
            deleteUser(targetPrincipal, controlLookup, controller, loggedInUser);
            return Response.noContent().build();
        } catch (AccessControlException e) {
            throw RestErrorException.build(e.status, e.reason);
        }
    }

    /**
     * Performs no permission, self-delete or last-admin checks itself, so callers must do those
     * first. The principal is deleted first; if that throws, no login, password or session cleanup
     * runs.
     */
    public void deleteUser(RBACPrincipal targetPrincipal, ControlLookup controlLookup, Controller controller, RBACPrincipal loggedInUser) throws RBACModificationFailureException {
        principalManagementProvider.deletePrincipal(targetPrincipal);
        loginManager.removeLogin(targetPrincipal);
        // App and device password cleanup failures are only logged, so the deletion still
        // completes and is audited.
        try {
            appSpecificPasswordService.deleteAppPasswords(targetPrincipal);
            devicePasswordService.deletePasswords(targetPrincipal);
        } catch (AppSpecificPasswordServiceDatabaseException | DevicePasswordServiceException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to delete app passwords for user.", e);
        }
        // Closes every control session linked to the deleted user, so the user does not stay
        // connected after removal.
        controlLookup.getControlIDs(targetPrincipal).forEach(controlID -> controller.closeAnyControlSession(controlID));
        AuditLog.log(
                AuditLog.AuditLogType.USER_CHANGE,
                new UserChangeMetaData("DELETE", Collections.singleton(targetPrincipal), loggedInUser, Optional.ofNullable(request))
        );
    }

    /**
     * Two paths: a caller changing their own password with current_password must re-authenticate,
     * and any other request needs EDIT_USER on the target. Missing JSON keys read as empty strings
     * through optString, so a self-change without current_password takes the permission path.
     */
    @PUT
    @Path("/password")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setPassword(JSONObject passwordChange) throws SQLException, RBACAmbiguousIdentifierException {
        RBACPrincipal targetUser = targetedPrincipals.get(USER);
        RBACPrincipal loggedInUser = (RBACPrincipal) securityContext.getUserPrincipal();
        try {
            boolean automatedEmail = policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY,
                    RBACPrincipal.SYSTEM, "enabled", Boolean.class);
            String currentPassword = passwordChange.optString("current_password");
            if (Objects.equals(loggedInUser, targetUser) && StringUtils.isNotEmpty(currentPassword)) { // Changing one's own password.
                if (!loginManager.checkPassword(targetUser, currentPassword)) { // Authenticate the user for security.
                    throw RestErrorException.build(Response.Status.UNAUTHORIZED, "login_failed");
                }
            } else { // Administrator changing password.
                if (!accessControlProvider.hasAllPermissions(loggedInUser, targetUser, Permission.PermissionType.EDIT_USER)) {
                    throw RestErrorException.build(Response.Status.FORBIDDEN, "");
                }
                // Admin-style changes are refused while automated email is enabled. The
                // self-change path above does not reach this check.
                if (automatedEmail) {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_change_not_permitted");
                }
            }
            // A missing "password" key becomes an empty string, which the helper rejects with
            // empty_password.
            return setPassword(targetUser, passwordChange.optString("password"));
        } catch (PolicyManagerException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to set user password.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "update_user_failed");
        }
    }

    /**
     * Sets the password and audits SET_PASSWORD with the caller as actor. Only the first
     * validation error picks the reason. Example: ["password_reuse"] gives password_already_used,
     * while ["too_short","password_reuse"] gives password_not_complex. The full error list is
     * returned in both cases.
     */
    protected Response setPassword(RBACPrincipal targetUser, String password) throws SQLException, RBACAmbiguousIdentifierException {
        if (StringUtils.isEmpty(password)) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singleton("empty_password"));
        }
        try {
            loginManager.setPassword(targetUser, password);
            AuditLog.log(
                    AuditLog.AuditLogType.USER_CHANGE,
                    new UserChangeMetaData("SET_PASSWORD", Collections.singleton(targetUser), (RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request))
            );
        } catch (EVLoginException e) {
            // Storage or login failures become 500 set_password_failed and are not logged here.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "set_password_failed");
        } catch (PasswordValidationException e) {
            List<String> errors = e.getErrors();
            switch (errors.get(0)) {
                case "password_reuse":
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_already_used", e.getErrors());
                default:
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_not_complex", e.getErrors());
            }
        }
        return Response.accepted().build();
    }

    /**
     * Locators that return a Class let the JAX-RS runtime create and inject that resource on each
     * request.
     */
    @Path("/configuration")
    public Class<UserConfigurationResource> config() {
        return UserConfigurationResource.class;
    }

    /**
     * Returns the injected instance, which get() and update() also use directly.
     */
    @Path("/extendedSettings")
    public UserExtendedSettingsResource extendedSettings() {
        return userExtendedSettingsResource;
    }

    /**
     * The supplier defers resolving the target user until the permission check runs; initResource
     * injects context into the new instance.
     */
    @Path("/permissions")
    public PermissionCheckResource perms(@Context ResourceContext rc) {
        return rc.initResource(new PermissionCheckResource(() -> {
            return targetedPrincipals.get(USER);
        }));
    }

    @Path("/roles")
    public Class<GrantedRolesResource> roles() {
        return GrantedRolesResource.class;
    }

    @Path("/groups")
    public GroupsResource groups() {
        return groupsResource;
    }

    @Path("/encoders")
    public EncodersResource encoders() {
        return encodersResource;
    }

    /**
     * Moving a user is built with DELETE_USER and CREATE_USER as the permission pair passed to the
     * move resource.
     */
    @Path("/move-domain")
    public MoveDomainResource moveDomain(@Context ResourceContext rc) {
        return rc.initResource(new MoveDomainResource(PrincipalType.User, Permission.PermissionType.DELETE_USER, Permission.PermissionType.CREATE_USER));
    }

    /**
     * Checks a candidate password for the target user against the password rules without storing
     * it. An empty error list returns void, which JAX-RS sends as 204. Rule violations give 400
     * password_not_complex with the list.
     */
    @Path("/password/validate")
    @POST
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public void validatePassword(@Context LoginManager loginManager, String password) {
        try {
            List<String> errors = loginManager.validateUserPassword(targetedPrincipals.get(USER), password);
            if (!errors.isEmpty()) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_not_complex", errors);
            }
        } catch (EVLoginException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to validate password.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        }
    }

    /**
     * Allowed for the user themselves or for callers with EDIT_USER on the target; a null caller
     * or target is refused. The targetedPrincipals parameter hides the field.
     */
    @Path("/sessions")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public UserSessionCount allSessions(@Context Controller controller, @Context WebAPISessionManager webAPISessionManager, @Context TargetedPrincipals targetedPrincipals) {
        RBACPrincipal loggedInUser = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal targetUser = targetedPrincipals.get(USER);

        if (loggedInUser == null || targetUser == null
                || !(Objects.equals(loggedInUser, targetUser) || accessControlProvider.hasAllPermissions(loggedInUser, targetUser, Permission.PermissionType.EDIT_USER))) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_required", Collections.singleton(Permission.PermissionType.EDIT_USER.name()));
        }
        // Counts only licensed control sessions held in the "viewer" role, matched by user name.
        List<Session> sessions = controller.getControlLookup().getSessionsByPrincipalAndRole(targetUser.getName(), "viewer")
                .stream()
                .filter(session -> session.licenced)
                .collect(Collectors.toList());
        // Web sessions already linked to a counted control session are left out of the second
        // count, so no session is counted twice. Example: 2 viewer sessions, one linked to web
        // session W, and 3 valid web sessions including W give counts of 2 and 2.
        Set<UUID> webSessionIds = sessions.stream().map(session -> session.webSessionId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<WebAPISession> webAPISessions = webAPISessionManager.getSessionsFor(targetUser).stream()
                .filter(session -> webAPISessionManager.isSessionValid(session.getId(), targetUser.getUuid()))
                .filter(session -> !webSessionIds.contains(session.getId()))
                .collect(Collectors.toList());
        return new UserSessionCount(sessions.size(), webAPISessions.size());
    }

    /**
     * Closes all control sessions and web API sessions of the target, under the same
     * self-or-EDIT_USER rule as allSessions.
     */
    @Path("/sessions/close")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void closeSessions(@Context Controller controller, @Context WebAPISessionManager webAPISessionManager, @Context TargetedPrincipals targetedPrincipals, @Context JwtClaims claims) {
        RBACPrincipal loggedInUser = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal targetUser = targetedPrincipals.get(USER);

        if (loggedInUser == null || targetUser == null
                || !(Objects.equals(loggedInUser, targetUser) || accessControlProvider.hasAllPermissions(loggedInUser, targetUser, Permission.PermissionType.EDIT_USER))) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_required", Collections.singleton(Permission.PermissionType.EDIT_USER.name()));
        }
        List<ControlID> controlIDs = controller.getControlLookup().getControlIDs(targetUser);
        List<WebAPISession> webAPISessions = webAPISessionManager.getSessionsFor(targetUser);
        // When users close their own sessions, the session named in the JWT claims is spared so
        // the caller stays logged in. If it cannot be found, only a warning is logged and every
        // web session is invalidated.
        if (Objects.equals(loggedInUser, targetUser)) {
            try {
                UUID currentSession = webAPISessionManager.getSessionId(claims);
                webAPISessions = webAPISessions.stream().filter(session -> !Objects.equals(session.getId(), currentSession)).collect(Collectors.toList());
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to determine the current session while logging out all sessions.");
            }
        }
        // Control sessions are closed whatever their role, with the reason "kicked"; the web
        // sessions are invalidated afterwards.
        controlIDs.forEach(controlID -> controller.closeAnyControlSession(controlID, "kicked"));
        webAPISessions.forEach(webAPISessionManager::invalidateSession);
    }

    /**
     * Returns the injected blob resource, bound to the same targeted user.
     */
    @Path("/preferences-blob")
    public UserPreferenceBlobResource preferencesBlob() {
        return userPreferenceBlobResource;
    }

    @Path("/policies")
    public Class<PolicyResource> policiesRequest() {
        return PolicyResource.class;
    }

    @Path("/app/data")
    public Class<UserAppSettingsResource> userAppSettingResourceRequest() {
        return UserAppSettingsResource.class;
    }

    /**
     * App passwords managed here are the same ones that deleteUser removes when a user is deleted.
     */
    @Path("/app/password")
    public Class<AppSpecificPasswordResource> appPasswordRequest() {
        return AppSpecificPasswordResource.class;
    }

    @Path("/totp")
    public Class<TotpResource> totpRequest() {
        return TotpResource.class;
    }
}
