/*
 * Serves the user collection over REST: it lists users visible from a target principal, creates
 * users one at a time or in bulk, and deletes principals in bulk. It also routes sub-paths to
 * per-user, token and name-check resources. Every endpoint reads the caller from the security
 * context and its scope from the injected TargetedPrincipals, then checks permissions with the
 * AccessControlProvider before changing anything. Creation validates the input, adds the
 * principal, stores the password or sends an initial token, stores the primary email and grants
 * roles, in that order; a failure deletes the new principals again. The automated email account
 * management policy decides whether admins may set passwords and whether new users get a token by
 * email.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.RequestedRole;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.GrantedRole;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.logging.model.beans.UserDomainChangeMetaData;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.AccessControlException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACEmailInUseException;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.security.rule_based_access_control.RBACNameInUseException;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.SummaryUserInfo;
import com.fennoza.server.webservices.rest.model.user.BulkAdd;
import com.fennoza.server.webservices.rest.model.user.CreateUserWithRoles;
import com.fennoza.server.webservices.rest.model.user.UserInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EmailServiceException;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.impl.AutomatedPasswordResetServiceException;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.tuple.Tuple2;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import java.sql.SQLException;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;

/**
 * One instance is created per request, so the injected context fields below describe the current
 * request, and anything written to targetedPrincipals is seen only by later steps of that same
 * request.
 */
@RequestScoped
@PermissionsCheck()
public class UsersResource {

	/**
	 * Each use calls get() for a fresh provider, which looks up, adds, deletes and groups
	 * principals.
	 */
	@Context
	private Provider<PrincipalManagementProvider> principalManagementProviderProvider;

	/**
	 * Checks permissions, resolves roles by name and grants roles; each use calls get().
	 */
	@Context
	private Provider<AccessControlProvider> accessControlProvider;

	/**
	 * Read only by isEmailAccountManagementActive, which asks for the system-wide policy flag.
	 */
	@Context
	private PolicyManager policyManager;

	@Context
	private JWTManager jwtManager;

	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Holds the principals this request targets. DOMAIN and the primary target are read; the USER
	 * slot is written by addUser and addUsers before steps that read it, such as setPassword.
	 */
	@Context
	private TargetedPrincipals targetedPrincipals;

	/**
	 * Stores passwords for new users and removes logins of principals that are deleted or rolled
	 * back.
	 */
	@Context
	private LoginManager loginManager;

	/**
	 * Returned by the sub-resource locators and also called directly by setPassword.
	 */
	@Context
	private UserResource userResource;

	/**
	 * Its user principal is cast to RBACPrincipal wherever the caller is needed.
	 */
	@Context
	private SecurityContext sc;

	/**
	 * Per-user settings map of string values, read in getUsers to fill the status flags.
	 */
	@Context
	private UserSettingsDAO userSettingsDB;

	/**
	 * Used to find viewer sessions for a user when building list entries.
	 */
	@Context
	private ControlLookup controlLookup;

	/**
	 * Supplies "now" when hours since last seen are computed, so a test can fix the time.
	 */
	@Context
	private Clock clock;

	@Context
	private HttpServletRequest request;

	/**
	 * Package-visible so it can be set directly; it runs the field-level checks at the end of
	 * validateUser.
	 */
	@Context
	PrincipalValidationService validator;

