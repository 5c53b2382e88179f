/*
 * Exposes the streams stored for one encoder, found by name through the principal provider, and
 * keeps a connected encoder in step with them. Each handler first resolves the encoder principal,
 * answering 404 "encoder_not_found" when there is none, and maps a StreamException to a 500
 * "exception" error. Add and update change the stored list through StreamService and, if the
 * encoder has a control session, push the whole list read back from storage as a JSON
 * "streams_list" setting. Delete runs the other way: it pushes the list without the stream, waits
 * for the encoder to stop reporting it, and only then removes it from storage. The /inputs and
 * /video sub-paths are handed to other resource classes.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.commands.CommandExecutor;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.encoder.EncoderStreams;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * A new instance is created for each request, so the injected fields below belong to that request
 * alone.
 */
@RequestScoped
public class EncoderStreamResource
{
  @Context
  private StreamService streamService;
  @Context
  private PrincipalManagementProvider pmp;
  @Context
  private EncoderConfigCommandExecutor encoderConfig;
  @Context
  private ControlLookup controlLookup;

  public EncoderStreamResource()
  {
  }

  /**
   * Returns the encoder's name and UUID together with its stored streams and the maximum stream
   * count the service reports for it.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response get(@PathParam("encoderName") String encoderName)
  {
    try
    {
      final RBACPrincipal targetPrincipal = pmp.getPrincipal(encoderName).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "encoder_not_found"));

      return Response.ok()
                     .entity(new EncoderStreams(targetPrincipal.getName(),
                                                targetPrincipal.getUuid(),
                                                streamService.getForEncoder(targetPrincipal),
                                                streamService.maxStreamForEncoder(targetPrincipal)))
                     .build();
    }
    catch(StreamException e)
    {
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MANAGE_STREAMS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response add(@PathParam("encoderName") String encoderName,
                      EVStream stream,
                      @Context InternalControlSession session)
  {
    try
    {
      final RBACPrincipal targetPrincipal =
              pmp.getPrincipal(encoderName).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "encoder_not_found"));

      // Stamps the stream with the resolved encoder's UUID before storing it, so the stored stream
      // points at the encoder named in the path whatever encoder id the body carried.
      stream = stream.withEncoderId(targetPrincipal.getUuid());

      streamService.add(stream, targetPrincipal);

      // Offline encoders are only changed in storage here; nothing is sent to them.
      if(isOnline(encoderName))
      {
        // Sends the full list re-read after the add, so the encoder gets every stored stream and
        // not just the new one.
        updateEncoder(streamService.getForEncoder(targetPrincipal), encoderName, session);
      }

      return Response.ok().build();
    }
    catch(StreamException e)
    {
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = Permission.PermissionType.MANAGE_STREAMS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response update(@PathParam("encoderName") String encoderName,
                         EVStream stream,
                         @Context InternalControlSession session)
  {
    try
    {
      final RBACPrincipal targetPrincipal =
              pmp.getPrincipal(encoderName).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "encoder_not_found"));

      streamService.update(stream, targetPrincipal);

      if(isOnline(encoderName))
      {
        updateEncoder(streamService.getForEncoder(targetPrincipal), encoderName, session);
      }

      return Response.ok().build();
    }
    catch(StreamException e)
    {
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }
  }

  @DELETE
  @Path("/{streamUUID}")
  @Produces(MediaType.APPLICATION_JSON)
  @RequiresPermission(value = Permission.PermissionType.MANAGE_STREAMS, targetType = TargetedPrincipals.TargetType.ENCODER)
  public Response delete(@PathParam("encoderName") final String encoderName,
                         @PathParam("streamUUID") final UUID streamUUID,
                         @Context final InternalControlSession session,
                         @Context final EncoderSettings encoderSettings,
                         @Context final StreamLookup streamLookup,
                         @Context final ControlLookup controlLookup)
  {
    try
    {
      final RBACPrincipal encoder =
              pmp.getPrincipal(encoderName).orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "encoder_not_found"));

      // If no stream has this UUID nothing is done and the call still answers 200.
      streamService.get(streamUUID).ifPresent(stream -> {
        try
        {
          final ControlID controlID;
          // The control ID is assigned inside the condition; the push and wait run only when the
          // encoder has a session and a control ID, otherwise the stream is deleted from storage
          // straight away.
          if(isOnline(encoderName) && (controlID = controlLookup.getControlID(encoderName)) != null)
          {
            // Builds the list the encoder should keep: every stored stream except the one being
            // deleted, matched by stream ID, since storage still holds it at this point.
            List<EVStream> streams = streamService.getForEncoder(encoder)
                                                  .stream()
                                                  .filter(s -> !s.getStreamId().equals(stream.getStreamId()))
                                                  .collect(Collectors.toList());

            updateEncoder(streams, encoderName, session);

            // Wait up to 15 seconds for the encoder to stop running the stream
            final Instant expiry = Instant.now().plus(15, ChronoUnit.SECONDS);
            // Polls every 100 ms while the encoder still reports a stream with this ID and the
            // deadline has not passed, so it sleeps at least once and gives up after about 150
            // rounds; on timeout the deletion goes ahead anyway.
            do
            {
              Thread.sleep(100);
            } while(streamLookup.getAllStreams(controlID).stream().anyMatch(str -> stream.getStreamId().equals(str.getStreamUUID())) && !Instant.now().isAfter(expiry));
          }

          // We continue to delete from this server
          this.streamService.delete(stream, encoder);
        }
        catch(StreamException | InterruptedException e)
        {
          // The consumer passed to ifPresent cannot throw checked exceptions, so a storage failure
          // or an interrupted wait is rethrown here as the unchecked 500 error.
          throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
        }
      });

      return Response.ok().build();
    }
    catch(StreamException e)
    {
      throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
    }
  }

  /**
   * An encoder counts as online when the control lookup holds a session for its name.
   */
  boolean isOnline(String encoderName)
  {
    return controlLookup.getSession(encoderName).isPresent();
  }

  /**
   * Sends the given list to the encoder as a single "streams_list" setting serialised to JSON by
   * Jackson, handing the call to CommandExecutor.withRetries with a count of 3. A serialisation or
   * command failure is only logged as a warning, so the calling add, update or delete still
   * returns success with storage already changed.
   */
  private void updateEncoder(List<EVStream> streams, String encoderName, InternalControlSession session)
  {
    EncoderSettings encoderSettings = new EncoderSettings();

    try
    {
      encoderSettings.put("streams_list", new ObjectMapper().writeValueAsString(streams));

      CommandExecutor.withRetries(() -> this.encoderConfig.updateConfig(session, encoderName, encoderSettings), 3);
    }
    catch(JsonProcessingException | TVICommandException e)
    {
      Slf4jLoggerManager.getSystemLogger().warn("Failed to update the encoder with streams list changes", e);
    }
  }

  /**
   * Sub-resource locators: Jersey builds the returned class to handle requests under these paths.
   */
  @Path("/inputs")
  public Class<EncoderStreamsInputsResource> inputMask()
  {
    return EncoderStreamsInputsResource.class;
  }

  @Path("/video")
  public Class<EncoderStreamsVideoSettingsResource> videoSettings() {
    return EncoderStreamsVideoSettingsResource.class;
  }
}
