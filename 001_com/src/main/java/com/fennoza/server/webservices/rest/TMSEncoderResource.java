/*
 * Serves encoder lookups for a TMS. A GET by name returns the matching encoder principal as
 * RBACPrincipalInfo or a 404 no_encoder_found, and /record-keys hands off to
 * TMSCentralRecordKeyResource.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class TMSEncoderResource {
	@Context
	PrincipalManagementProvider pmp;
	
	public static final String BY_NAME = "byName";
	public static final String INFO_BY_NAME = "/{"+BY_NAME+"}";

	@Path("/record-keys")
	public Class<TMSCentralRecordKeyResource> getTMSCentralRecordKeyResource() {
		return TMSCentralRecordKeyResource.class;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path(INFO_BY_NAME)
	public RBACPrincipalInfo getEncoderByName(@PathParam(BY_NAME) String byName) {
		// Only principals of type Encoder are matched, so another kind of principal with the same
		// name is not returned.
		RBACPrincipal principal = pmp.getPrincipal(byName, PrincipalType.Encoder)
				.orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "no_encoder_found"));
		return new RBACPrincipalInfo(principal);

	}

}
