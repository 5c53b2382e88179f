/*
 * Lists, reads, creates, updates and deletes the scheduled actions of the encoder the request
 * targets. Every call passes the encoder name and the calling user's name to
 * ScheduleActionsStoreManager. An id is checked against this encoder by looking for it in the list
 * the store returns for that encoder and user. Each write calls notifyCAMSUpdate only after the
 * store call succeeds, so a refused write sends no notification. Store exceptions become REST
 * errors through mapToError.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreException;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import org.glassfish.jersey.process.internal.RequestScoped;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import java.util.List;
import java.util.UUID;

/**
 * Scheduled actions of an encoder, kept by the ScheduleActionsStoreManager, which also sends them
 * to the encoder and to CAMS.
 */
@RequestScoped
public class EncoderActionsResource
{
    /**
     * Request-scoped injections; every method reads the target encoder from targetedPrincipals
     * under TargetType.ENCODER.
     */
    @Context private TargetedPrincipals targetedPrincipals;
    @Context private SecurityContext securityContext;
    @Context private ScheduleActionsStoreManager scheduleActionsStoreManager;
    @Context private ClusterServer cluster;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_SCHEDULED_ACTIONS, targetType = TargetType.ENCODER)
    public List<ScheduleActionAlarm> getScheduledActions()
    {
        // isActionOfEncoder makes this same call, so the other endpoints accept an id only if it
        // would appear in this response.
        return scheduleActionsStoreManager.getAlarms(targetedPrincipals.get(TargetType.ENCODER).getName(),
                securityContext.getUserPrincipal().getName());
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_SCHEDULED_ACTIONS, targetType = TargetType.ENCODER)
    public ScheduleActionAlarm getScheduledAction(@PathParam("id") String id)
    {
        // An id the store lacks, or one missing from this encoder's list, gives 400 invalid_id
        // rather than 404.
        return scheduleActionsStoreManager.getAlarm(id)
                .filter(a -> isActionOfEncoder(id))
                .orElseThrow(() -> RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id"));
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_SCHEDULED_ACTIONS, targetType = TargetType.ENCODER)
    public Response createScheduledAction(ScheduleActionAlarm action, @Context InternalControlSession session,
                                          @Context EncoderCapabilities capabilities)
    {
        RBACPrincipal encoder = targetedPrincipals.get(TargetType.ENCODER);
        // Any id sent in the body is replaced by a new random UUID, so a client can neither choose
        // nor reuse an id.
        action.setId(UUID.randomUUID().toString());
        try
        {
            scheduleActionsStoreManager.createAlarm(session, encoder.getName(), capabilities,
                    securityContext.getUserPrincipal().getName(), action);
        }
        catch (Exception e)
        {
            // Store refusals become 400 carrying the store's message.
            throw mapToError(e, Response.Status.BAD_REQUEST);
        }
        cluster.notifyCAMSUpdate();
        return Response.ok().build();
    }

    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_SCHEDULED_ACTIONS, targetType = TargetType.ENCODER)
    public Response updateScheduledAction(ScheduleActionAlarm action, @Context InternalControlSession session,
                                          @Context EncoderCapabilities capabilities)
    {
        // Checks run in order, so a null id fails before the store is queried. The action must
        // also exist and appear in this encoder's list, so an action of another encoder cannot be
        // updated through this one.
        if (action.getId() == null || !scheduleActionsStoreManager.getAlarm(action.getId()).isPresent() || !isActionOfEncoder(action.getId()))
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        }
        try
        {
            scheduleActionsStoreManager.updateAlarm(session, targetedPrincipals.get(TargetType.ENCODER).getName(),
                    securityContext.getUserPrincipal().getName(), capabilities, action);
        }
        catch (Exception e)
        {
            // Update refusals use 406 NOT_ACCEPTABLE, unlike the 400 that create uses.
            throw mapToError(e, Response.Status.NOT_ACCEPTABLE);
        }
        cluster.notifyCAMSUpdate();
        return Response.ok().build();
    }

    @DELETE
    @Path("/{id}")
    @RequiresPermission(value = PermissionType.MANAGE_SCHEDULED_ACTIONS, targetType = TargetType.ENCODER)
    public Response deleteScheduledAction(@PathParam("id") String id, @Context InternalControlSession session)
    {
        if (!scheduleActionsStoreManager.getAlarm(id).isPresent() || !isActionOfEncoder(id))
        {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        }
        // deleteAlarm reports failure by returning false, which becomes 406 delete_failed. Any
        // exception it throws does not pass through mapToError.
        if (!scheduleActionsStoreManager.deleteAlarm(session, targetedPrincipals.get(TargetType.ENCODER).getName(),
                securityContext.getUserPrincipal().getName(), id))
        {
            throw RestErrorException.build(Response.Status.NOT_ACCEPTABLE, "delete_failed");
        }
        cluster.notifyCAMSUpdate();
        return Response.ok().build();
    }

    /**
     * True when the action is one of the targeted encoder's actions, as the list endpoint gives them.
     */
    private boolean isActionOfEncoder(String id)
    {
        // Fetches the whole list on each call, so every check costs one store query. id must not
        // be null, which is why updateScheduledAction tests for null before calling this.
        return scheduleActionsStoreManager.getAlarms(targetedPrincipals.get(TargetType.ENCODER).getName(),
                securityContext.getUserPrincipal().getName()).stream().anyMatch(a -> id.equals(a.getId()));
    }

    /**
     * Validation and capacity failures of the store become the given status with their message.
     */
    private static RuntimeException mapToError(Exception e, Response.Status status)
    {
        if (e instanceof WebApplicationException)
        {
            // Exceptions that already carry an HTTP response are returned unchanged.
            return (WebApplicationException) e;
        }
        if (e instanceof AlarmConfigurationException || e instanceof ScheduleActionsStoreException)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Scheduled action refused.", e);
            // The exception message becomes the error code the client sees.
            return RestErrorException.build(status, e.getMessage());
        }
        Slf4jLoggerManager.getSystemLogger().error("Scheduled action request failed.", e);
        // Anything else is logged as an error and returned as a generic 500 server_error.
        return RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_error");
    }
}