	/**
	 * Collects candidate users according to the type of the primary target, keeps those the caller
	 * may MONITOR_USERS, builds summaries with roles, then enriches each with flags from stored
	 * settings. The result is a TreeSet, so its order and its removal of duplicates follow the
	 * ordering of SummaryUserInfo.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Set<SummaryUserInfo> getUsers() {
		final RBACPrincipal caller = (RBACPrincipal) sc.getUserPrincipal();

		final RBACPrincipal targetDomain = targetedPrincipals.getPrimary();
		final AccessControlProvider acp = accessControlProvider.get();

		Set<RBACPrincipal> userPrincipals = Collections.emptySet();

		// System takes every user, Domain takes users whose domain UUID equals the target's, Group
		// takes the target's members that are users, and Encoder takes principals holding grants
		// on it; any other target type leaves the set empty.
		switch (targetDomain.getType()) {

			case System:
				userPrincipals = principalManagementProviderProvider.get().getAllPrincipals(PrincipalType.User).stream().collect(Collectors.toSet());
				break;

			case Domain:
				userPrincipals = principalManagementProviderProvider.get().getAllPrincipals(PrincipalType.User).stream().
						filter(p -> targetDomain.getUuid().equals(p.getDomain())).
						collect(Collectors.toSet());
				break;

			case Group:
				userPrincipals = principalManagementProviderProvider.get().getMembers(targetDomain).
						stream().
						filter(p -> p.getType().equals(PrincipalType.User)).
						collect(Collectors.toSet());
				break;

			// Grant holders are resolved through getPrincipal one by one, and ids with no matching
			// principal are dropped rather than failing the request.
			case Encoder:
				userPrincipals = acp.getPrincipalsWithGransOn(targetDomain, PrincipalType.User).
						stream().
						map(principalManagementProviderProvider.get()::getPrincipal).
						filter(Optional::isPresent).
						map(Optional::get).
						collect(Collectors.toSet());

			default:
				//Nothing to do.
		}

		// The permission is checked per user, so a caller can see part of a domain. Roles are
		// computed within the same target scope, so they are the roles that matter for that
		// target.
		final Set<SummaryUserInfo> principalInfo = userPrincipals
				.stream()
				.filter(r -> acp.hasAllPermissions(caller, r, Collections.singleton(Permission.PermissionType.MONITOR_USERS)))
				.map(r -> buildPrincipalInfoWithRoles(caller, r, targetDomain, acp))
				.collect(Collectors.toCollection(TreeSet::new));

		for (SummaryUserInfo info : principalInfo) {

			final SummaryUserInfo summaryInfo = info;
			// The summary carries its id as a string; it is parsed back to a UUID to key the
			// settings lookup and to compare with the caller.
			UUID uuid = UUID.fromString(summaryInfo.getId());

			Map<String, String> allSetting = userSettingsDB.getAllSetting(uuid);
			// Mark the entry that describes the caller itself.
			if (uuid.equals(caller.getUuid())) {
				summaryInfo.setMe(true);
			}
			// Settings are strings; Boolean.parseBoolean returns false for a missing key (null)
			// and for any value other than "true" in any case, so an absent flag reads as false.
			summaryInfo.setInactive(Boolean.parseBoolean(allSetting.get("AccountInactive")));
			summaryInfo.setLocked(Boolean.parseBoolean(allSetting.get("AccountLocked")));
			summaryInfo.setDisabled(Boolean.parseBoolean(allSetting.get("AccountDisabled")));
			// AccountLastSeen holds epoch milliseconds. A missing value makes Long.parseLong throw
			// NumberFormatException, which leaves the hours unset as null.
			String lastSeenStr = allSetting.get("AccountLastSeen");
			try {
				long lastSeen = Long.parseLong(lastSeenStr);
				// The difference is truncated to whole hours: now 10,000,000 ms and last seen
				// 2,800,000 ms give 7,200,000 ms, which is 2 hours; 3,599,999 ms would give 0.
				summaryInfo.setHoursSinceSeen(
						Duration.ofMillis(clock.instant().toEpochMilli() - lastSeen)
								.toHours()
				);
			} catch (NumberFormatException e) {
				summaryInfo.setHoursSinceSeen(null);
			}

			// Stored as a raw long; a missing or non-numeric value becomes null in the same way as
			// last seen.
			String lastConnectNonFipsCapable = allSetting.get("LastConnectNonFipsCapable");
			try {
				long l = Long.parseLong(lastConnectNonFipsCapable);
				summaryInfo.setLastConnectNonFipsCapable(l);
			} catch (NumberFormatException e) {
				summaryInfo.setLastConnectNonFipsCapable(null);
			}
		}

		return principalInfo;
	}

	/**
	 * Builds one list entry from the user, the user's domain principal (an Optional from
	 * getPrincipal), the roles the caller can see in the given scope, and whether any session
	 * exists for this user name with role "viewer".
	 */
	@NotNull
	private SummaryUserInfo buildPrincipalInfoWithRoles(RBACPrincipal caller, RBACPrincipal principal, RBACPrincipal scope, AccessControlProvider acp) {
		final boolean viewerSessionExists = !controlLookup.getSessionsByPrincipalAndRole(principal.getName(), "viewer").isEmpty();
		final Set<GrantedRole> assignedRoles = acp.getGrantedRoles(caller, principal, scope);
		final SummaryUserInfo principalInfo = new SummaryUserInfo(
				principal,
				principalManagementProviderProvider.get().getPrincipal(principal.getDomain()),
				assignedRoles,
				viewerSessionExists
		);

		// The user's own record is among the principals returned for its email, so a count above 1
		// means at least one other principal shares the address; users without an email keep the
		// default.
		if (principal.getEmail() != null)
			principalInfo.setPrimaryEmailConflict(this.principalManagementProviderProvider.get().getPrincipalsByEmail(principal.getEmail()).size() > 1);

		return principalInfo;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@SneakyThrows
	public Response addUser(
			CreateUserWithRoles createUser,
			@Context UserConfigurationResource userConfigurationResource,
			@Context final AutomatedPasswordResetService passwordResetService,
			@Context final EmailService emailService
	) {
		final RBACPrincipal caller = (RBACPrincipal) sc.getUserPrincipal();
		final RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
		final AccessControlProvider acp = accessControlProvider.get();
		final PrincipalManagementProvider principalManager = principalManagementProviderProvider.get();

		if (!hasCreatePermissions()) {
			AuditLog.log(
					AuditLog.AuditLogType.PERMISSION_DENIED,
					new PermissionDeniedMetaData(caller, new RBACPrincipal[]{RBACPrincipal.SYSTEM, domain}, new Permission.PermissionType[]{Permission.PermissionType.CREATE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request)))
			);
			throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
		}

		// A missing domain is reported only after the permission check has passed.
		if (domain == null)
			throw RestErrorException.build(Response.Status.NOT_FOUND, "domain_not_found");

		// All errors for the user (name, email, domain and field checks) are gathered and returned
		// together in one 400 response.
		final List<String> validationErrors = validateUser(createUser, domain);

		if (!validationErrors.isEmpty()) {
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", validationErrors);
		}

		// Gets a new random UUID, type User and the target domain's UUID; the caller's UUID fills
		// both caller slots and both timestamps come from Instant.now().
		final RBACPrincipal user = new RBACPrincipal(
				UUID.randomUUID(),
				createUser.getName(),
				PrincipalType.User,
				domain.getUuid(),
				createUser.getComment(),
				caller.getUuid(),
				caller.getUuid(),
				Instant.now(),
				Instant.now(),
				null,
				createUser.getPrimaryEmail()
		);

		// Must happen before setPassword, which finds the user through this USER slot rather than
		// through a parameter.
		targetedPrincipals.set(TargetedPrincipals.TargetType.USER, user);

		// The principal is added first because every later step needs it to exist. If any listed
		// exception is thrown after that, cleanUpFailedAdd deletes it and its login, so grants or
		// emails that fail do not leave a half-made user behind.
		try {
			principalManager.addPrincipal(user);
			setPassword(createUser);
			setPrimaryEmail(userConfigurationResource, user);

			// The token is created before the email that carries it, and only when the policy is
			// active; otherwise the admin-supplied password is the only credential.
			if (isEmailAccountManagementActive()) {
				final String token = passwordResetService.getInitialToken(user, AutomatedPasswordResetService.TokenType.INITIAL_NEW_USER);
				emailService.sendNewUser(user, domain, token);
			}

			// Roles come last; every user gets DOMAIN_MEMBER on its domain before the requested
			// roles.
			this.grantRoles(createUser.getRoles(), user, domain, caller, acp, principalManager);

		} catch (WebApplicationException | RBACModificationFailureException | AccessControlException | AutomatedPasswordResetServiceException | EmailServiceException e) {
			Slf4jLoggerManager.getSystemLogger().error("Failed to create new user", e);
			this.cleanUpFailedAdd(Collections.singleton(user));

			// Name and email clashes that reach the store become 409 with the same error codes
			// that validation uses; any other exception is rethrown unchanged after cleanup.
			if (e instanceof RBACNameInUseException)
				throw RestErrorException.build(Response.Status.CONFLICT, "validation_failed", Arrays.asList("name_in_use"));
			else if (e instanceof RBACEmailInUseException)
				throw RestErrorException.build(Response.Status.CONFLICT, "validation_failed", Arrays.asList("email_in_use"));
			else
				throw e;
		}

		// An audit entry is written only after every step has succeeded.
		AuditLog.log(
				AuditLog.AuditLogType.USER_CHANGE,
				new UserDomainChangeMetaData("CREATE", Collections.singleton(user), domain, caller, Optional.ofNullable(request))
		);

		// Responds 201 with the new user and its domain principal.
		return Response.status(Response.Status.CREATED).entity(
				new RBACPrincipalInfo(user, principalManager.getPrincipal(user.getDomain()))
		).build();
	}

