/*
 * Reads and writes a targeted user's account flags and their single-sign-in setting. GET builds
 * UserExtendedSettings from the UserSettingsDAO flags and from single_signin in both the domain's
 * and the user's effective client security policy. PUT writes the flags, ends the user's sessions
 * when the account is disabled, then keeps a user-level policy holding a single_signin override
 * only while the requested value differs from the domain default. Both methods look up the user's
 * domain principal first and answer 404 "unknown_domain" if it is absent.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.USER;

import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.logging.model.beans.UserChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fennoza.server.webservices.rest.model.user.UserExtendedSettings;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.QueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class UserExtendedSettingsResource {
    @Context
    private UserSettingsDAO userSettingsDB;
    @Context
    private ServerSettingDAO serverSettingDAO;
    @Context
    private TargetedPrincipals targetedPrincipals;
    @Context
    private SecurityContext securityContext;
    @Context
    private PolicyManager policyManager;
    @Context
    private HttpServletRequest request;
    @Context
    private PrincipalManagementProvider principalManagementProvider;
    @Context
    private Controller controller;
    @Context
    private WebAPISessionManager webAPISessionManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_USERS, targetType = USER)
    public UserExtendedSettings get() {
        try {
            final RBACPrincipal user = targetedPrincipals.get(USER);
            // The RestErrorException thrown here is not one of the caught types, so it escapes the
            // try block as a 404.
            final RBACPrincipal domain = principalManagementProvider.getPrincipal(user.getDomain()).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "unknown_domain"));

            final UserExtendedSettings result = new UserExtendedSettings();
            result.setAccountDisabled(userSettingsDB.isAccountDisabled(user.getUuid()));
            result.setAccountLocked(userSettingsDB.isAccountLocked(user.getUuid()));
            result.setAccountInactive(userSettingsDB.isAccountInactive(user.getUuid()));
            result.setPasswordResetRequired(userSettingsDB.isPasswordResetRequired(user.getUuid()));

            PolicyElement singleSignInPolicy = policyManager.getEffectivePolicy(PolicyType.CLIENT_SECURITY_POLICY, domain).getElements().get("single_signin");
            // A domain policy without a single_signin element counts as not enforcing it, and as
            // unlocked.
            result.setServerSingleSignIn(singleSignInPolicy != null && (Boolean) singleSignInPolicy.getValue());
            result.setSingleSignInLocked(singleSignInPolicy != null && singleSignInPolicy.isLocked());

            // multiSignIn is the inverse of the user's own effective single_signin: an effective
            // true gives false.
            result.setMultiSignIn(!policyManager.<Boolean>getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY, user, "single_signin", Boolean.class));

            return result;

        } catch (DocumentException | QueryException | IllegalArgumentException | PolicyManagerException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to generate extended user setting response.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_USER, targetType = USER)
    public void put(final UserExtendedSettings entity) {
        final RBACPrincipal performer = (RBACPrincipal)securityContext.getUserPrincipal();
        final RBACPrincipal user = targetedPrincipals.get(USER);
        final RBACPrincipal domain = principalManagementProvider.getPrincipal(user.getDomain()).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "unknown_domain"));
        // Editing your own account is forbidden even when the caller holds EDIT_USER.
        if(performer.equals(user)) {
            throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_edit_yourself");
        }
        // Inactive and locked can only be kept or cleared through this call, never newly set: a
        // stored false with a requested true gives 400, while a stored true with a requested false
        // clears the flag.
        if(entity.isAccountInactive() && !userSettingsDB.isAccountInactive(user.getUuid())) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "can_not_mark_inactive");
        }
        // Read before the write below so that the unlock transition can still be detected
        // afterwards.
        boolean previousLock = userSettingsDB.isAccountLocked(user.getUuid());
        if(entity.isAccountLocked() && !previousLock) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "can_not_lock_user");
        }
        userSettingsDB.setAccountDisabled(user.getUuid(), entity.isAccountDisabled());
        userSettingsDB.setAccountLocked(user.getUuid(), entity.isAccountLocked());
        // Runs after the flag is written and on every PUT that sends disabled=true, even if the
        // account was already disabled; each control session is closed with reason "kicked" and
        // each web API session is invalidated.
        if(entity.isAccountDisabled()) {
            controller.getControlLookup().getControlIDs(user).forEach(cid -> controller.closeAnyControlSession(cid, "kicked"));
            webAPISessionManager.getSessionsFor(user).forEach(webAPISessionManager::invalidateSession);
        }
        // The failed-login count is reset only when a lock is lifted, that is, stored true and
        // requested false.
        if(!entity.isAccountLocked() && previousLock) {
            userSettingsDB.clearFailedLoginCount(user.getUuid());
        }
        userSettingsDB.setAccountInactive(user.getUuid(), entity.isAccountInactive());
        userSettingsDB.setPasswordResetRequired(user.getUuid(), entity.isPasswordResetRequired());

        // Logged with the action "SET_PASSWORD" on every successful flag update.
        AuditLog.log(AuditLog.AuditLogType.USER_CHANGE, new UserChangeMetaData("SET_PASSWORD", Collections.singleton(user), performer, Optional.ofNullable(request)));

        // The flags are already saved at this point, so a PolicyManagerException below yields a
        // 500 without rolling them back.
        try {
            PolicyElement domainPolicy = policyManager.getEffectivePolicy(PolicyType.CLIENT_SECURITY_POLICY, domain).getElements().get("single_signin");
            // Multi sign-in is the default unless the domain's effective single_signin is true.
            // For example, a domain value of true gives a default of false.
            boolean defaultMultiSignIn = !(domainPolicy != null && (Boolean)domainPolicy.getValue());

            final Optional<Policy> maybePolicy = policyManager.getActivePolicy(PolicyType.CLIENT_SECURITY_POLICY, user.getUuid());
            // A user-level policy is created only when the request differs from the default. With
            // the domain at true and the request asking for multiSignIn true, a new policy stores
            // single_signin false; when the request matches the default and no policy exists,
            // nothing is stored.
            if(!maybePolicy.isPresent() && entity.isMultiSignIn() != defaultMultiSignIn) {
                final Policy policy = new Policy();
                final ScopeInfo scope = new ScopeInfo();
                scope.setId(user.getUuid());
                scope.setName(user.getName());
                scope.setType(user.getType());
                policy.setScope(scope);
                policy.setType(PolicyType.CLIENT_SECURITY_POLICY);
                policy.setName("user level policy for "+ user.getName());
                policy.setDescription("user");
                final Map<String, PolicyElement> pElm = new HashMap<>();
                // The stored element is the inverse of the requested multiSignIn, matching how GET
                // reads it.
                pElm.put("single_signin", new PolicyElement(!entity.isMultiSignIn(), ConfigurationDataType.BOOLEAN, false));
                policy.setElements(pElm);
                final Policy addedPolicy = policyManager.addPolicy(policy);
                // Activates the newly stored policy for the user's uuid, using the type and id
                // returned by addPolicy.
                policyManager.activatePolicy(addedPolicy.getType(), addedPolicy.getId(), user.uuid);
            } else if(maybePolicy.isPresent()) {
                final Policy policy = maybePolicy.get();
                if(entity.isMultiSignIn() != defaultMultiSignIn) {
                    policy.getElements().put("single_signin", new PolicyElement(!entity.isMultiSignIn(), ConfigurationDataType.BOOLEAN, false));
                } else {
                    // When the request matches the default, the override is removed so that the
                    // domain value applies again; the user-level policy itself is kept and
                    // updated, even if it now has no elements.
                    policy.getElements().remove("single_signin");
                }
                policyManager.updatePolicy(policy);
            }
        } catch (PolicyManagerException e) {
            Slf4jLoggerManager.getAccessLogger().warn("Exception thrown updating user policy.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "policy_update_failed");
        }
    }
}
