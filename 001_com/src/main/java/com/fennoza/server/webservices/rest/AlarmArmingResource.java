/*
 * Returns an encoder's alarm arming schedule, but only to that encoder itself. The handler first
 * checks that the primary target is an Encoder principal equal to the logged-in user. It then asks
 * the injected service for the schedule of the encoder target, using the caller's timezone, start
 * time and period, and wraps the result in a 200 response. Policy or configuration repository
 * failures become a 500 "db_error".
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepoException;
import com.fennoza.server.configuration.encoder.central.beans.AlarmArmingScheduleResponse;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@RequestScoped
public class AlarmArmingResource {
    @Context
    PolicyManager policyManager;
    @Context
    TargetedPrincipals targetedPrincipals;
    @Context
    AlarmArmingService alarmArmingService;
    @Context
    SecurityContext securityContext;

    @GET
    @Path("/")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response get(@QueryParam("timezone") String timezone, @QueryParam("startTime") long startTime, @QueryParam("period") int period) {
        try {
            RBACPrincipal scopePrincipal = targetedPrincipals.getPrimary();
            RBACPrincipal userPrincipal = (RBACPrincipal) securityContext.getUserPrincipal();

            // Both tests are needed: a user calling for an encoder, or an encoder calling for a
            // different encoder, is refused with 403.
            if (scopePrincipal.getType() != PrincipalType.Encoder || !scopePrincipal.equals(userPrincipal)) {
                throw RestErrorException.build(Response.Status.FORBIDDEN, "permission_denied");
            }

            // The query values are passed on unchecked; an absent startTime or period arrives as
            // 0, since JAX-RS gives primitives their default value.
            AlarmArmingScheduleResponse schedule = alarmArmingService.get(targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER), timezone, startTime, period);
            return Response.ok().entity(schedule).build();
        } catch (PolicyManagerException | EncoderConfigurationRepoException e) {
            // Only these two types are caught, so the 403 error thrown above reaches the client
            // unchanged.
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "db_error", e);
        }
    }
}
