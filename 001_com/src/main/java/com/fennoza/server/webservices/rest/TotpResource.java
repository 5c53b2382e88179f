/*
 * Manages TOTP two-factor settings for a targeted user: GET returns the status, POST enrols or
 * verifies, and DELETE resets or removes the settings. Every handler runs its action through
 * doPermissionsChecked. That method resolves the targeted user and runs the action only when the
 * caller is that user or holds all the required permissions on them. Enrolment adds further
 * checks: the username must match, the account must not be locked, disabled or inactive, and the
 * password must be correct. A wrong password increments the failed-login count. The class is
 * request-scoped, so the injected request and target belong to a single call.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.auth.TfaServiceNotPendingException;
import com.fennoza.server.security.auth.TfaServiceUnauthorisedException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.rest.model.user.TotpEnrol;
import com.fennoza.server.webservices.rest.model.user.TotpEnrolRequest;
import com.fennoza.server.webservices.rest.model.user.TotpStatus;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.function.ConsumerWithException;
import com.fennoza.utils.function.FunctionWithException;

import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class TotpResource {

	/**
	 * These fields are set through the constructor, while loginManager is filled only by field
	 * injection.
	 */
	private final TfaService tfaService;
	private final PolicyManager policyManager;
	private TargetedPrincipals targetedPrincipals;
	@Context private AccessControlProvider accessControlProvider;
	@Context private ContainerRequestContext request;
	private UserSettingsDAO userSettings;
	@Context private LoginManager loginManager;

	public TotpResource(@Context TfaService tfaService,
						@Context TargetedPrincipals targetedPrincipals,
						@Context AccessControlProvider accessControlProvider,
						@Context ContainerRequestContext request,
						@Context UserSettingsDAO userSettings,
						@Context PolicyManager policyManager) {
		this.tfaService = tfaService;
		this.targetedPrincipals = targetedPrincipals;
		this.accessControlProvider = accessControlProvider;
		this.request = request;
		this.userSettings = userSettings;
		this.policyManager = policyManager;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public TotpStatus get() throws TfaServiceException {
		return doPermissionsChecked(tfaService::getTotpStatus, Permission.PermissionType.EDIT_USER);
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public TotpEnrol enrol(TotpEnrolRequest request) {
		return doPermissionsChecked(principal -> {
			// The username must equal the target's name even when the caller holds EDIT_USER on
			// that target, so nobody can enrol on another user's behalf through this path.
			if (!StringUtils.equals(request.getUsername(), principal.getName())) {
				throw RestErrorException.build(Response.Status.FORBIDDEN, "forbidden");
			}
			// The account state is checked before the password, so a blocked account is refused
			// without a password check or a count increment.
			checkAccount(principal.getUuid());
			if (!loginManager.checkPassword(principal, request.getPassword())) {
				// The failed count is incremented together with the effective
				// account_lock_out_on_failed_login value for this principal, which is 0 when the
				// policy does not set it.
				userSettings.incrementFailedLoginCount(
						principal.getUuid(),
						policyManager.getEffectivePolicyElement(
								PolicyType.CLIENT_SECURITY_POLICY,
								principal,
								"account_lock_out_on_failed_login",
								Long.class,
								0L));
				throw RestErrorException.build(Response.Status.UNAUTHORIZED, "login_failed");
			}

			// Do action
			if ("enrol".equals(request.getTotpEnrol().getAction())) {
				try {
					return tfaService.totpEnrolVerifiedUser(principal);
				} catch (TfaServiceUnauthorisedException e) {
					// The service's own message is passed on as the error code.
					throw RestErrorException.build(Response.Status.UNAUTHORIZED, e.getMessage());
				} catch (TfaServiceException e) {
					throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
				}
			} else if ("verify".equals(request.getTotpEnrol().getAction())) {
				try {
					return tfaService.totpEnrolVerify(principal, request.getTotpEnrol());
				} catch (TfaServiceNotPendingException e) {
					// A verify request with no pending enrolment is treated as a client error
					// rather than an authorisation failure.
					throw RestErrorException.build(Response.Status.BAD_REQUEST, "request_not_pending");
				} catch (TfaServiceUnauthorisedException e) {
					throw RestErrorException.build(Response.Status.UNAUTHORIZED, "unauthorized_action");
				} catch (TfaServiceException e) {
					throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
				}
			} else {
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_action");
			}
		}, Permission.PermissionType.EDIT_USER);
	}

	/**
	 * The checks run in this order, so when several apply the reported code is account_locked
	 * first, then disabled_by_admin, then account_inactive.
	 */
	private void checkAccount(UUID userId) {
		if (userSettings.isAccountLocked(userId))
			throw RestErrorException.build(Response.Status.UNAUTHORIZED, "account_locked");
		if (userSettings.isAccountDisabled(userId))
			throw RestErrorException.build(Response.Status.UNAUTHORIZED, "disabled_by_admin");
		if (userSettings.isAccountInactive(userId))
			throw RestErrorException.build(Response.Status.UNAUTHORIZED, "account_inactive");
	}

	@DELETE
	public Response delete(@QueryParam("reset") @DefaultValue("false") boolean reset) throws TfaServiceException {
		doPermissionsChecked(targetedPrincipal -> {
			// With the default reset=false the settings are deleted; reset=true calls the reset
			// path instead.
			if (reset)
				tfaService.resetTotpSettings(targetedPrincipal.getUuid());
			else
				tfaService.deleteTotpSettings(targetedPrincipal.getUuid());
		}, Permission.PermissionType.EDIT_USER);
		return Response.ok().build();
	}

	private <E extends Throwable> void doPermissionsChecked(
			ConsumerWithException<RBACPrincipal, E> action,
			Permission.PermissionType... requiredPermissions) throws E {
		// This overload wraps a no-result action as one that returns null, so DELETE goes through
		// the same single permission check.
		doPermissionsChecked(p -> { action.accept(p); return null; }, requiredPermissions);
	}

	private <R, E extends Throwable> R doPermissionsChecked(
			FunctionWithException<RBACPrincipal, R, E> action,
			Permission.PermissionType... requiredPermissions) throws E {
		RBACPrincipal principal = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
		// The cast expects the security context principal to be an RBACPrincipal.
		RBACPrincipal user = (RBACPrincipal) this.request.getSecurityContext().getUserPrincipal();
		// A user acting on themselves skips the permission lookup. For example, user A acting on
		// user B needs every listed permission, such as EDIT_USER, on B, or the request gets a
		// 403.
		if (!principal.equals(this.request.getSecurityContext().getUserPrincipal())
			&& !this.accessControlProvider.hasAllPermissions(user, principal, requiredPermissions))
			throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
		// The action receives the targeted user, not the caller, and runs only after the check
		// passes.
		return action.apply(principal);
	}

}
