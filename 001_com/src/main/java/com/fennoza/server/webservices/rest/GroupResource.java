/*
 * Serves the REST operations on one group, which is always read from the request's
 * TargetedPrincipals rather than from path parameters. It can edit the group's comment, delete the
 * group, add or remove single users and encoders, add users in bulk and grant roles to members. It
 * also hands the /users, /encoders and /permissions sub-paths to other resources. Access is
 * declared per method with @RequiresPermission against the group. Each mutating method first
 * checks membership through PrincipalManagementProvider.getMembers and then calls the provider.
 * Only after the change has succeeded does it write an audit entry with the caller from the
 * SecurityContext and the servlet request, so a failed change is never logged.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.logging.model.beans.EncoderGroupChangeMetaData;
import com.fennoza.server.logging.model.beans.GroupChangeMetaData;
import com.fennoza.server.logging.model.beans.UserGroupChangeMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.group.GroupInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;

@RequestScoped
public class GroupResource
{
	/**
	 * Only the two bulk endpoints use this logger, to record unexpected failures before they
	 * answer 500.
	 */
	private Logger logger;

	/**
	 * Holds the principals resolved for this request: the group, and the user or encoder where the
	 * path names one.
	 */
	@Context
	private TargetedPrincipals targetedPrincipals;
	@Context
	private PrincipalManagementProvider principalProvider;
	@Context
	private AccessControlProvider accessProvider;
	@Context
	private PrincipalValidationService validator;
	@Context
	private UniqueIDService uniqueIDService;
	@Context
	private SecurityContext securityContext;
	@Context
	private UsersResource usersResource;
	@Context
	private EncodersResource encodersResource;
	@Context
	private HttpServletRequest request;

	public GroupResource() {
		logger = LoggerFactory.getLogger(getClass());
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response updateGroup(RBACPrincipalInfo groupInforMation) throws RBACModificationFailureException {
		List<String> validationErrors;
		if ((validationErrors = validator.validateComment(groupInforMation)).isEmpty()) {
			RBACPrincipal oldGroup = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);
			RBACPrincipal newGroup = oldGroup.withComment(groupInforMation.getComment());
			principalProvider.updatePrincipal(newGroup);

			/*
			 * Log the change.
			 */
			AuditLog.log(AuditLogType.GROUP_CHANGE, new GroupChangeMetaData("EDIT_COMMENT", Collections.singleton(newGroup),
					(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

			// Answers 202 with the updated group, paired with the Optional result of looking up
			// its domain principal by getDomain().
			return Response.accepted().entity(new RBACPrincipalInfo(newGroup, principalProvider.getPrincipal(newGroup.getDomain())))
					.build();
		}
		else {
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", validationErrors);
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.MONITOR_GROUPS, targetType = TargetedPrincipals.TargetType.GROUP)
	public GroupInfo getGroup() {
		RBACPrincipal rbacPrincipal = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);
		GroupInfo groupInfo;
		(groupInfo = new GroupInfo(rbacPrincipal, principalProvider.getPrincipal(rbacPrincipal.getDomain())))
				.setEncoders(encodersResource.getEncoders("any", "simple"));
		groupInfo.setUsers(usersResource.getUsers());
		return groupInfo;
	}

	@DELETE
	@RequiresPermission(value = Permission.PermissionType.DELETE_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response deleteGroup() throws RBACModificationFailureException {
		RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);
		principalProvider.deletePrincipal(group);

		/*
		 * Log the change.
		 */
		AuditLog.log(AuditLogType.GROUP_CHANGE, new GroupChangeMetaData("DELETE", Collections.singleton(group),
				(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		return Response.noContent().build();
	}

	@Path("/users")
	@RequiresPermission(value = Permission.PermissionType.MONITOR_USERS, targetType = TargetedPrincipals.TargetType.GROUP)
	public Class<UsersResource> users() {
		return UsersResource.class;
	}

	@DELETE
	@Path("/users/byId/{userUUID}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response removeGroupUserById() {
		return removeGroupUser();
	}

	@DELETE
	@Path("/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response removeGroupUser() {
		RBACPrincipal user = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
		RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);

		// Throws a 400 "not_in_group" if the user is not a current member. In that case nothing is
		// removed or logged.
		removeGroupMember(user, group);

		/*
		 * Log the change.
		 */
		AuditLog.log(AuditLogType.GROUP_CHANGE, new UserGroupChangeMetaData("REMOVE_USERS", Collections.singleton(user), group,
				(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		return Response.noContent().build();
	}

	@PUT
	@Path("/users/byId/{userUUID}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response addGroupUserById() {
		return addGroupUser();
	}

	@PUT
	@Path("/users/{userName}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response addGroupUser() {
		RBACPrincipal user = targetedPrincipals.get(TargetedPrincipals.TargetType.USER);
		RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);

		addGroupMember(user, group);

		/*
		 * Log the change.
		 */
		AuditLog.log(AuditLogType.GROUP_CHANGE, new UserGroupChangeMetaData("ADD_USERS", Collections.singleton(user), group,
				(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		return Response.accepted().build();
	}

	@PUT
	@Path("/users/bulk")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response addGroupUsers(JSONArray usersJSON) {
		try {
			Set<RBACPrincipal> users = new HashSet<RBACPrincipal>();
			final Supplier<RestErrorException> exceptionSupplier = () -> RestErrorException.build(Response.Status.BAD_REQUEST, "not_in_group");
			for (int cnt = 0; cnt < usersJSON.length(); cnt++)
				users.add(principalProvider.getPrincipal(usersJSON.get(cnt).toString()).orElseThrow(exceptionSupplier));

			RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);
			addGroupMembers(users, group);

			/*
			 * Log the change.
			 */
			AuditLog.log(AuditLogType.GROUP_CHANGE,
					new UserGroupChangeMetaData("ADD_USERS", users, group, (RBACPrincipal) securityContext.getUserPrincipal(),
							Optional.ofNullable(request)));

			return Response.accepted().build();
		}
		catch (RestErrorException e) {
			throw e;
		}
		catch (Exception e) {
			logger.error("Failed to add users to group", e);
			return Response.serverError().build();
		}
	}

	@PUT
	@Path("/users/permissions/bulk")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response giveUsersPermissions(JSONObject payload) {
		try {
			RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);
			Set<RBACPrincipal> users = new HashSet<RBACPrincipal>();
			Set<Role> roles = new HashSet<Role>();
			final Supplier<RestErrorException> exceptionSupplier = () -> RestErrorException.build(Response.Status.BAD_REQUEST, "not_in_group");
			JSONArray usersJSON = payload.getJSONArray("principals");
			JSONArray rolesJSON = payload.getJSONArray("roles");
			for (int cnt = 0; cnt < usersJSON.length(); cnt++)
				users.add(principalProvider.getPrincipal(usersJSON.get(cnt).toString()).orElseThrow(exceptionSupplier));

			// The membership check runs before any role is looked up. An unknown principal and a
			// non-member both yield "not_in_group", and roles are never resolved in either case.
			if (!(principalProvider.getMembers(group).containsAll(users)))
				throw exceptionSupplier.get();

			final Supplier<RestErrorException> roleExceptionSupplier = () -> RestErrorException.build(Response.Status.BAD_REQUEST,
					"not_in_group");
			for (int cnt = 0; cnt < rolesJSON.length(); cnt++)
				roles.add(accessProvider.getRole(rolesJSON.get(cnt).toString()).orElseThrow(roleExceptionSupplier));

			accessProvider.grant(roles, users, group);

			/*
			 * Log the change.
			 */
			AuditLog.log(AuditLogType.USER_CHANGE, new UserGroupChangeMetaData("GRANT_GROUP_ROLES", users, group, roles,
					(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

			return Response.accepted().build();
		}
		catch (RestErrorException e) {
			throw e;
		}
		catch (Exception e) {
			logger.error("Failed to grant group roles to users", e);
			return Response.serverError().build();
		}
	}

	@Path("/encoders")
	@RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.GROUP)
	public Class<EncodersResource> encoders() {
		return EncodersResource.class;
	}

	@DELETE
	@Path("/encoders/byId/{encoderUUID}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response removeGroupEncoderById() {
		return removeGroupEncoder();
	}

	@DELETE
	@Path("/encoders/{encoderName}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response removeGroupEncoder() {
		RBACPrincipal encoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);
		RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);

		removeGroupMember(encoder, group);

		/*
		 * Log the change.
		 */
		AuditLog.log(AuditLogType.GROUP_CHANGE, new EncoderGroupChangeMetaData("REMOVE_ENCODERS", Collections.singleton(encoder),
				group, (RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		return Response.noContent().build();
	}

	@PUT
	@Path("/encoders/byId/{encoderUUID}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response addGroupEncoderById() {
		return addGroupEncoder();
	}

	@PUT
	@Path("/encoders/{encoderName}")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_GROUP, targetType = TargetedPrincipals.TargetType.GROUP)
	public Response addGroupEncoder() {
		RBACPrincipal encoder = targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER);
		RBACPrincipal group = targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP);

		addGroupMember(encoder, group);

		/*
		 * Log the change.
		 */
		AuditLog.log(AuditLogType.GROUP_CHANGE, new EncoderGroupChangeMetaData("ADD_ENCODERS", Collections.singleton(encoder), group,
				(RBACPrincipal) securityContext.getUserPrincipal(), Optional.ofNullable(request)));

		return Response.accepted().build();
	}

	/**
	 * Precondition: the member must currently be in the group's member set, otherwise a 400
	 * "not_in_group" is thrown.
	 */
	private void removeGroupMember(RBACPrincipal member, RBACPrincipal group) {
		if (!(principalProvider.getMembers(group).contains(member)))
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "not_in_group");

		principalProvider.removeFromGroup(member, group);
	}

	/**
	 * All-or-nothing check: if any one of the given principals is not a member, the whole set is
	 * rejected and none are removed.
	 */
	private void removeGroupMembers(Set<RBACPrincipal> members, RBACPrincipal group) {
		if (!(principalProvider.getMembers(group).containsAll(members)))
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "not_in_group");

		principalProvider.removeFromGroup(members, group);
	}

	/**
	 * Rejects an existing member with a 409 "already_in_group". The member is added before the
	 * role grant. Only User principals receive the MEMBER role scoped to the group, so encoders
	 * gain membership alone.
	 */
	private void addGroupMember(RBACPrincipal member, RBACPrincipal group) {
		if (principalProvider.getMembers(group).contains(member))
			throw RestErrorException.build(Response.Status.CONFLICT, "already_in_group");

		principalProvider.addToGroup(member, group);

		if (member.getType().equals(PrincipalType.User) == true) {
			accessProvider.grant(new Role(BuiltInRoles.MEMBER.getName(), BuiltInRoles.MEMBER.getUUID()), member, group);
		}
	}

	/**
	 * The whole set is rejected with 409 if any principal is already a member. For example, with
	 * members {A} and request {A,B}, the result is 409 and B is not added. Otherwise all are added
	 * in one call, and only the User principals among them are granted MEMBER in one further
	 * grant.
	 */
	private void addGroupMembers(Set<RBACPrincipal> members, RBACPrincipal group) {
		if (!Collections.disjoint(principalProvider.getMembers(group), members))
			throw RestErrorException.build(Response.Status.CONFLICT, "already_in_group");

		principalProvider.addToGroup(members, group);
		Set<RBACPrincipal> userMembers = members.stream().filter(member -> member.getType().equals(PrincipalType.User))
				.collect(Collectors.toSet());

		// The MEMBER role is built from the built-in role's name and UUID.
		Set<Role> roles = new HashSet<>();
		roles.add(new Role(BuiltInRoles.MEMBER.getName(), BuiltInRoles.MEMBER.getUUID()));
		accessProvider.grant(roles, userMembers, group);
	}

	@Path("/permissions")
	public PermissionCheckResource perms(@Context ResourceContext rc) {
		PermissionCheckResource resource = rc
				.initResource(new PermissionCheckResource(() -> targetedPrincipals.get(TargetedPrincipals.TargetType.GROUP)));
		return resource;
	}
}
