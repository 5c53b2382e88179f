/*
 * Handles GET and PUT for an encoder's per-stream video settings by passing everything to
 * EncoderStreamsVideoSettingsService. The per-request context values (the encoder's capabilities,
 * the targeted principals, its current settings, a function from a set of strings to connection
 * profiles that may throw WebApplicationException, and the licence manager) are injected into each
 * method and handed over unchanged. Reading needs MONITOR_ENCODERS and writing needs
 * MANAGE_STREAMS on the targeted encoder.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.stream.StreamConfigs;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EncoderStreamsVideoSettingsService;
import com.fennoza.utils.function.FunctionWithException;

import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderStreamsVideoSettingsResource
{
  /**
   * Field injection, so the service is present only after Jersey has created and injected the
   * instance, not while the no-argument constructor runs.
   */
  @Context
  EncoderStreamsVideoSettingsService encoderStreamsVideoSettingsService;

  public EncoderStreamsVideoSettingsResource()
  {

  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public StreamConfigs get(@Context EncoderCapabilities encoderCapabilities,
                           @Context TargetedPrincipals targetedPrincipals,
                           @Context EncoderSettings encoderSettings,
                           @Context FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> encoderReferenceFunction,
                           @Context LicenceManager licenceManager)
  {
    return encoderStreamsVideoSettingsService.get(
            encoderCapabilities,
            targetedPrincipals,
            encoderSettings,
            encoderReferenceFunction,
            licenceManager);
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MANAGE_STREAMS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response update(@Context EncoderCapabilities encoderCapabilities,
                         @Context TargetedPrincipals targetedPrincipals,
                         @Context EncoderSettings encoderSettings,
                         @Context FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> encoderReferenceFunction,
                         @Context LicenceManager licenceManager,
                         StreamConfigs streamConfigs)
  {
    // The request body goes before the licence manager here, an order that differs from this
    // method's own parameters, so keep it in mind when changing the service signature.
    encoderStreamsVideoSettingsService.update(
            encoderCapabilities,
            targetedPrincipals,
            encoderSettings,
            encoderReferenceFunction,
            streamConfigs,
            licenceManager);

    // Answers 204 with no body; failures reach the client only as exceptions thrown by the
    // service.
    return Response.noContent().build();
  }
}
