/*
 * Serves REST endpoints to create, list and delete external applications, handing each call to
 * ExternalApplicationService. Every endpoint requires the MANAGE_EXTERNAL_APPLICATION permission
 * at system level. Creation records the calling principal's uuid as the creator. Any
 * ExternalApplicationException from the service goes through resolveError, which uses the
 * exception message as an error code and turns it into an HTTP error response.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.ExternalApplication;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.ExternalApplicationException;
import com.fennoza.server.webservices.rest.service.ExternalApplicationService;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

public class ExternalApplicationsResource {
	
	/**
	 * Read only in create, to identify the caller whose uuid is stored with a new application.
	 */
	private final SecurityContext securityContext;
	private final ExternalApplicationService externalApplicationService;


	public ExternalApplicationsResource(@Context SecurityContext securityContext,
	                                    @Context ExternalApplicationService externalApplicationService) {
		this.securityContext = securityContext;
		this.externalApplicationService = externalApplicationService;
	}

	/**
	 * Create an external application
	 *
	 * @param application the application to create
	 * @return the created application
	 */
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	@RequiresPermission(value = PermissionType.MANAGE_EXTERNAL_APPLICATION, targetType = TargetType.SYSTEM)
	public ExternalApplication create(ExternalApplication application) {
		// The cast requires the authenticated principal to be an RBACPrincipal; any other type
		// raises ClassCastException before the service is reached.
		final RBACPrincipal principal = ((RBACPrincipal) securityContext.getUserPrincipal());
		try {
			// Only type, name and description are taken from the body; the creator uuid always
			// comes from the principal, never from the request.
			return externalApplicationService.create(application.getType(), application.getName(),
					application.getDescription(), principal.getUuid());
		} catch (ExternalApplicationException e) {
			// Thrown rather than returned so JAX-RS renders the mapped status instead of a normal
			// result.
			throw resolveError(e);
		}
	}

	/**
	 * List the external applications
	 *
	 * @return the external applications
	 */
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@RequiresPermission(value = PermissionType.MANAGE_EXTERNAL_APPLICATION, targetType = TargetType.SYSTEM)
	public List<ExternalApplication> list() {
		try {
			return externalApplicationService.list();
		} catch (ExternalApplicationException e) {
			throw resolveError(e);
		}
	}

	/**
	 * Delete an external application
	 *
	 * @param id the application's uuid
	 * @return an empty response
	 */
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@DELETE
	@RequiresPermission(value = PermissionType.MANAGE_EXTERNAL_APPLICATION, targetType = TargetType.SYSTEM)
	public Response delete(@PathParam("id") UUID id) {
		try {
			externalApplicationService.delete(id);
			// Success yields 204 with no body, even though the endpoint declares JSON output.
			return Response.noContent().build();
		} catch (ExternalApplicationException e) {
			throw resolveError(e);
		}
	}
	
	private WebApplicationException resolveError(ExternalApplicationException e) {
		// The message works as an error code: "server_error" maps to 500 with that same code, and
		// any other message becomes a 400 carrying the message text as its reason.
		switch (e.getMessage()) {
			case "server_error": {
				return RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "server_error");
			}
			default:
				return RestErrorException.build(Status.BAD_REQUEST, e.getMessage());
		}
	}
}
