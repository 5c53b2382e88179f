/*
 * Serves the REST endpoints that sign users in and out, issue and refresh signed JWTs, report
 * password rules, run mandatory TOTP enrolment and publish the token verification keys. Each
 * credential path looks the principal up by name or email through the principal management
 * provider and asks the login manager for a LoginResult. An OK result clears the user's
 * failed-login count; any other result goes to handleLoginFail, which always throws a 401 or 500.
 * Successful paths then call newToken, which opens a server-side session that ends when the JWT
 * expires, with the lifetime taken from the web UI policy timeout. GET /login, /validate and
 * /logout later read that session back through the JWT's "session" claim.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.logging.model.beans.LoginMetaData;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.AppSpecificAccount;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.auth.TfaServiceEnrolledException;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.auth.TfaServiceNotPendingException;
import com.fennoza.server.security.auth.TfaServiceUnauthorisedException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.user.TotpEnrol;
import com.fennoza.server.webservices.rest.model.user.TotpEnrolRequest;
import com.fennoza.server.webservices.rest.model.user.TotpMandatoryEnrolResult;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.AuditLog.AuditLogType;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

@RequestScoped
public class TokenResource {

	/**
	 * Source label written into every audit LoginMetaData that these endpoints record.
	 */
	public static final String REST_API = "REST-API";

	private final JWTManager m_jwt_manager;
	/**
	 * Providers are resolved with get() at each use, so every call works with whatever instance
	 * the provider supplies at that moment.
	 */
	private final Provider<PrincipalManagementProvider> m_pmp;
	private final Provider<AccessControlProvider> m_acp;
	private final UserSettingsDAO userSettings;
	private final PolicyManager policyManager;
	private final TargetedPrincipals targetedPrincipals;

	/**
	 * Field-injected by the framework rather than passed to the constructor, like sessionManager
	 * below.
	 */
	@Context
	private ServerSettingDAO serverSettings;

	private final LoginManager loginManager;
	private final TfaService tfaService;
	
	/**
	 * Holds the server-side sessions whose UUIDs travel in the JWT "session" claim; newToken,
	 * validate, both login endpoints and logout all go through it.
	 */
	@Context
	private WebAPISessionManager sessionManager;
	private final AppSpecificPasswordService appSpecificPasswordService;

	public TokenResource(
				@Context JWTManager jwtManager,
				@Context Provider<PrincipalManagementProvider> pmp,
				@Context Provider<AccessControlProvider> acp,
				@Context UserSettingsDAO userSettings,
				@Context PolicyManager policyManager,
				@Context TargetedPrincipals targetedPrincipals,
				@Context LoginManager loginManager,
		        @Context TfaService tfaService,
				@Context AppSpecificPasswordService appSpecificPasswordService) {
		m_jwt_manager = jwtManager;
		m_pmp = pmp;
		m_acp = acp;
		this.userSettings = userSettings;
		this.policyManager = policyManager;
		this.targetedPrincipals = targetedPrincipals;
		this.loginManager = loginManager;
		this.tfaService = tfaService;
		this.appSpecificPasswordService = appSpecificPasswordService;
	}

	/**
	 * Uses the request's primary targeted principal only when it is a Domain; a missing principal
	 * or any other type falls back to RBACPrincipal.SYSTEM.
	 */
	private RBACPrincipal getPolicyTarget() {
		RBACPrincipal policyTarget;
		if ((policyTarget = targetedPrincipals.getPrimary()) != null && policyTarget.getType().equals(PrincipalType.Domain)) {
			return policyTarget;
		} else {
			return RBACPrincipal.SYSTEM;
		}
	}

	private boolean isUserRequest() {
		return false;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/password-rules")
	public JSONObject getRules() {
		try {
			JSONObject response = new JSONObject();
			RBACPrincipal policyTarget = this.targetedPrincipals.getPrimary();

			// A User target gets the login manager's full complexity rules. Any other target gets
			// only the five ENCODER_PASSWORD_POLICY values read below.
			if (PrincipalType.User.matchesType(policyTarget)) {
				addPasswordRules(policyTarget, response);
			} else {

				response.put("password_min_length", policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, policyTarget, "password_min_length",
					Long.class));

				// Maximum length comes from the server settings store, not from the policy, so it
				// is the same for every non-user target.
				response.put("password_max_length", AppDataManager.getInstance().getServerSettingsDB().getPasswordMaximumLength());

				response.put("password_requires_nonalpha", policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, policyTarget,
					"password_requires_nonalpha", Boolean.class));

				response.put("password_requires_number", policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, policyTarget,
					"password_requires_number", Boolean.class));

				response.put("password_requires_uppercase", policyManager.getEffectivePolicyElement(PolicyType.ENCODER_PASSWORD_POLICY, policyTarget,
					"password_requires_uppercase", Boolean.class));
			}

			return response;
		} catch (JSONException | PolicyManagerException | EVLoginException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to get password rules.", e);
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/totp-enrol")
	@NoJWTAuth
	public TotpMandatoryEnrolResult totpEnrol(TotpEnrolRequest request) {
		// Stays null when no principal matches; handleLoginFail then answers with a plain 401 and
		// counts no failure.
		RBACPrincipal principal = null;
		LoginResult login;

		try {
			Optional<RBACPrincipal> principalByNameOrEmail = m_pmp.get()
				.getPrincipalByNameOrEmail(request.getUsername());

			if ((principal = principalByNameOrEmail.orElse(null)) != null && principal.getType() == PrincipalType.User) {
				// This login call takes no password, so it checks only account state. The password
				// is checked separately below, and only when that state check returned OK.
				login = loginManager.login(principal);
			} else {
				login = LoginResult.FAILED;
			}

			if (login == LoginResult.OK && !loginManager.checkPassword(principal, request.getPassword())) {
				login = LoginResult.FAILED;
			}

		} catch (RBACAmbiguousIdentifierException e) {
			// More than one principal matched the name or email, so no principal can be chosen and
			// it stays null.
			login = LoginResult.AMBIGUOUS_IDENTIFIER;
		}

		// handleLoginFail always throws, so only an OK result carries on past this point.
		if (login.getCode() == LoginResult.Code.OK) {
			userSettings.clearFailedLoginCount(principal.getUuid());
		} else {
			handleLoginFail(login, principal);
		}

		if (login.getCode() != LoginResult.Code.OK && login.getCode() != LoginResult.Code.TOTP_REQUIRED && login.getCode() != LoginResult.Code.TOTP_ENROLEMENT_REQUIRED) {
			throw buildNotAuthorizedException(login, principal);
		}

		TotpEnrol totpEnrol = request.getTotpEnrol();

		// Two steps are accepted: "enrol" starts a pending enrolment, and "verify" confirms it and
		// returns a fresh token. Any other action, or a null one, falls through to the
		// "unknown_action" 400 at the end.
		if ("enrol".equals(totpEnrol.getAction())) {
			try {
				return new TotpMandatoryEnrolResult(tfaService.totpEnrol(principal, totpEnrol));
			} catch (TfaServiceUnauthorisedException e) {
				throw RestErrorException.build(Response.Status.UNAUTHORIZED, e.getMessage());
			} catch (TfaServiceEnrolledException e) {
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "already_enrolled");
			} catch (TfaServiceException e) {
				throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
			}
		} else if ("verify"
			.equals(totpEnrol.getAction())) {
			try {
				// The token is created before the verify call, so a session already exists even if
				// verification then throws.
				long timeoutMins = getWebUITimeoutMins(principal);
				String jwtToken = newToken(sessionManager, principal, timeoutMins);

				return new TotpMandatoryEnrolResult(tfaService.totpEnrolVerify(principal, totpEnrol),
					principal.getName(), jwtToken, (int) (timeoutMins * 60));

			} catch (TfaServiceNotPendingException e) {
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "request_not_pending");
			} catch (TfaServiceUnauthorisedException e) {
				throw RestErrorException.build(Response.Status.UNAUTHORIZED, e.getMessage());
			} catch (JoseException | MalformedClaimException | TfaServiceException e) {
				throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
			}
		}

		throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_action");

	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/change-password")
	@NoJWTAuth
	public JSONObject changePassword(JSONObject json) {
		// All three keys must be present. Their values are read with optString, so an empty string
		// is not caught here.
		if (json == null || !json.has("username") || !json.has("password") || !json.has("new_password")) {
			throw new BadRequestException();
		}

		String username = json.optString("username");
		String password = json.optString("password");
		String newPassword = json.optString("new_password");

		LoginResult result;
		RBACPrincipal principal = null;
		JSONObject response = new JSONObject();

		try {
			// Get user
			Optional<RBACPrincipal> principalByNameOrEmail = m_pmp.get()
				.getPrincipalByNameOrEmail(username);

			// An unknown name throws the 401 straight from the lambda, skipping handleLoginFail,
			// so no failed attempt is counted.
			principal = principalByNameOrEmail
				.orElseThrow(() -> buildNotAuthorizedException(LoginResult.FAILED, null));
			result = loginManager.changePassword(principal, password, newPassword);
		} catch (RBACAmbiguousIdentifierException e) {
			result = LoginResult.AMBIGUOUS_IDENTIFIER;
		}

		// Complexity and reuse failures are answered with a 400 that explains the rule, instead of
		// the 401 path that other failures take.
		if (result.getCode() == LoginResult.Code.PASSWORD_COMPLEXITY_FAILED || result.getCode() == LoginResult.Code.PASSWORD_REUSED) {

			try {
				response.put("status", Response.Status.BAD_REQUEST.getStatusCode());
				if (result.getCode() == LoginResult.Code.PASSWORD_COMPLEXITY_FAILED) {
					addPasswordRules(principal, response);
					response.put("reason", "password_not_complex");
					// For complexity failures the result metadata is cast to a Collection of the
					// individual rule errors; a metadata value of any other type would fail this
					// cast.
					response.put("errors", (Collection<?>) result.getMetadata());
				} else {
					response.put("reason", "password_already_used");
					// Reuse failures report the reuse period from the client password policy, read
					// as an Integer.
					response.put("password_reuse_period", policyManager.getEffectivePolicyElement(PolicyType.CLIENT_PASSWORD_POLICY, principal, "password_reuse_period",
						Integer.class));
				}
			} catch (JSONException | PolicyManagerException | EVLoginException e) {
				Slf4jLoggerManager.getSystemLogger().warn("Failed to change password.", e);
				throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
			}

			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(response).build());
		}

		if (result.getCode() == LoginResult.Code.OK) {
			// Any non-OK result other than the two handled above ends in handleLoginFail, which
			// throws, so the reset flag below is cleared only after a successful change.
			userSettings.clearFailedLoginCount(principal.getUuid());
		} else {
			handleLoginFail(result, principal);
		}

		// Generate a token + session
		try {
			// A successful change signs the user in at once, with the same token and session
			// lifetime as POST /login.
			long timeoutMins = getWebUITimeoutMins(principal);
			String jwtToken = newToken(sessionManager, principal, timeoutMins);

			// remove password reset flag
			userSettings.setPasswordResetRequired(principal.getUuid(), false);

			response.put("status", Response.Status.OK.getStatusCode());
			response.put("token", jwtToken);
			response.put("user", principal.getName());
			response.put("sessionEndIn", (timeoutMins * 60));

			if (result.getMetadata() != null) {
				response.put("metadata", result.getMetadata());
			}
			return response;
		} catch (JoseException | JSONException | MalformedClaimException e) {

			Slf4jLoggerManager.getSystemLogger().warn("Got exception responding to login request.", e);
			throw new InternalServerErrorException(e);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/login")
	@NoJWTAuth
	public JSONObject login(JSONObject body, @Context HttpServletRequest request) {
		if (body == null || !body.has("username") || !body.has("password")) {
			throw new BadRequestException();
		}

		// The username may carry an app-specific account; parse splits off the plain user name and
		// an optional app id.
		AppSpecificAccount appSpecificAccount = appSpecificPasswordService.parse(body.optString("username"));

		String password = body.optString("password");
		// getInt throws a JSONException if "totp_v1_code" is present but not numeric. That
		// exception is not caught in this method.
		Integer totpCode = body.has("totp_v1_code") ? body.getInt("totp_v1_code") : null;
		String emergencyCode = body.optString("emergency_code", null);

		LoginResult result;
		RBACPrincipal user = null;
		try {
			Optional<RBACPrincipal> principalByNameOrEmail = m_pmp.get()
				.getPrincipalByNameOrEmail(appSpecificAccount.getUserName());
			if ((user = principalByNameOrEmail.orElse(null)) != null && user.getType() == PrincipalType.User) {
				// Only one credential route is tried, in this order: app-specific password, TOTP
				// code, emergency code (upper-cased first), then password alone.
				if (appSpecificAccount.getAppId().isPresent()) {
					result = loginManager.loginApp(user, appSpecificAccount, password);
				} else if (totpCode != null) {
					result = loginManager.login(user, password, totpCode);
				} else if (emergencyCode != null) {
					result = loginManager.login(user, password, emergencyCode.toUpperCase());
				} else {
					result = loginManager.login(user, password);
				}
			} else {
				result = LoginResult.FAILED;
			}
		} catch (RBACAmbiguousIdentifierException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Exception while logging in.", e);
			// Ambiguity is reported only when some principal with that email accepts the password.
			// Otherwise the caller sees an ordinary FAILED, which does not show that several
			// accounts share the identifier.
			if (loginIsPossible(appSpecificAccount.getUserName(), password)) {
				result = LoginResult.AMBIGUOUS_IDENTIFIER;
			} else {
				result = LoginResult.FAILED;
			}
		}

		if (result.getCode() == LoginResult.Code.OK) {
			loginManager.recordLogin(AuditLogType.SUCCESSFUL_LOGIN,
				new LoginMetaData(user != null ? user.getName() : "UNKNOWN",
					user != null ? user.getType().name() : "UNKNOWN", REST_API,
					request.getRemoteAddr(),
					request.getHeader("User-Agent"),
					System.currentTimeMillis()));
			// The success branch passes user name and type as the first two metadata values, while
			// the failure branch below passes the result code, the entered user name and the type.
			userSettings.clearFailedLoginCount(user.getUuid());
		} else {
			loginManager.recordLogin(
				AuditLogType.UNSUCCESSFUL_LOGIN,
				new LoginMetaData(result.getCode().name(),
					appSpecificAccount.getUserName(), user != null ? user.getType().name() : "UNKNOWN",
					REST_API, request.getRemoteAddr(), request.getHeader("User-Agent"),
					System.currentTimeMillis()));

			// Throws for every non-OK result, so the token code below runs only after a successful
			// login, when user is non-null.
			handleLoginFail(result, user);
		}

		// Generate a token + session
		try {
			long timeoutMins = getWebUITimeoutMins(user);

			String jwtToken = newToken(sessionManager, user, timeoutMins);

			JSONObject response = new JSONObject();
			response.put("status", Response.Status.OK.getStatusCode());
			response.put("token", jwtToken);
			response.put("user", user.getName());
			// Lifetime in seconds, derived from policy minutes: a 30-minute policy gives 1800.
			response.put("sessionEndIn", timeoutMins * 60);
			if (result.getMetadata() != null) {
				response.put("metadata", result.getMetadata());
			}

			return response;
		} catch (JSONException | MalformedClaimException | JoseException e) {

			Slf4jLoggerManager.getSystemLogger().warn("Got exception responding to login request.", e);
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * The expiry must be set before it is read back, because the session's end time is taken from
	 * the claims' expiration. This keeps the session and the JWT ending at the same epoch second.
	 * The session UUID goes into the "session" claim, and the claims are then signed and returned
	 * in compact serialized form.
	 */
	private String newToken(WebAPISessionManager sessions, RBACPrincipal rbacPrincipal, long timeoutMins) throws MalformedClaimException, JoseException {
		JwtClaims claims = m_jwt_manager.getDefaultClaims(rbacPrincipal.getName());

		// set expiry time
		claims.setExpirationTimeMinutesInTheFuture(timeoutMins);

		// add session
		claims.setClaim("session", sessions.newSession(rbacPrincipal.getUuid(),
			claims.getExpirationTime().getValue()));

		// sign
		return m_jwt_manager.signatureClaims(claims).getCompactSerialization();
	}

	/**
	 * Checks the password against every principal that shares the email. Returns true on the first
	 * match and false when none match or the list is empty.
	 */
	private boolean loginIsPossible(String email, String enteredPassword) {
		for (RBACPrincipal principal : m_pmp.get().getPrincipalsByEmail(email)) {
			if (loginManager.checkPassword(principal, enteredPassword)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads "webui_timeout" from the effective WEBUI_USER_POLICY as a Long number of minutes. A
	 * storage failure is logged and gives 15 minutes; any other exception propagates.
	 */
	private long getWebUITimeoutMins(RBACPrincipal rbacPrincipal) {
		try {
			Policy policy = policyManager.getEffectivePolicy(PolicyType.WEBUI_USER_POLICY, rbacPrincipal);
			return (Long) policy.getElements()
				.get("webui_timeout")
				.getValue();
		} catch (PolicyManagerStorageException e) {
			Slf4jLoggerManager.getSystemLogger()
				.warn("Got exception getting webui timeout from policy.", e);
		}

		// default value
		return 15L;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/validate")
	public Response validate(@Context JwtClaims claims, @Context SecurityContext sCtx) {

		RBACPrincipal user = (RBACPrincipal) sCtx.getUserPrincipal();
		// The JWT signature has already been accepted for this request; this step also requires
		// the session named in its claims to still be valid for this principal.
		if (!sessionManager.checkJWTSession(claims, user)) {
			throw RestErrorException.build(Response.Status.UNAUTHORIZED, "session_invalid");
		}

		return Response.ok()
			.build();
	}

	/**
	 * Builds the 401 and returns it rather than throwing, so callers decide where to throw. The
	 * JSON body always holds "status" and "reason", plus "metadata" when the result carries some.
	 * If the body cannot be built, a bare 401 with reason "exception" is thrown from here instead.
	 */
	private WebApplicationException buildNotAuthorizedException(LoginResult login, RBACPrincipal principal) {
		JSONObject response = new JSONObject();

		try {
			response.put("status", Response.Status.UNAUTHORIZED.getStatusCode());
			if (login != null) {
				switch (login.getCode()) {
				case ACCOUNT_DISABLED:
					response.put("reason", "disabled_by_admin");
					break;
				// Both password cases share the "change_password" reason and add the password
				// rules when the principal is known, so the client can show them.
				case CHANGE_PASSWORD:
				case PASSWORD_EXPIRED:
					response.put("reason", "change_password");
					if (principal != null) {
						addPasswordRules(principal, response);
					}
					break;
				case ACCOUNT_LOCKED:
					response.put("reason", "account_locked");
					break;
				case TOTP_ENROLEMENT_REQUIRED:
				case TOTP_REQUIRED:
				// These three codes send their own error string from the result code instead of a
				// fixed reason.
				case AMBIGUOUS_IDENTIFIER:
					response.put("reason", login.getCode()
						.getError());
					break;
				case ACCOUNT_INACTIVE:
					response.put("reason", "account_inactive");
					break;
				case ALREADY_LOGGED_IN:
					response.put("reason", "already_logged_in");
					break;
				default:
					response.put("reason", "login_failed");
				}

				if (login.getMetadata() != null) {
					response.put("metadata", login.getMetadata());
				}
			} else {
				response.put("reason", "login_failed");
			}
		} catch (JSONException | EVLoginException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Build unauthorized response.", e);
			throw RestErrorException.build(Response.Status.UNAUTHORIZED, "exception");
		}
		return new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
			.entity(response)
			.build());
	}

	/**
	 * The login manager's map is edited in place and then copied into the response. Three keys are
	 * renamed to the names the API sends: one spelled "requries" and two dictionary-entry keys.
	 */
	protected void addPasswordRules(RBACPrincipal principal, JSONObject response) throws EVLoginException {
		Map<String, Object> rules = loginManager.getPasswordComplexityRequirements(principal);

		// We have a few differences between name used by login manager and what
		// we send its easiest to pass the raw value and just fix up the api here.
		rules.put("password_requires_uppercase", rules.remove("password_requries_uppercase"));
		rules.put("password_inbuilt_detection", rules.remove("password_inbuilt_dictionary_entry"));
		rules.put("password_custom_detection", rules.remove("password_custom_dictionary_entry"));

		rules.forEach(response::put);
	}

	/**
	 * Never returns normally. A null principal gets a 401 with no counting. A FAILED result for a
	 * User raises the failed-login count before the 401. SERVER_FAILURE becomes a 500.
	 */
	private void handleLoginFail(LoginResult login, RBACPrincipal principal) {
		if (principal == null) {
			throw buildNotAuthorizedException(login, null);
		}

		if (login.getCode() == LoginResult.Code.FAILED && principal.getType() == PrincipalType.User) {
			// The lock-out threshold comes from the client security policy and defaults to 0 when
			// the element is not set; the counter and its lock-out rule live in
			// incrementFailedLoginCount.
			long maxLoginAttempts =
				policyManager.getEffectivePolicyElement(PolicyType.CLIENT_SECURITY_POLICY, principal,
					"account_lock_out_on_failed_login", Long.class, 0L);

			userSettings.incrementFailedLoginCount(principal.getUuid(), maxLoginAttempts);
		}

		if (login.getCode() == LoginResult.Code.SERVER_FAILURE) {
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_failed_to_process_login");
		}

		throw buildNotAuthorizedException(login, principal);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/login")
	public JSONObject login(@Context SecurityContext sCtx, @Context HttpServletRequest request, @QueryParam("extendSession") @DefaultValue("true") boolean extendSession) {
		// If the session exists and the user still exists with the same id, the user remains logged in
		String username = sCtx.getUserPrincipal()
			.getName();

		// get user info + login
		PrincipalManagementProvider pMP = m_pmp.get();
		// Re-checks the account named in the already-verified JWT, so a deleted or changed account
		// is refused even while its token is still valid.
		Optional<RBACPrincipal> potentialUser = pMP.getPrincipal(username);
		RBACPrincipal rbacUser = null;
		LoginResult login;
		if ((rbacUser = potentialUser.orElse(null)) != null && rbacUser.getType() == PrincipalType.User) {
			login = loginManager.login(rbacUser);
		} else {
			login = LoginResult.FAILED;
		}

		// The audit entry is written before the remapping below, so the three remapped codes are
		// still logged as unsuccessful logins while a token is returned.
		if (login.getCode() != LoginResult.Code.OK) {
			loginManager.recordLogin(AuditLogType.UNSUCCESSFUL_LOGIN, new LoginMetaData(login.getCode()
				.name(), username, rbacUser != null ? rbacUser.getType()
					.name() : "UNKNOWN", REST_API, request.getRemoteAddr(), request.getHeader("User-Agent"),
					System.currentTimeMillis()));
		}

		switch (login.getCode()) {
		// These cases fall through on purpose into default; all three are turned into OK so the
		// caller keeps a token.
		case CHANGE_PASSWORD:
		case PASSWORD_EXPIRED:
		case ACCOUNT_LOCKED:
			// these results still return a token
			login = LoginResult.OK;
		default:
			break;
		}

		if (login.getCode() != LoginResult.Code.OK) { // can handle errors in a central place.
			handleLoginFail(login, rbacUser);
		}

		// Claims and the raw token are read from request attributes, so this endpoint depends on
		// something earlier in request handling having stored "jwt_claims" and "token".
		JwtClaims claims = (JwtClaims) request.getAttribute("jwt_claims");
		long timeoutMins = getWebUITimeoutMins(rbacUser);
		String jwtToken;
		try {

			UUID sessionID = UUID.fromString(claims.getClaimValueAsString("session"));
			long sessionEnd = sessionManager.getSessionEnd(sessionID);

			// When extending, the session end moves to now plus the timeout in seconds; otherwise
			// the stored end is reported unchanged.
			if (extendSession) {

				NumericDate nowDate = NumericDate.now();

				nowDate.addSeconds(timeoutMins * 60);

				sessionManager.extendSession(sessionID, rbacUser.getUuid(), nowDate.getValue());

				sessionEnd = nowDate.getValue();
			}

			NumericDate now = NumericDate.now();
			long expires = claims.getExpirationTime()
				.getValue() - now.getValue();

			// The token is re-signed only when less than a quarter of the timeout is left. With 15
			// minutes, 900 seconds gives 225: a token with 200 seconds left is renewed for 15
			// minutes, while one with 300 left is returned as received.
			if (expires < ((timeoutMins * 60) / 4)) {
				// user should refresh token
				claims.setExpirationTimeMinutesInTheFuture(timeoutMins);

				jwtToken = m_jwt_manager.signatureClaims(claims)
					.getCompactSerialization();
			} else {
				jwtToken = (String) request.getAttribute("token");
			}

			JSONObject response = new JSONObject();
			response.put("status", Response.Status.OK.getStatusCode());
			response.put("token", jwtToken);
			response.put("user", rbacUser.getName());
			// Reports the seconds left until the session end, which differs from the JWT expiry
			// whenever the session was not extended.
			response.put("sessionEndIn", Instant.now()
				.until(Instant.ofEpochSecond(sessionEnd), ChronoUnit.SECONDS));

			if (login.getMetadata() != null) {
				response.put("metadata", login.getMetadata());
			}
			return response;
		} catch (JSONException | MalformedClaimException | JoseException e) {

			Slf4jLoggerManager.getSystemLogger()
				.warn("Got exception responding to login request.", e);
			throw new InternalServerErrorException(e);
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/logout")
	public void logout(@Context SecurityContext sCtx, @Context HttpServletRequest request) {
		try {

			// User exists
			if (sCtx.getUserPrincipal() instanceof RBACPrincipal) {

				JwtClaims claims = (JwtClaims) request.getAttribute("jwt_claims");
				// Invalidate session if exist
				if (claims != null) {
					if (claims.hasClaim("session")) {
						UUID sessionID = UUID.fromString(claims.getClaimValueAsString("session"));
						sessionManager.invalidateSession(sessionID);
					}
				}
			}
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger()
				.warn("Exception thrown while processing .", e);
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/publickeys")
	public Map<String, String> getPublicKey(@Context ClusterServer cluster) {

		// keys should be base64 encode
		Map<String, String> map = new HashMap<>();

		// Each key is returned under its cluster key name as the Base64 of its encoded form, for
		// clients that verify the token signatures.
		cluster.getJWTKeys()
			.forEach((keyName, key) -> {
				String val = Base64.getEncoder()
					.encodeToString(key.getEncoded());
				map.put(keyName, val);
			});

		return map;
	}

	/**
	 * Sub-resource locators: each returns a class for the framework to create and handle the rest
	 * of the path. Only /password/reset is marked to skip JWT authentication.
	 */
	@Path("/oauth")
	public Class<OauthResource> getOauth2Token() {
		return OauthResource.class;
	}

	@Path("/apps")
	public Class<ExternalApplicationsResource> getApps() {
		return ExternalApplicationsResource.class;
	}

	@Path("/password/reset")
	@NoJWTAuth
	public Class<AutomatedPasswordResetResource> passwordReset() {
		return AutomatedPasswordResetResource.class;
	}
}
