/*
 * Serves the group collection. It lists the groups visible to the caller within the scope of the
 * request's primary principal, creates a group inside the targeted domain, and routes /{groupName}
 * and /byId/{groupUUID} to GroupResource. Listing filters each group by the caller's
 * MONITOR_GROUPS permission and annotates it with user and encoder counts via getMembersCount.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.logging.model.beans.GroupChangeMetaData;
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
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.SneakyThrows;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class GroupsResource
{
	@Context
	private TargetedPrincipals				targetedPrincipals;

	@Context
	private PrincipalManagementProvider		principalProvider;

	@Context
	private AccessControlProvider			accessControlProvider;

	@Context
	private PrincipalValidationService		validator;

	@Context
	private UniqueIDService					uniqueIDService;

	@Context
	private SecurityContext					sc;

	@Context
	private HttpServletRequest request;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Set<GroupInfo> get(){
		RBACPrincipal user = (RBACPrincipal) this.sc.getUserPrincipal();
		RBACPrincipal primary = this.targetedPrincipals.getPrimary();
		Set<RBACPrincipal> groups = Collections.emptySet();

		switch (primary.getType()){
			case System:
				groups = this.principalProvider.getAllPrincipals(PrincipalType.Group);
				break;
			case Domain:
				groups = this.principalProvider.getAllGroupsForDomain(primary);
				break;
			case User:
				groups = this.principalProvider.getGroups(primary);
				break;
			case Encoder:
				groups = this.principalProvider.getGroups(primary);
				break;
			default:
				break;
		}

		return groups.stream()
				.filter(g -> accessControlProvider.hasAllPermissions(user, g, Permission.PermissionType.MONITOR_GROUPS))
				.map(g -> new GroupInfo(g, this.principalProvider.getPrincipal(g.getDomain())))
					.map(g -> this.getMembersCount(g))
					.collect(Collectors.toCollection(TreeSet::new));
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.CREATE_GROUP, targetType = TargetedPrincipals.TargetType.DOMAIN)
	@SneakyThrows
	public Response addGroup(RBACPrincipalInfo info) {
		List<String> validationErrors = null;

		if ((validationErrors = this.validator.validateGroup(info)).isEmpty()) {
			if (this.principalProvider.getPrincipal(info.getName()).isPresent()) {
				throw RestErrorException.build(Response.Status.CONFLICT, "name_in_use");
			}

			RBACPrincipal group = new RBACPrincipal(this.uniqueIDService.get(), info.getName(), PrincipalType.Group,
					this.targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid(), info.getComment());
			this.principalProvider.addPrincipal(group);

			/*
			 * Log the change.
			 */
			AuditLog.log(AuditLogType.GROUP_CHANGE, new GroupChangeMetaData("CREATE", Collections.singleton(group),
					(RBACPrincipal) this.sc.getUserPrincipal(), Optional.ofNullable(request)));

			return Response.status(Response.Status.CREATED)
					.entity(new RBACPrincipalInfo(group, this.principalProvider.getPrincipal(group.getDomain())))
					.build();
		}
		else
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", validationErrors);
	}

	/**
	 * Both routes return the same class. The group it acts on is the one that TargetedPrincipals
	 * resolves for the request.
	 */
	@Path("/{groupName}")
	public Class<GroupResource> group() {
		return GroupResource.class;
	}

	@Path("/byId/{groupUUID}")
	public Class<GroupResource> groupById() {
		return GroupResource.class;
	}

	/**
	 * Looks up members by the UUID parsed from groupInfo.getId(), so an ID that is not in UUID
	 * form throws IllegalArgumentException. Only Encoder and User members are counted: for
	 * example, members {User, User, Encoder, Group} give 2 users and 1 encoder. The same instance
	 * is filled in and returned, which lets get() use this method inside map.
	 */
	public GroupInfo getMembersCount(GroupInfo groupInfo){
		Set<RBACPrincipal> members = principalProvider.getMembers(UUID.fromString(groupInfo.getId()));

		int encodercnt = 0;
		int usercnt = 0;
		for (RBACPrincipal member : members){
			if (member.getType().equals(PrincipalType.Encoder)){
				encodercnt++;
			}
			if (member.getType().equals(PrincipalType.User)){
				usercnt++;
			}
		}
		groupInfo.setNumberOfEncoders(encodercnt);
		groupInfo.setNumberOfUsers(usercnt);
		return groupInfo;
	}
}