	/**
	 * Gives the user DOMAIN_MEMBER on its domain, and also on SYSTEM when the domain is
	 * ADMINISTRATORS. Each requested role is then resolved by name and its target by id; an
	 * unknown one gives 400 and a target outside the domain gives 403. Grants already made stay in
	 * place when a later one throws, so callers rely on cleanUpFailedAdd.
	 */
	private void grantRoles(final Set<RequestedRole> requestedRoles, final RBACPrincipal user, final RBACPrincipal domain, final RBACPrincipal granter, AccessControlProvider acp, PrincipalManagementProvider pmp) throws AccessControlException {
		acp.grant(BuiltInRoles.DOMAIN_MEMBER.getRole(), user, domain);

		if (domain.equals(RBACPrincipal.ADMINISTRATORS)) {
			acp.grant(BuiltInRoles.DOMAIN_MEMBER.getRole(), user, RBACPrincipal.SYSTEM);
		}

		for (RequestedRole requestedRole : requestedRoles) {
			final Role role = acp.getRole(requestedRole.getRoleName()).orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "role_not_found"));
			final RBACPrincipal roleTarget = pmp.getPrincipal(requestedRole.getTargetId()).orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "role_target_not_found"));

			if (!roleTargetInScope(roleTarget, domain)) {
				throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
			} else {
				// A group target also gets the user as a member before the role is granted on it.
				if (roleTarget.getType() == PrincipalType.Group) {
					pmp.addToGroup(user, roleTarget);
				}

				acp.handleGrantRoleRequest(role, user, roleTarget, granter, request);
			}
		}
	}

	/**
	 * True when the domain is ADMINISTRATORS, when the target is the domain itself, or when the
	 * target's domain UUID is this domain's. Example: for domain d, a group owned by d is in scope
	 * and a group owned by e is not, unless d is ADMINISTRATORS.
	 */
	private static boolean roleTargetInScope(RBACPrincipal roleTarget, RBACPrincipal domain) {
		return (domain.equals(RBACPrincipal.ADMINISTRATORS) ||
				roleTarget.getUuid().equals(domain.getUuid()) ||
				(roleTarget.getDomain() != null && roleTarget.getDomain().equals(domain.getUuid())));
	}

	/**
	 * Stores the new user's primary email address in the user configuration.
	 * An address is required while automated email account management is active.
	 */
	private void setPrimaryEmail(UserConfigurationResource userConfigurationResource, RBACPrincipal user) {
		// Posts a configuration with the address as its only email entry (alarms disabled), empty
		// phone and push lists, and the user name. A user with no email gets no configuration.
		if (user != null && user.getEmail() != null) {
			JSONObject emailInfo = new JSONObject();
			emailInfo.put("address", user.getEmail());
			emailInfo.put("enabledForAlarms", false);

			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put("emailData", new JSONArray().put(emailInfo));
			jsonInfo.put("phoneData", new JSONArray());
			jsonInfo.put("pushData", new JSONArray());
			jsonInfo.put("user", user.getName());

			userConfigurationResource.postConfig(jsonInfo);
		} else {
			// Without an address the call fails only while the policy is active; in addUser the
			// principal already exists by then, and this error is the kind the cleanup catch
			// covers.
			if (isEmailAccountManagementActive())
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "email_address_required");
		}
	}

	/**
	 * A null or empty password is skipped. A non-empty one is refused while the policy is active,
	 * and otherwise stored through UserResource for the principal in the USER slot, which must
	 * already be set.
	 */
	private void setPassword(UserInfo userInfo) throws SQLException, RBACAmbiguousIdentifierException {
		if (StringUtils.isNotEmpty(userInfo.getPassword())) {
			if (isEmailAccountManagementActive())
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_cannot_be_set_by_admin");

			user().setPassword(this.targetedPrincipals.get(TargetedPrincipals.TargetType.USER), userInfo.getPassword());
		}
	}

	/**
	 * Returns true if automated email account management is active.
	 */
	private boolean isEmailAccountManagementActive() {
		// Reads the Boolean "enabled" element of the effective policy at SYSTEM scope. Each call
		// asks the policy manager again, so methods that loop read it once up front. A policy
		// error becomes a 500.
		try {
			return this.policyManager.getEffectivePolicyElement(
					PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "enabled", Boolean.class
			);
		} catch (PolicyManagerException e) {
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "policy_manager_error");
		}
	}

	/**
	 * PUT on /bulk deletes the principals whose UUIDs are in the body. The caller needs
	 * DELETE_USER on the targeted domain, or on SYSTEM when there is none. The checks below run
	 * before any deletion, so one bad entry rejects the whole list without changing anything.
	 */
	@PUT
	@Path("/bulk")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteUser(@Context ControlLookup controlLookup, @Context Controller controller, List<UUID> userUUIDs) throws RBACModificationFailureException {
		final RBACPrincipal caller = (RBACPrincipal) sc.getUserPrincipal();

		RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);

		if (domain != null) {
			if (!accessControlProvider.get().hasAllPermissions(caller, domain, Collections.singleton(Permission.PermissionType.DELETE_USER))) {
				AuditLog.log(
						AuditLog.AuditLogType.PERMISSION_DENIED,
						new PermissionDeniedMetaData(caller, new RBACPrincipal[]{domain}, new Permission.PermissionType[]{Permission.PermissionType.DELETE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request)))
				);
				throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
			}
		} else {
			if (!accessControlProvider.get().hasAllPermissions(caller, RBACPrincipal.SYSTEM, Collections.singleton(Permission.PermissionType.DELETE_USER))) {
				AuditLog.log(
						AuditLog.AuditLogType.PERMISSION_DENIED,
						new PermissionDeniedMetaData(caller, new RBACPrincipal[]{RBACPrincipal.SYSTEM}, new Permission.PermissionType[]{Permission.PermissionType.DELETE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request)))
				);
				throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
			}
		}

		// Verify caller not trying to delete self.
		if (userUUIDs.contains(caller.getUuid())) {
			// The caller may not appear in the list, whatever their permissions.
			throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_delete_yourself");
		}

		try {
			//Remove requested user's from last admin user check, since if they are being removed they aren't counted.
			final Set<RBACPrincipal> admins = accessControlProvider.get().getPrincipalsWithRole(
					BuiltInRoles.ADMINISTRATOR.getUUID(),
					PrincipalType.User,
					RBACPrincipal.SYSTEM
			);

			// Administrators being deleted are taken out of the count. Example: admins {A, B} with
			// request [B, C] leaves {A}, so the call continues; request [A, B] leaves none and is
			// refused.
			admins.removeIf(admin -> userUUIDs.contains(admin.getUuid()));

			if (admins.isEmpty()) {
				throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_remove_last_admin_user");
			}

			final Set<RBACPrincipal> preppedPrincipals = new HashSet<RBACPrincipal>();
			PrincipalType type = null;
			// The first principal fixes the type and every later one must match it, so a single
			// list cannot mix users and encoders; an unknown UUID gives 406.
			for (UUID uuid : userUUIDs) {
				RBACPrincipal principal = principalManagementProviderProvider.get().getPrincipal(uuid).orElseThrow(() -> {
					return RestErrorException.build(Response.Status.NOT_ACCEPTABLE, "role_not_found");
				});
				if (type == null) {
					type = principal.getType();
				} else {
					if (type != principal.getType()) {
						throw RestErrorException.build(Response.Status.FORBIDDEN, "all_principals_same_type");
					}
				}
				// Verify user is Domain based
				if (domain != null && !principal.getDomain().equals(domain.getUuid())) {
					Slf4jLoggerManager.getSystemLogger().error("Bulk deleted operations are limited to users in the specific domain scope.  User %s can't be created in a different domain.", principal.getName());
					throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_domain");
				}
				preppedPrincipals.add(principal);
			}

			// After verifying all UUIDs are of the same type, delete them!
			this.principalManagementProviderProvider.get().deletePrincipals(preppedPrincipals);
			preppedPrincipals.forEach(loginManager::removeLogin);

			// Users get every control session closed; encoders get their one session closed
			// locally or through the cluster, depending on where they are connected. Other types
			// have no session handling.
			if (type == PrincipalType.User) {
				preppedPrincipals.stream()
						.forEach((principal) -> {
							controlLookup.getControlIDs(principal).forEach(controlID -> controller.closeAnyControlSession(controlID));
						});
			} else if (type == PrincipalType.Encoder) {
				preppedPrincipals.stream()
						.forEach((encoderID) -> {
							if (controlLookup.isConnectedLocally(encoderID.getName())) {
								controller.closeControlSession(controlLookup.getControlID(encoderID.getName()));
							} else if (controlLookup.isConnectedToCluster(encoderID.getName())) {
								controller.closeControlSessionInCluster(controlLookup.getControlID(encoderID.getName()).getIDNumber());
							}
						});
			}


			AuditLog.log(
					AuditLog.AuditLogType.USER_CHANGE,
					new UserDomainChangeMetaData("DELETE", preppedPrincipals, domain, caller, Optional.ofNullable(request))
			);

		} catch (AccessControlException e) {
			// Access control failures keep their own status and reason in the REST error.
			throw RestErrorException.build(e.status, e.reason);
		}

		// Success returns 204 with no body.
		return Response.noContent().build();
	}

	/**
	 * POST on /bulk creates up to 250 users in one call. Every entry is validated before any is
	 * created, the principals and passwords are stored inside a cluster transaction, and then
	 * roles, emails and tokens follow per user. Any failure deletes every principal from the
	 * batch.
	 */
	@POST
	@Path("/bulk")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addUsers(
			BulkAdd bulkAdd,
			@Context final ClusterServer clusterServer,
			@Context final UserConfigurationResource userConfigurationResource,
			@Context final AutomatedPasswordResetService passwordResetService,
			@Context final EmailService emailService
	) {
		List<CreateUserWithRoles> userInfos = bulkAdd.getUserInfos();
		Boolean bulkAddResetRequired = bulkAdd.getResetRequired();
		final RBACPrincipal caller = (RBACPrincipal) sc.getUserPrincipal();
		final RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
		Map<RBACPrincipal, String> principalAndPassword = new HashMap<RBACPrincipal, String>();
		Map<RBACPrincipal, Set<RequestedRole>> principalRolesMap = new HashMap<RBACPrincipal, Set<RequestedRole>>();

		try {
			//Check create permissions
			if (!hasCreatePermissions()) {
				AuditLog.log(
						AuditLog.AuditLogType.PERMISSION_DENIED,
						new PermissionDeniedMetaData(caller, new RBACPrincipal[]{RBACPrincipal.SYSTEM, domain}, new Permission.PermissionType[]{Permission.PermissionType.CREATE_USER}, new RestAPIRequestMetaData(Optional.ofNullable(request)))
				);
				throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
			}
			//Check bulkadd domain exists
			if (domain == null) {
				throw RestErrorException.build(Response.Status.NOT_FOUND, "domain_not_found");
			}
			// Check if too many users
			if (userInfos.size() > 250) {
				Slf4jLoggerManager.getSystemLogger().error("Only 250 users can be created at once per request.");
				throw RestErrorException.build(Response.Status.NOT_ACCEPTABLE, "too_many_users");
			}
			//Check each name and email
			Map<String, List<String>> userErrors = userInfos.stream().map((userInfo) -> {
				return new Tuple2<CreateUserWithRoles, List<String>>(userInfo, validateUser(userInfo, domain));
			}).filter((entry) -> {
				if (entry.right.size() > 0) {
					return true;
				} else {
					return false;
				}
			}).collect(Collectors.toMap((entry) -> entry.left.getName(), entry -> entry.right));

			if (userErrors.size() > 0) {
				// Bad Request
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", userErrors);
			} else {
				//CreateUserWithRoles to RBACPrincipal
				userInfos.stream().forEach((userInfo) -> {
					final RBACPrincipal user = new RBACPrincipal(
							UUID.randomUUID(),
							userInfo.getName(),
							PrincipalType.User,
							domain.getUuid(),
							userInfo.getComment(),
							caller.getUuid(),
							caller.getUuid(),
							Instant.now(),
							Instant.now(),
							null,
							userInfo.getPrimaryEmail()
					);

					userInfo.setId(user.getUuid().toString());
					principalAndPassword.put(user, userInfo.getPassword());
					principalRolesMap.put(user, userInfo.getRoles());
				});

				//Attempt to add the principals
				try {
					// The principals and their passwords are stored in one call to the cluster
					// transaction; a null reset flag from the request counts as false.
					clusterServer.doTransactionWithException(() -> {
						principalManagementProviderProvider.get().addPrincipals(principalAndPassword.keySet());
						setPasswords(principalAndPassword, bulkAddResetRequired == null ? false : bulkAddResetRequired);
					});

					// Roles are granted only after every principal exists, because a role target
					// may be any principal in scope.
					for (Map.Entry<RBACPrincipal, Set<RequestedRole>> principalRoles : principalRolesMap.entrySet()) {
						this.grantRoles(principalRoles.getValue(), principalRoles.getKey(), domain, caller, accessControlProvider.get(), principalManagementProviderProvider.get());
					}

					final boolean emailAccountManagementActive = isEmailAccountManagementActive();
					for (RBACPrincipal user : principalAndPassword.keySet()) {
						// The USER slot is set to each user in turn, as in addUser, before that
						// user's email configuration is posted.
						targetedPrincipals.set(TargetedPrincipals.TargetType.USER, user);
						setPrimaryEmail(userConfigurationResource, user);

						if (emailAccountManagementActive) {
							final String token = passwordResetService.getInitialToken(user, AutomatedPasswordResetService.TokenType.INITIAL_NEW_USER);
							emailService.sendNewUser(user, domain, token);
						}
					}
				} catch (WebApplicationException e) {
					// A WebApplicationException keeps its own status after the whole batch is
					// removed.
					this.cleanUpFailedAdd(principalAndPassword.keySet());
					//Rethrow so the original error status is kept
					throw e;
				} catch (Exception e) {
					Slf4jLoggerManager.getSystemLogger().error("Failed to create new users", e);
					// Name or email clashes become 409. Any other exception rethrown here reaches
					// the outer catch and becomes a 500 with code "exception".
					this.cleanUpFailedAdd(principalAndPassword.keySet());
					if (e instanceof RBACNameInUseException)
						throw RestErrorException.build(Response.Status.CONFLICT, "validation_failed", Arrays.asList("name_in_use"));
					else if (e instanceof RBACEmailInUseException)
						throw RestErrorException.build(Response.Status.CONFLICT, "validation_failed", Arrays.asList("email_in_use"));
					else
						throw e;
				}

				AuditLog.log(
						AuditLog.AuditLogType.USER_CHANGE,
						new UserDomainChangeMetaData("CREATE", principalAndPassword.keySet(), domain, caller, Optional.ofNullable(request))
				);

				return Response.status(Response.Status.CREATED).entity(
						principalAndPassword.keySet().stream().map((user) -> {
							// The domain is already known, so it is wrapped directly instead of
							// being looked up again for each user.
							return new RBACPrincipalInfo(user, Optional.of(domain));
						}).collect(Collectors.toList())
				).build();
			}
		} catch (WebApplicationException e) {
			//Rethrow so the original error status is kept
			throw e;
		} catch (Exception e) {
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
		}
	}

	/**
	 * Returns all error codes in a fixed order: name, email, domain, then the field checks. The
	 * field validator also receives whether email account management is inactive. An empty list
	 * means valid.
	 */
	public List<String> validateUser(UserInfo userInfo, RBACPrincipal domain) {
		return concat(
				checkNameInUse(userInfo.getName()),
				checkEmailInUse(userInfo.getPrimaryEmail()),
				checkDomainMembership(userInfo, domain),
				validator.validateUser(userInfo, !isEmailAccountManagementActive()).stream()
		);
	}

	/**
	 * The name clashes if any existing principal of any type has it.
	 */
	protected Stream<String> checkNameInUse(String name) {
		if (principalManagementProviderProvider.get().getPrincipal(name).isPresent())
			return Collections.singletonList("name_in_use").stream();
		else
			return Stream.empty();
	}

	/**
	 * A blank or missing email is not checked here, so it never counts as in use.
	 */
	protected Stream<String> checkEmailInUse(String email) {
		if (StringUtils.isNotBlank(email) && !principalManagementProviderProvider.get().getPrincipalsByEmail(email).isEmpty())
			return Collections.singletonList("email_in_use").stream();
		else
			return Stream.empty();
	}

	/**
	 * Checked only when the request names a domain; its id string must equal the UUID string of
	 * the target domain exactly, so "ABC..." in upper case differs from the lower-case
	 * UUID.toString form.
	 */
	protected Stream<String> checkDomainMembership(UserInfo userInfo, RBACPrincipal domain) {
		if ((userInfo.getDomain() != null) && !userInfo.getDomain().getId().equals(domain.getUuid().toString())) {
			Slf4jLoggerManager.getSystemLogger().error("Bulk add operations are limited to users in the specific domain scope. User %s can't be created in a different domain.", userInfo.getName());
			return Collections.singletonList("invalid_domain").stream();
		}
		return Stream.empty();
	}

	/**
	 * Flattens the streams in argument order into one list; each stream is consumed once here.
	 */
	protected static List<String> concat(Stream<String>... validationFunctionFinds) {
		return Stream.of(validationFunctionFinds).flatMap(Function.identity()).collect(Collectors.toList());
	}

	/**
	 * Every password is checked before any is stored, so one bad entry stores nothing. With the
	 * policy active any non-empty password is refused and none are stored; with it inactive an
	 * empty one is refused and all are set in one call.
	 */
	public void setPasswords(
			Map<RBACPrincipal, String> principalAndPassword,
			boolean resetRequired
	) {
		final boolean emailAccountManagementActive = isEmailAccountManagementActive();

		principalAndPassword.values().stream().forEach(password -> {

			if (emailAccountManagementActive) {
				if (StringUtils.isNotEmpty(password))
					throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singleton("password_cannot_be_set_by_admin"));

			} else if (StringUtils.isEmpty(password))
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singleton("empty_password"));
		});

		if (!emailAccountManagementActive) {
			try {
				loginManager.setPasswords(principalAndPassword, resetRequired);
			} catch (EVLoginException e) {
				// A login store failure is a 500, while a weak password is a 400 that carries the
				// complexity errors.
				throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "set_password_failed");
			} catch (PasswordValidationException e) {
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "password_not_complex", e.getErrors());
			}
		}
	}

	/**
	 * Sub-resource locator for /{userName}; it returns the injected per-request instance, the same
	 * one setPassword uses.
	 */
	@Path("/{userName}")
	public UserResource user() {
		return userResource;
	}

	/**
	 * Returns the same instance as user() for the /byId/{userUUID} path.
	 */
	@Path("/byId/{userUUID}")
	public UserResource userById() {
		return user();
	}

	/**
	 * CREATE_USER on SYSTEM or on the targeted domain is enough. The domain may still be null
	 * here, because both create endpoints check for it only afterwards.
	 */
	private boolean hasCreatePermissions() {
		final RBACPrincipal caller = (RBACPrincipal) sc.getUserPrincipal();
		final RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
		final AccessControlProvider acp = accessControlProvider.get();

		if (!acp.hasAllPermissions(caller, RBACPrincipal.SYSTEM, Permission.permissions(Permission.PermissionType.CREATE_USER)) &&
				!acp.hasAllPermissions(caller, domain, Permission.permissions(Permission.PermissionType.CREATE_USER))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes the principals and then their logins. An empty set does nothing. A failed delete is
	 * only logged, so the caller's original error is the one reported, and no logins are removed
	 * in that case.
	 */
	private void cleanUpFailedAdd(Set<RBACPrincipal> principals) {
		try {
			if (!principals.isEmpty()) {
				principalManagementProviderProvider.get().deletePrincipals(principals);
				principals.forEach(loginManager::removeLogin);
			}
		} catch (RBACModificationFailureException e) {
			Slf4jLoggerManager.getSystemLogger().error("Unable to clean up principal after create failure", e);
		}
	}

	/**
	 * Returning the class lets Jersey create and inject the token resource for /security.
	 */
	@Path("/security")
	public Class<TokenResource> token() {
		return TokenResource.class;
	}

	/**
	 * Returning the class lets Jersey create and inject the name-check resource for /available.
	 */
	@Path("/available")
	public Class<NameCheckResource> available() {
		return NameCheckResource.class;
	}
}
