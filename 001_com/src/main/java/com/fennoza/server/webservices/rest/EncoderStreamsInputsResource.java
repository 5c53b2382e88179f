/*
 * Reads and sets an encoder's "input_stream_mask" setting, passing its JSON text through as a
 * string without parsing it. The encoder name for writes comes from the request's targeted
 * principals, and the PUT answers 202 Accepted once the config update has been handed off.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderStreamsInputsResource
{
  private final EncoderConfigCommandExecutor encoderConfig;

  public EncoderStreamsInputsResource(@Context EncoderConfigCommandExecutor encoderConfig)
  {
    this.encoderConfig = encoderConfig;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public String get(@Context EncoderSettings encoderSettings,
                    @Context TargetedPrincipals targetedPrincipals)
  {
    // A missing mask reads as "[]", an empty JSON array.
    return encoderSettings.optString("input_stream_mask", "[]");
  }

  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MANAGE_STREAMS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response put(String mask,
                      @Context TargetedPrincipals targetedPrincipals,
                      @Context InternalControlSession session)
  {
    // A fresh settings object holding only the mask, so no other setting is sent with it.
    EncoderSettings encoderSettings = new EncoderSettings();

    encoderSettings.put("input_stream_mask", mask);

    // The body string is stored as given; it is not checked to be valid JSON here.
    encoderConfig.updateConfig(session, targetedPrincipals.get(TargetedPrincipals.TargetType.ENCODER).getName(), encoderSettings);

    return Response.status(Response.Status.ACCEPTED)
                   .build();
  }
}
