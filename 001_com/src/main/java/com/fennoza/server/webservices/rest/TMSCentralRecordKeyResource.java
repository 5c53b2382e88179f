/*
 * Returns the archive keys held for one encoder, served at /{encoderUuid} under the record-keys
 * locator of the encoder resource. The path value is parsed as a UUID and the encoder principal is
 * looked up. The encoder's domain must equal the request's targeted domain before the keys are
 * read from EncoderSettingsDAO.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import java.util.UUID;

import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
@Path("/")
public class TMSCentralRecordKeyResource {
	@Context
	private TargetedPrincipals targetedPrincipals;
	
	public static final String ENCODER_UUID = "encoderUuid";
	public static final String ENCODER_UUID_PATH = "/{" + ENCODER_UUID + "}";
	
	@Context
	EncoderSettingsDAO encoderSettingsDAO;
	
	@Context
	private Provider<PrincipalManagementProvider> principalManagementProviderProvider;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ENCODER_UUID_PATH)
	@RequiresPermission(value= Permission.PermissionType.TMS, targetType=TargetedPrincipals.TargetType.DOMAIN)
	public Response getEncoderCentralRecordKeys(@PathParam(ENCODER_UUID)String encoderUuid) {
		try {
			//ensure that the encoder is in the provided domain
			RBACPrincipal encoder = principalManagementProviderProvider.get().getPrincipal(UUID.fromString(encoderUuid)).orElseThrow(()-> RestErrorException.build(Response.Status.NOT_FOUND, "server_not_found"));
			// Comparing against the targeted domain's UUID keeps this from returning keys for an
			// encoder in another domain; a mismatch gives 409.
			if (!encoder.getDomain().equals(targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN).getUuid())) {
				throw RestErrorException.build(Response.Status.CONFLICT, "invalid_domains");
			}
			
			return Response.ok().entity(encoderSettingsDAO.getArchiveKeys(encoder.getUuid())).build();
		}
		catch (IllegalArgumentException e) {
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "uuid_unparseable");
		}
	}
	
	
}
