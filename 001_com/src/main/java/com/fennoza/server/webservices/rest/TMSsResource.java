/*
 * Serves TMS principals over REST, handing name-based, UUID-based and encoder paths to other
 * resource classes. The GET handler lists the stored TMS entries whose principal belongs to the
 * targeted domain. The POST handler creates a new ExternalApplication principal in that domain,
 * stores its addresses and port as settings, sets a generated password, grants the built-in TMS
 * role, and returns the credentials. The injected context fields supply the targeted domain, the
 * principal store and the settings and status stores that both handlers share.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.BuiltInRoles;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Role;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACNameInUseException;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.RBACTMSPrincipalInfo;
import com.fennoza.server.webservices.rest.model.TMSInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;

@Path("/")
public class TMSsResource {

	// CONTEXT AND FIELD DECLARATIONS
	//
	@Context private TargetedPrincipals targetedPrincipals;
	/**
	 * pmp is used to look up, add and delete principals, and acp to grant the TMS system role.
	 */
	@Context private PrincipalManagementProvider pmp;
	@Context private AccessControlProvider acp;
	@Context private UniqueIDService idService;
	@Context private PrincipalValidationService validator;
	@Context private LoginManager loginManager;
	@Context private UserSettingsDAO userSettingsDAO;
	@Context private TmsStatusDAO tmsStatusDAO;

	// METHOD DEFINITIONS
	//
	@Path("/{tmsName}")
	public Class<TMSResource> getTMSNameResource() {
		// This is a subresource locator: returning the class lets the JAX-RS runtime build a
		// TMSResource to handle the rest of a /{tmsName} path.
		return TMSResource.class;
	}

	@Path("/byId/{tmsUUID}")
	public Class<TMSResource> getTMSUUIDResource() {
		// The literal byId segment gives this template precedence over /{tmsName} under JAX-RS
		// matching, so /byId/x is not read as a TMS named byId.
		return TMSResource.class;
	}
	
	@Path("/encoder/")
	public Class<TMSEncoderResource> getTMSEncoderResource() {
		return TMSEncoderResource.class;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.MONITOR_TMS, targetType = TargetedPrincipals.TargetType.DOMAIN)
	public Response listAllTMS() {
		// Include only TMSs that are in the current domain
		List<TMSInfo> tmsInfo = tmsStatusDAO.getAllTMS().stream()
				.map(pmp::getPrincipal)
				.filter(maybe -> {
					// Stored TMS entries with no matching principal give an empty Optional and are
					// dropped here, as are principals from any other domain.
					if (maybe.isPresent() && maybe.get().getDomain().equals(targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid())) {
						return true;
					}
					return false;
				})
				.map(maybe -> TMSInfo.mapFromRBACPrincipal(maybe.get(), userSettingsDAO, tmsStatusDAO))
				.collect(Collectors.toList());
		
		// The list is empty, not an error, when nothing matches the targeted domain.
		return Response.ok().entity(tmsInfo).build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.MANAGE_TMS, targetType = TargetedPrincipals.TargetType.DOMAIN)
	public Response addTMS(RBACTMSPrincipalInfo tmsInfo) throws RBACModificationFailureException {

		// A null body or an empty address is rejected with 400 before anything is created, so no
		// cleanup is needed on this path; the name and port are not checked here.
		if (tmsInfo == null || StringUtils.isEmpty(tmsInfo.getInternalAddress()) || StringUtils.isEmpty(tmsInfo.getExternalAddress())) {
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request");
		}

		// The principal takes a fresh id from idService and the UUID of the targeted domain, so
		// callers cannot choose either.
		var principal = new RBACPrincipal(
				idService.get(),
				tmsInfo.getName(),
				PrincipalType.ExternalApplication,
				targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid(),
				tmsInfo.getComment());
		try {
			// A duplicate name becomes a 409, and at that point no settings or password have been
			// written yet.
			pmp.addPrincipal(principal);
		} catch (RBACNameInUseException e) {
			throw RestErrorException.build(Response.Status.CONFLICT, "name_in_use");
		}

		// Add user settings
		long setIpResult = userSettingsDAO.addSetting(principal.getUuid(), "internalAddress", tmsInfo.getInternalAddress(), true);
		setIpResult += userSettingsDAO.addSetting(principal.getUuid(), "externalAddress", tmsInfo.getExternalAddress(), true);
		setIpResult += userSettingsDAO.addSetting(principal.getUuid(), "port", tmsInfo.getPort(), true);

		// Each addSetting result is added to a sum that must equal 3. For example, if the port
		// insert returns 0, the sum is 2, so the principal is deleted and a 500 is returned.
		if (setIpResult != 3) {
			pmp.deletePrincipal(principal);
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
		}

		String password;
		try {
			// The password is generated under the targeted domain and then set by principal name,
			// so it depends on the principal having been added above.
			password = loginManager.generateRandomPassword(targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN));
			loginManager.setPassword(principal.getName(), password);
		} catch (PasswordValidationException | PolicyManagerException | SQLException | EVLoginException e) {
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "password_error");
		}

		// The role is granted only after the password is set, so a principal that fails earlier
		// never holds the TMS role.
		acp.grantSystemRole(new Role(BuiltInRoles.TMS.getName(), BuiltInRoles.TMS.getUUID()), principal);

		Map<String, String> settings = new HashMap<>();
		// The generated password appears in this response and is not stored in the returned map
		// anywhere else.
		settings.put("password", password);
		settings.put("name", principal.getName());
		settings.put("uuid", principal.getUuid().toString());

		return Response.status(Response.Status.CREATED).entity(settings).build();
	}
}
