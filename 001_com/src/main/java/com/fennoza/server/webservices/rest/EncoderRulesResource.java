/*
 * Declares a JSON GET endpoint for an encoder's supported alarm types that always responds with
 * 503 Service Unavailable.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.cams.data.SupportedAlarmType;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderRulesResource {
    @Context
    private TargetedPrincipals targetedPrincipals;

    @GET
    @Produces("application/json")
    public List<SupportedAlarmType> getRulesForEncoder(@PathParam("encoderName") String encoderName) {
        // Every call ends here, so no list is ever returned.
        throw new WebApplicationException(Status.SERVICE_UNAVAILABLE);
    }

}
