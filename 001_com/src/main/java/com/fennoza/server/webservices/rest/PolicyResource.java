/*
 * Serves the REST endpoints for policies: reading policy types, listing, creating, updating and
 * deleting policies, applying a policy to a principal or removing it, and reading effective
 * policies and where a policy is used. Each request gets its own instance with collaborators
 * injected through @Context. A handler first turns raw type and id strings into values through
 * helpers that fail with 400 responses, then checks the caller from securityContext against either
 * targets.getPrimary() or the principal that owns a policy's scope. Only after that does it call
 * policyManager. Permission denials are written to the audit log before a 403 is thrown, and
 * storage exceptions become 500 db_error responses.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyUse;
import com.fennoza.server.configuration.policy.exception.PolicyManagerDocumentInUseException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.PolicyRequest;
import com.fennoza.server.webservices.rest.model.PolicyTypeInfo;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PolicyValidationService;
import com.fennoza.utils.logger.AuditLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.jetbrains.annotations.NotNull;

import static com.digitalbarriers.utils.rest.RestErrorException.build;
import static com.fennoza.protocol.security.access_control.rbac.RBACPrincipal.monitorFor;

@RequestScoped
public class PolicyResource {

	/**
	 * Error keys passed to build(...), which become the error code in the REST error response.
	 */
	public static final String PERMISSION_DENIED = "permission_denied";
	public static final String DB_ERROR = "db_error";
	public static final String INVALID_SCOPE = "invalid_scope";
	public static final String INVALID_POLICY_ID = "invalid_policy_id";
	public static final String INVALID_TARGET = "invalid_target";

	@Context
	PolicyValidationService policyValidationService;

	@Context
	PolicyManager policyManager;

	/**
	 * targets.getPrimary() is the principal that scope-based checks run against and that new or
	 * applied policies are attached to.
	 */
	@Context
	TargetedPrincipals targets;

	@Context
	SecurityContext securityContext;

	@Context
	AccessControlProvider acp;

	@Context
	PrincipalManagementProvider pmp;

	@Context
	HttpServletRequest request;

	/**
	 * Every PolicyType constant is mapped to its info object in declaration order, with no
	 * permission check.
	 */
	@GET @Path("/types") @Produces(MediaType.APPLICATION_JSON)
	public List<PolicyTypeInfo> getTypes() {

		return Stream.of(PolicyType.values())
				.map(PolicyTypeInfo::new)
				.collect(Collectors.toList());
	}

	@GET @Path("/types/{type}") @Produces(MediaType.APPLICATION_JSON)
	public PolicyTypeInfo getType(@PathParam("type") String typeParam) {
		// Resolves the type with the enum's own valueOf, so the path segment must match a constant
		// name exactly; other endpoints use getPolicyTypeFromPath instead.
		return new PolicyTypeInfo(PolicyType.valueOf(typeParam));
	}

	@GET @Path("/") @Produces(MediaType.APPLICATION_JSON)
	public List<Policy> getPolicies(@QueryParam("type") String typeParam) {

		// Visibility is checked before the type is parsed, so a caller who cannot see the target
		// gets 403 even if the type is also unknown.
		assertVisible(targets.getPrimary(), (RBACPrincipal) securityContext.getUserPrincipal());

		PolicyType type = getPolicyTypeFromPath(typeParam);

		try {
			return policyManager.getPolicies(type, targets.getPrimary().getUuid());
		}
		catch(PolicyManagerStorageException e) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		}
	}

	/**
	 * Unlike the listing call, this path has no storage-exception handler.
	 */
	@GET @Path("/default/{type}") @Produces(MediaType.APPLICATION_JSON)
	public Policy getDefaultPolicy(@PathParam("type") String typeParam) {

		assertVisible(targets.getPrimary(), (RBACPrincipal) securityContext.getUserPrincipal());

		PolicyType type = getPolicyTypeFromPath(typeParam);
		return policyManager.getDefaultPolicy(type);
	}

	@GET @Path("/{policy_id}") @Produces(MediaType.APPLICATION_JSON)
	public Policy getPolicyById(@PathParam("policy_id") String policyUuidRaw) {

		Policy policy = getPolicy(getUuid(policyUuidRaw));
		// Visibility is checked against the principal that owns the policy's scope, not the
		// request target. The map result is discarded and the chain is used only for its throws:
		// 403 from assertVisible, or 500 invalid_scope when the scope id resolves to no principal.
		pmp.getPrincipal(policy.getScope().getId())
				.map(s -> assertVisible(s, (RBACPrincipal) securityContext.getUserPrincipal()))
				.orElseThrow(() -> build(Response.Status.INTERNAL_SERVER_ERROR, INVALID_SCOPE));

		return policy;

	}

	/**
	 * Steps run in this order: the body is validated (400), the stored policy is loaded along with
	 * its visibility check (400 or 403), a type change is rejected, and then update permission is
	 * checked on the stored scope's principal.
	 */
	@PUT @Path("/{policy_id}") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public Response putPolicyById(@PathParam("policy_id") String policyUuidRaw, Policy policy) {
		validate(policy);
		Policy current = getPolicyById(policyUuidRaw);
		if (current == null) {
			throw build(Response.Status.NOT_FOUND, "policy_not_found");
		}
		if (policy.getType() != current.getType()) {
			throw build(Response.Status.BAD_REQUEST, "policy_type_mismatch");
		}

		RBACPrincipal targetScope = pmp.getPrincipal(current.getScope().getId())
				.orElseThrow(() -> build(Response.Status.NOT_FOUND, "scope_not_found"));

		// The id and scope are overwritten from the stored policy, so a body cannot move the
		// policy to another id or scope.
		policy.setId(current.getId());
		policy.setScope(current.getScope());
		if(acp.hasAllPermissions((RBACPrincipal) securityContext.getUserPrincipal(),
				targetScope, policy.getType().getUpdate())) {

			try {
				policyManager.updatePolicy(policy);
				return Response.noContent().build();
			} catch (PolicyManagerStorageException e) {
				throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
			}
		}
		// Reached only when the update permission check fails.
		logPermissionFailure(policy.getType().getUpdate());
		throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
	}

	/**
	 * The audit entry always names targets.getPrimary() as the target, whatever principal the
	 * failed check used; the servlet request is wrapped with ofNullable so a missing request still
	 * builds metadata.
	 */
	private void logPermissionFailure(PermissionType... perms) {
		AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(
				(RBACPrincipal) securityContext.getUserPrincipal(),
				new RBACPrincipal[]{targets.getPrimary()},
				perms,
				new RestAPIRequestMetaData(Optional.ofNullable(request))
		));
	}

	@DELETE @Path("/{policy_id}") @Produces(MediaType.APPLICATION_JSON)
	public Response deletePolicyById(@PathParam("policy_id") String policyUuidRaw) {

		RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();
		Policy policy = getPolicy(getUuid(policyUuidRaw));
		// Delete permission is checked against the request target before the policy's scope is
		// compared with it, so a caller without permission gets 403 rather than 400.
		if (!acp.hasAllPermissions(user, targets.getPrimary(), policy.getType().getDelete())) {
			logPermissionFailure(policy.getType().getDelete());
			throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
		}

		if (!policy.getScope().getId().equals(targets.getPrimary().getUuid())) {
			throw build(Response.Status.BAD_REQUEST, INVALID_SCOPE);
		}

		try {
			policyManager.removePolicy(policy);
			return Response.noContent().build();
		} catch (PolicyManagerStorageException e) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		} catch (PolicyManagerDocumentInUseException e) {
			// The manager refuses to remove a policy that is still applied somewhere; this becomes
			// 409 policy_in_use.
			throw build(Response.Status.CONFLICT, "policy_in_use");
		}
	}

	@GET @Path("/uses/{policy_id}") @Produces(MediaType.APPLICATION_JSON)
	public PolicyUses getUses(@PathParam("policy_id") String policyUuidRaw) {
		try {
			List<PolicyUse> uses = policyManager.getPolicyUses(getUuid(policyUuidRaw));
			int hidden = 0;
			List<PolicyUseInfo> displayableUses = new ArrayList<>();
			for (PolicyUse use: uses) {

				final RBACPrincipal appliedPrincipal = pmp.getPrincipal(use.getAppliedScope())
						.orElseThrow(() -> build(Response.Status.INTERNAL_SERVER_ERROR, "missing_scope"));
				if (isVisible(appliedPrincipal, (RBACPrincipal) securityContext.getUserPrincipal())) {
					displayableUses.add(new PolicyUseInfo(use.getPolicyId(), new RBACPrincipalInfo(appliedPrincipal)));
				}
				else {
					++hidden;
				}
			}

			return new PolicyUses(hidden, displayableUses);
		} catch (PolicyManagerStorageException e) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		}
	}

	@POST @Path("/") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public Policy addPolicy(Policy policy) {

		validate(policy);
		// The scope is always forced to the request target before the permission check, so any
		// scope sent in the body is ignored.
		policy.setScope(buildScopeInfo());
		if(acp.hasAllPermissions((RBACPrincipal) securityContext.getUserPrincipal(), targets.getPrimary(),
				policy.getType().getCreate())) {

			try {
				return policyManager.addPolicy(policy);
			} catch (PolicyManagerStorageException e) {
				throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
			}
		}
		logPermissionFailure(policy.getType().getCreate());
		throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
	}

	/**
	 * Copies the target's uuid, name and type into a fresh ScopeInfo.
	 */
	private ScopeInfo buildScopeInfo() {
		ScopeInfo scope = new ScopeInfo();
		scope.setId(targets.getPrimary().getUuid());
		scope.setName(targets.getPrimary().getName());
		scope.setType(targets.getPrimary().getType());

		return scope;
	}

	private void validate(Policy policy) {
		List<String> errors = policyValidationService.validatePolicy(policy);
		// Any non-empty error list from the validation service aborts with 400 validation_failed
		// and carries those messages.
		if (errors.size() > 0) {
			throw build(Response.Status.BAD_REQUEST, "validation_failed", errors);
		}
	}

	@GET @Path("/applied/{type}") @Produces(MediaType.APPLICATION_JSON)
	public Maybe<Policy> getAppliedPolicy(@PathParam("type") String typeRaw) {
		PolicyType policyType = getPolicyTypeFromPath(typeRaw);
		RBACPrincipal target = targets.getPrimary();
		assertVisible(target, (RBACPrincipal) securityContext.getUserPrincipal());
		// The active policy for the target is wrapped in Maybe as returned by the manager.
		return new Maybe<>(policyManager.getActivePolicy(policyType, target.getUuid()));
	}

	@PUT @Path("/applied/{type}") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public Response setAppliedPolicy(@PathParam("type") String typeRaw, PolicyRequest policyRequest) {
		// The policy is looked up first, so an unknown id gives 400 invalid_policy_id before the
		// type or permissions are checked.
		Policy policy = getPolicy(policyRequest);

		PolicyType policyType = getPolicyTypeFromPath(typeRaw);

		if (policy.getType() != policyType) {
			throw build(Response.Status.BAD_REQUEST, "invalid_type");
		}

		// Applying needs the type's set permission on the target, and the policy's own scope must
		// also be visible to the caller.
		if(!acp.hasAllPermissions((RBACPrincipal) securityContext.getUserPrincipal(), targets.getPrimary(),
				policyType.getSet())) {
			logPermissionFailure(policyType.getSet());
			throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
		}

		pmp.getPrincipal(policy.getScope().getId())
				.map(s -> assertVisible(s, (RBACPrincipal) securityContext.getUserPrincipal()))
				.orElseThrow(() -> build(Response.Status.INTERNAL_SERVER_ERROR, INVALID_SCOPE));

		try {
			// The request uuid is parsed again here; it is the same value that was already used to
			// load the policy.
			policyManager.activatePolicy(policy.getType(), getUuid(policyRequest.getUuid()), targets.getPrimary().getUuid());
			return Response.noContent().build();
		} catch (PolicyManagerStorageException e) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		}
	}

	private Policy getPolicy(PolicyRequest policyRequest) {
		return getPolicy(getUuid(policyRequest.getUuid()));
	}

	private Policy getPolicy(UUID policyId) {
		return policyManager.getPolicy(policyId)
				.orElseThrow(() -> build(Response.Status.BAD_REQUEST, INVALID_POLICY_ID));
	}

	@DELETE @Path("/applied/{type}") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
	public Response unsetAppliedPolicy(@PathParam("type") String typeRaw) {
		PolicyType policyType = getPolicyTypeFromPath(typeRaw);

		// Removing an applied policy needs the same set permission as applying one.
		if(!acp.hasAllPermissions((RBACPrincipal) securityContext.getUserPrincipal(), targets.getPrimary(),
				policyType.getSet())) {
			logPermissionFailure(policyType.getSet());
			throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
		}

		try {
			policyManager.deactivatePolicy(policyType, targets.getPrimary().getUuid());
			return Response.noContent().build();
		} catch (PolicyManagerStorageException e) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		}
	}

	@GET @Path("/effective/{type}") @Produces(MediaType.APPLICATION_JSON)
	public Object getEffective(@PathParam("type") String typeParam,
							   @QueryParam("flatten") @DefaultValue("false") boolean flatten) {
		PolicyType policyType = getPolicyTypeFromPath(typeParam);

		RBACPrincipal target = targets.getPrimary();
		RBACPrincipal user = (RBACPrincipal) securityContext.getUserPrincipal();

		// An encoder asking about itself may only read its own encoder policies
		if (target.getType() == PrincipalType.Encoder && user.equals(target)) {
			switch (policyType) {
				case ENCODER_ALARM_ARMING_POLICY:
				case ENCODER_RECORDING_PROFILE_POLICY_HIGH:
				case ENCODER_RECORDING_PROFILE_POLICY_LOW:
					break;
				default:
					throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
			}
		} else {
			assertVisible(target, user);
		}

		try {
			Policy effective = policyManager.getEffectivePolicy(policyType, target);

			// With the default flatten=false the policy is returned as the manager built it;
			// otherwise its flattened() form is returned.
			if (!flatten) {
				return effective;
			}

			return effective.flattened();
		} catch (PolicyManagerStorageException ex) {
			throw build(Response.Status.INTERNAL_SERVER_ERROR, DB_ERROR);
		}
	}

	private PolicyType getPolicyTypeFromPath(@PathParam("type") String typeParam) {
		// An empty Optional from forName, meaning the name is not a known type, becomes 400
		// unknown_type.
		return PolicyType.forName(typeParam)
				.orElseThrow(() -> build(Response.Status.BAD_REQUEST, "unknown_type"));
	}

	@NotNull
	private UUID getUuid(String policyUuidRaw) {
		UUID policyUuid;
		try {
			// A malformed string makes fromString throw IllegalArgumentException, which becomes
			// 400 invalid_id.
			policyUuid = UUID.fromString(policyUuidRaw);
		} catch (IllegalArgumentException ex) {
			throw build(Response.Status.BAD_REQUEST, "invalid_id");
		}
		return policyUuid;
	}


	/**
	 * System principals count as visible without any permission check or audit entry. For other
	 * principals, monitorFor supplies the monitor permission for that principal; an empty result
	 * gives 400 invalid_target. A denied check is audited and returns false instead of throwing,
	 * which lets getUses count hidden entries.
	 */
	private boolean isVisible(RBACPrincipal target, RBACPrincipal user) {
		if (target.getType() == PrincipalType.System) {
			return true;
		}

		PermissionType permission = monitorFor(target)
				.orElseThrow(() -> build(Response.Status.BAD_REQUEST, INVALID_TARGET));

		if (acp.hasAllPermissions(user, target, permission)) {
			return true;
		} else {
			logPermissionFailure(permission);
			return false;
		}
	}

	/**
	 * Returns true rather than void so it can be used inside Optional.map in the scope checks.
	 */
	private boolean assertVisible(RBACPrincipal target, RBACPrincipal user) {
		if (!isVisible(target, user)) {
			throw build(Response.Status.FORBIDDEN, PERMISSION_DENIED);
		}

		return true;
	}
}
