/*
 * Reads and sets the time zone of the encoder named in the path, held in its "timezone_id"
 * setting. Reading wraps the value from the request's current encoder settings; writing checks the
 * requested ID against the known time zones and sends the encoder a settings object holding only
 * that key. An unknown ID is rejected with 400 "missing_time_zone" before anything is sent.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.webservices.TimeZoneInfo;
import com.fennoza.server.webservices.TimeZones;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.TimeZoneDTO;
import com.fennoza.server.webservices.rest.model.TimeZoneSetting;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderTimezoneResource
{
  /**
   * Injected per request; m_encoderConfig carries the settings change to the encoder in
   * setEncoderTimezone.
   */
  @Context
  EncoderConfigCommandExecutor m_encoderConfig;
  @Context
  ControlLookup m_controlLookup;

  public EncoderTimezoneResource()
  {
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public TimeZoneSetting getEncoderTimezone(@SuppressWarnings("unused") @PathParam("encoderName") String encoderName,
                                            @Context EncoderSettings encoderSettings)
  {
    try
    {

      // Any exception while reading or wrapping the value is logged and turned into a 500
      // "exception" error.
      return new TimeZoneSetting(encoderSettings.getString("timezone_id"));

    }
    catch(Exception e)
    {
      Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while getting timezone setting.", e);
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }
  }

  @PUT
  @Path("/")
  @Consumes(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = Permission.PermissionType.EDIT_ENCODER, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response setEncoderTimezone(@PathParam("encoderName") String encoderName,
                                     @Context InternalControlSession session,
                                     TimeZoneDTO timeZone)
  {
    EncoderSettings encoderSettings = new EncoderSettings();
    // A null result means the ID is not a known time zone.
    TimeZoneInfo timezoneInfo = TimeZones.getByID(timeZone.getId());
    if(timezoneInfo != null)
    {
      // Stores the ID taken from the looked-up time zone rather than the client's string.
      encoderSettings.put("timezone_id", timezoneInfo.getId());
      m_encoderConfig.updateConfig(session, encoderName, encoderSettings);
    }
    else
    {
      throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_time_zone");
    }

    // Answers 200 with no body once the update has been passed to the executor.
    return Response.ok()
                   .build();
  }
}
