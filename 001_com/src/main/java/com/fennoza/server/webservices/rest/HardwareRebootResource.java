/*
 * Exposes two POST endpoints that reboot an encoder or the DVR attached to it, both guarded by the
 * REBOOT_ENCODER permission on the targeted encoder. Each endpoint checks whether the device can
 * be rebooted, reads a reboot type argument from the injected encoder capabilities and hands the
 * work to the reboot command executor. Encoder capability comes straight from the capabilities
 * object, while DVR capability is derived from the encoder's archive type setting, looked up
 * through the supported archives resource. Both endpoints log and rethrow web exceptions unchanged
 * and turn any other failure into a 500.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.commands.RebootEncoderCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;

@RequestScoped
public class HardwareRebootResource
{
    @Context private EncoderConfigCommandExecutor m_encoderConfig;
    @Context private RebootEncoderCommandExecutor m_encoderRebootExecutor;
    @Context private ControlLookup m_controlLookup;
    /**
     * Source of archive type descriptions as JSON objects, consulted only by
     * archiveSupportsReboot.
     */
    @Context private EncoderSupportedArchivesResource supportedArchivesResource;



    @POST
    @Path("/encoder")
    @RequiresPermission(value = PermissionType.REBOOT_ENCODER, targetType = TargetType.ENCODER)
    public Response rebootEncoder(@PathParam("encoderName") String encoderName,
                                  @Context InternalControlSession session,
                                  @Context EncoderCapabilities encoderCapabilities)
    {
        try
        {
            // Incapable encoders are rejected with 400 before the executor is touched, so no
            // reboot command is ever issued for them.
            if (!encoderCapabilities.isRebootCapable())
            {
                Slf4jLoggerManager.getSystemLogger().warn("Encoder is not reboot capable: {}", encoderName);
                throw new BadRequestException();
            }

            // The reboot type argument is taken as the capabilities supply it and passed through
            // unchanged; its meaning is left to the executor.
            String encoderRebootTypeArg = encoderCapabilities.getEncoderRebootTypeArg();

            m_encoderRebootExecutor.rebootEncoder(session,
                                                  encoderName,
                                                  encoderRebootTypeArg,
                                                  encoderCapabilities.usesRebootEvent());
            // An empty 200 is returned once the executor returns without throwing.
            return Response.ok().build();
        }
        catch (WebApplicationException e)
        {
            // The BadRequestException thrown above is itself a WebApplicationException, so it
            // lands here and is rethrown as is, keeping its 400 status instead of becoming a 500.
            Slf4jLoggerManager.getSystemLogger().error("Web exception when rebooting encoder: {}", encoderName, e);
            throw e;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Unexpected exception when rebooting encoder: {}", encoderName, e);
            // Any other exception is logged with its stack trace, but the client only sees a bare
            // 500 with no detail.
            throw new InternalServerErrorException();
        }
    }

    @POST
    @Path("/dvr")
    @RequiresPermission(value = PermissionType.REBOOT_ENCODER, targetType = TargetType.ENCODER)
    public Response rebootDVR(@PathParam("encoderName") String encoderName,
                              @Context InternalControlSession session,
                              @Context EncoderSettings settings,
                              @Context EncoderCapabilities encoderCapabilities)
    {
        try
        {
            // DVR capability depends on the encoder's "archive_type" setting, not on the
            // capabilities object, which only provides the DVR reboot type argument.
            if (!archiveSupportsReboot(settings.getString("archive_type")))
            {
                Slf4jLoggerManager.getSystemLogger().warn("DVR is not reboot capable: {}", encoderName);
                throw new BadRequestException();
            }

            String dvrRebootTypeArg = encoderCapabilities.getDVRRebootTypeArg();

            // Unlike the encoder path, no reboot event flag is passed for a DVR.
            m_encoderRebootExecutor.rebootDVR(session,
                                              encoderName,
                                              dvrRebootTypeArg);
            return Response.ok().build();
        }
        catch (WebApplicationException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Web exception when rebooting encoder: {}", encoderName, e);
            throw e;
        }
        catch (Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Unexpected exception when rebooting encoder: {}", encoderName, e);
            throw new InternalServerErrorException();
        }
    }

    /**
     * Returns true only when the archive type is known to the supported archives resource and its
     * JSON has "can_reboot_dvr" set to true. For example, {"can_reboot_dvr": true} gives true, a
     * description without that key defaults to false, and an unknown type yields an empty Optional
     * and false.
     */
    private boolean archiveSupportsReboot(String archive)
    {
        Optional<JSONObject> archiveType;
        if ((archiveType = (this.supportedArchivesResource.getArchive(archive))).isPresent() &&
            archiveType.get().optBoolean("can_reboot_dvr", false))
        {
            return true;
        }
        return false;
    }

}
