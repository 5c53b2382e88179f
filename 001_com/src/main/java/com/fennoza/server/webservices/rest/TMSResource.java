/*
 * Handles a single TMS principal as a JAX-RS resource: reading its info, deleting it, updating its
 * comment, accepting status reports and locating the media-store sub-resource. Each endpoint takes
 * the TMS from the request's targeted principals, under the permission named in
 * @RequiresPermission. Status reports pass through TMSDiskCheck before TmsStatusDAO stores them,
 * so the disk check sees the earlier report as the last status.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.TMSInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;

import java.time.Instant;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;

@Path("/")
public class TMSResource {
	@Context
	private SecurityContext securityContext;

	@Context
	private TargetedPrincipals targetedPrincipals;

	@Context
	private PrincipalManagementProvider pmp;

	@Context
	private AccessControlProvider acp;

	@Context
	private UniqueIDService idService;

	@Context
	private PrincipalValidationService validator;

	@Context
	private TmsStatusDAO tmsStatusDAO;
	
	@Context
	private UserSettingsDAO userSettingsDAO;
	
	@Context
	private TMSDiskCheck diskCheck;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.TMS, targetType = TargetedPrincipals.TargetType.DOMAIN)
	public Response getTms() {
		RBACPrincipal principal = targetedPrincipals.get(TargetedPrincipals.TargetType.TMS);
		// The response combines the principal with user settings and stored status through
		// TMSInfo.mapFromRBACPrincipal.
		return Response.ok().entity(TMSInfo.mapFromRBACPrincipal(principal, userSettingsDAO, tmsStatusDAO)).build();
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.MANAGE_TMS, targetType = TargetedPrincipals.TargetType.DOMAIN)
	public Response deleteTmsPrincipal(@Context ControlLookup controlLookup, @Context Controller controller) throws RBACModificationFailureException {

		// Even with MANAGE_TMS, a caller equal to the target gets 403 instead of removing its own
		// principal.
		if (((RBACPrincipal) securityContext.getUserPrincipal())
				.equals(targetedPrincipals.get(TargetedPrincipals.TargetType.TMS))) {
			// cannot delete yourself
			throw RestErrorException.build(Response.Status.FORBIDDEN, "can_not_delete_yourself");
		}

		pmp.deletePrincipal(targetedPrincipals.get(TargetedPrincipals.TargetType.TMS));

		return Response.ok().build();
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.TMS, targetType = TargetedPrincipals.TargetType.TMS)
	public Response updateTMS(@Context PrincipalManagementProvider pmp, RBACPrincipalInfo tms) throws RBACModificationFailureException {
		RBACPrincipal tmsPrincipal = targetedPrincipals.get(TargetedPrincipals.TargetType.TMS);

		// Only the comment is taken from the body; the principal returned by withComment is the
		// one saved and echoed back, so other fields sent are ignored.
		tmsPrincipal = tmsPrincipal.withComment(tms.getComment());
		pmp.updatePrincipal(tmsPrincipal);

		return Response.ok().entity(new RBACPrincipalInfo(tmsPrincipal)).build();
	}
	
	@POST
	@Path("/status")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.TMS, targetType = TargetedPrincipals.TargetType.TMS)
	public Response updateStatus(JSONObject status, @Context InternalControlSession controlSession ) {
		// Order matters: the disk check rewrites alertableDisks and reads the last stored status,
		// so it must run before putStatus replaces that status with this one.
		diskCheck.check(controlSession, status);
		// Stored under the TMS UUID with the current time in epoch milliseconds; the saved object
		// includes the flags and percentages the disk check added.
		tmsStatusDAO.putStatus(targetedPrincipals.get(TargetedPrincipals.TargetType.TMS).getUuid(), Instant.now().toEpochMilli(), status);
		return Response.ok().build();
	}

	@Path("/mediastore")
	public Class<TMSMediaStoreResource> getTMSMediaStoreResource() {
		return TMSMediaStoreResource.class;
	}
}
