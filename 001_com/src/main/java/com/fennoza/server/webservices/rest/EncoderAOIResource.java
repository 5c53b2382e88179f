/*
 * Serves GET and PUT on one encoder's area-of-interest settings, with capabilities and stored
 * settings injected per request. Both methods first reject encoders without area-of-interest
 * support. GET copies every stored setting carrying the prefix into JSON next to the capability's
 * aoi_version. PUT keeps only the prefixed, non-null keys of the body and passes them as one
 * EncoderSettings to the config executor.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Area-of-interest settings of an encoder: the encoder's "aoi_" settings, read from its stored
 * settings and written with a configure command. Only encoders whose capabilities report area of
 * interest have them.
 */
@RequestScoped
public class EncoderAOIResource
{
    /**
     * Keys are matched case-sensitively. Other keys in a PUT body are dropped without error.
     */
    private static final String AOI_PREFIX = "aoi_";

    @Context
    private EncoderConfigCommandExecutor m_encoderConfig;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Response getAoiSettings(@Context EncoderCapabilities capabilities,
                                   @Context EncoderSettings encoderSettings)
    {
        assertSupported(capabilities);
        JSONObject response = new JSONObject();
        // aoi_version comes from the capabilities, not the stored settings. A stored setting named
        // aoi_version would overwrite it in the loop below.
        response.put("aoi_version", capabilities.getAoiVersion());
        for (String setting : encoderSettings.getSettings())
        {
            if (setting.startsWith(AOI_PREFIX))
            {
                response.put(setting, encoderSettings.get(setting));
            }
        }
        return Response.ok(response.toString()).build();
    }

    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_AOI_SETTINGS, targetType = TargetType.ENCODER)
    public Response setAoiSettings(@PathParam("encoderName") String encoderName,
                                   @Context InternalControlSession controlSession,
                                   @Context EncoderCapabilities capabilities,
                                   JSONObject request)
    {
        assertSupported(capabilities);
        EncoderSettings settings = new EncoderSettings();
        for (String key : request.keySet())
        {
            if (key.startsWith(AOI_PREFIX) && !request.isNull(key))
            {
                // Values of any JSON type are sent in their string form, so 5 becomes "5" and true
                // becomes "true".
                settings.put(key, String.valueOf(request.get(key)));
            }
        }
        // A body with no prefixed keys, or only null ones, is refused here, before any command is
        // sent.
        if (settings.getSettings().isEmpty())
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_parameter");
        }
        try
        {
            m_encoderConfig.updateConfig(controlSession, encoderName, settings);
            return Response.ok().build();
        }
        catch (WebApplicationException e)
        {
            // Rethrown so errors that already carry a status keep it instead of becoming 500.
            throw e;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Error setting area of interest settings", e);
            // Any other failure is logged and answered with a bare 500 that has no body.
            return Response.serverError().build();
        }
    }

    private static void assertSupported(EncoderCapabilities capabilities)
    {
        // Missing capabilities count as unsupported, so the client gets 400 aoi_not_supported.
        if (capabilities == null || !capabilities.getAreaOfInterest())
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "aoi_not_supported");
        }
    }
}
