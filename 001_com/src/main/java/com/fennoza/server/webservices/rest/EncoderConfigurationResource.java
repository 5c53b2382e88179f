/*
 * Routes encoder configuration subpaths to their own resources. Each @Path method returns a
 * resource class rather than an instance, so Jersey builds that class for the request, injects its
 * context and dispatches the rest of the path to it.
 */
package com.fennoza.server.webservices.rest;

import javax.ws.rs.Path;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Main class for handling calls from clients that deal in encoder configuration
 */
@RequestScoped
public class EncoderConfigurationResource {

    /**
     * Returns the resource for PTZ calls
     * @return the Ptz resource
     */
    @Path("/ptz")
    public Class<PtzResource> ptz() {
        // Requests under "/ptz" are handled by the class returned here, not by this class.
        return PtzResource.class;
    }

    /**
     * Returns the resource for managing the alarm arming schedule of the encoder
     * @return the alarm arming schedule resource
     */
    @Path("/alarmarmingschedule")
    public Class<AlarmArmingScheduleResource> alarmArmingSchedule() {
        return AlarmArmingScheduleResource.class;
    }

    /**
     * Returns the resource for managing the alarm arming exceptions of the encoder
     * @return the alarm arming exceptions resource
     */
    @Path("/alarmarmingexceptions")
    public Class<AlarmArmingExceptionListResource> alarmArmingExceptions() {
        return AlarmArmingExceptionListResource.class;
    }

    /**
     * Returns the resource for alarm arming of the encoder
     * @return the alarm arming resource
     */
    @Path("/alarmarming")
    public Class<AlarmArmingResource> alarmArming() {
        return AlarmArmingResource.class;
    }
}
