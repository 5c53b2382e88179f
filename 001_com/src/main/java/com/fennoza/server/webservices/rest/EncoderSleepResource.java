package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.EncoderResumeSleepSettings;
import com.fennoza.server.webservices.rest.model.EncoderSleepSettings;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.EncoderSleepService;

import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * REST resource for encoder sleep: getting and setting settings.
 */
@RequestScoped
public class EncoderSleepResource
{
    /**
     * A Provider, so the principal manager is resolved on each lookup rather than once at
     * construction.
     */
    private final Provider<PrincipalManagementProvider> pmp;

    public EncoderSleepResource(@Context Provider<PrincipalManagementProvider> pmp)
    {
        this.pmp = pmp;
    }

    /**
     * Get encoder sleep settings.
     *
     * @param encoderName name of the encoder to get settings for.
     * @param controlLookup lookup for sessions.
     * @param encoderSleepService service for getting/setting sleep settings and doing common logic.
     * @return encoder sleep settings.
     */
    @GET
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    @Path("/")
    public EncoderSleepSettings getEncoderSleepConfig(@PathParam("encoderName") String encoderName, @Context ControlLookup controlLookup, @Context EncoderSleepService encoderSleepService)
    {
        // An unknown encoder name is answered with 403 Forbidden, not 404.
        RBACPrincipal encoder = getEncoderByName(encoderName);
        return encoderSleepService.getEncoderSleepConfig(encoder, controlLookup.isConnectedToCluster(encoderName));
    }

    /**
     * JAX-RS does not inject into private helpers, so this annotation has no effect and callers
     * pass the name. A name with no principal throws ForbiddenException.
     */
    private RBACPrincipal getEncoderByName(@PathParam("encoderName") String encoderName)
    {
        return pmp.get().getPrincipal(encoderName).orElseThrow(ForbiddenException::new);
    }

    /**
     * Set encoder sleep settings (when encoder should go to sleep from idle).
     *
     * @param encoderName name of the encoder to get settings for.
     * @param service service for getting/setting sleep settings and doing common logic.
     * @param sleepTime the time at which to sleep.
     */
    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.EDIT_ENCODER_SLEEP_STATE, targetType = TargetType.ENCODER)
    @Path("/")
    public EncoderSleepSettings setEncoderSleepConfig(@PathParam("encoderName") String encoderName, @Context EncoderSleepService service,
                                                      EncoderSleepSettings sleepTime)
    {
        // Resolved outside the try so that the 403 for an unknown name is not turned into a 500
        // below.
        RBACPrincipal encoder = getEncoderByName(encoderName);
        try
        {
            // Only sleepTime is read from the body. A missing body fails here and is also reported
            // as 500.
            return service.setEncoderSleepConfig(encoder, sleepTime.getSleepTime());
        }
        catch (Exception e)
        {
            // Every failure from the service, whatever its type, becomes 500 "failed" with the
            // cause attached.
            throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "failed", e);
        }
    }

    /**
     * Get time at which encoder should resume from sleep.
     *
     * @param encoderCapabilities the capabilities of the encoder.
     * @param encoderSettings the settings of the encoder.
     * @param encoderSleepService utility.
     *
     * @return time for resume
     */
    @GET
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    @Path("resume")
    public EncoderResumeSleepSettings getEncoderResumeSleepTime(@Context EncoderSleepService encoderSleepService,
                                                              @Context EncoderCapabilities encoderCapabilities,
                                                              @Context EncoderSettings encoderSettings)
    {
        // Only NotSupportedException is mapped to 400 "not_supported". Other exceptions propagate
        // unchanged.
        try
        {
            return encoderSleepService.getEncoderResumeSleepTime(encoderCapabilities, encoderSettings);
        }
        catch (NotSupportedException e)
        {
            throw RestErrorException.build(Status.BAD_REQUEST, "not_supported", e);
        }
    }

    /**
     * Set time at which encoder should resume from sleep.
     *
     * @param encoderName name of the encoder to get settings for.
     * @param capabilities the capabilities of the encoder.
     * @param service service for getting/setting sleep settings and doing common logic.
     * @param sleepSettings the configuration of the encoder.
     *
     * @return the new time.
     */
    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.EDIT_ENCODER_SLEEP_STATE, targetType = TargetType.ENCODER)
    @Path("resume")
    public EncoderResumeSleepSettings setEncoderResumeSleepTime(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities capabilities, @Context EncoderSleepService service,
                                                                      EncoderResumeSleepSettings sleepSettings)
    {
        try
        {
            // Unlike setEncoderSleepConfig, the name is not resolved to a principal first. It is
            // passed to the service as given.
            return service.setEncoderResumeSleepTime(capabilities, encoderName, sleepSettings);
        }
        catch (NotSupportedException e)
        {
            throw RestErrorException.build(Status.BAD_REQUEST, "not_supported", e);
        }
    }
}
