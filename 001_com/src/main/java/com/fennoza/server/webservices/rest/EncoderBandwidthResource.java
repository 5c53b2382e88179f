/*
 * Serves an encoder's per-profile bandwidth settings over REST. GET passes the request's encoder
 * settings, capabilities and encoder principal to EncoderBandwidthService and returns its
 * EncoderBandwidthConfig. PUT first works out which permissions the request body needs and checks
 * them against the caller's principal. Only if that check passes does it hand the same inputs to
 * the service to apply the update.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.model.BandwidthConfig;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.encoder.EncoderBandwidthConfig;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EncoderBandwidthService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * A new instance is built for each request, and its constructor receives the injected context
 * objects.
 */
@RequestScoped
public class EncoderBandwidthResource {

    private final ObjectMapper mapper;
    private final EncoderConfigCommandExecutor encoderConfig;
    private final AccessControlProvider acp;
    private final EncoderBandwidthService encoderBandwidthService;

    public EncoderBandwidthResource(
            @Context ObjectMapper mapper,
            @Context EncoderConfigCommandExecutor encoderConfig,
            @Context AccessControlProvider acp,
            @Context EncoderBandwidthService encoderBandwidthService) {

        this.mapper = mapper;
        this.encoderConfig = encoderConfig;
        this.acp = acp;
        this.encoderBandwidthService = encoderBandwidthService;
    }

    /**
     * Reading needs MONITOR_ENCODERS on the targeted encoder; the filter checks this before the
     * method runs.
     */
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
    @Produces("application/json")
    @GET
    @Path("/")
    public EncoderBandwidthConfig get(
            @Context EncoderSettings settings,
            @Context EncoderCapabilities capabilities,
            @Context TargetedPrincipals principals) {

        return encoderBandwidthService.getBandwidthConfig(settings, capabilities,
                principals.get(TargetedPrincipals.TargetType.ENCODER));
    }

    @Produces("application/json")
    @PUT
    @Path("/")
    public Response put(EncoderBandwidthConfig config,
                        @Context TargetedPrincipals principals,
                        @Context EncoderSettings settings,
                        @Context EncoderCapabilities capabilities,
                        @Context SecurityContext context) {
        // The check must come before updateBandwidthConfig so that a forbidden request leaves the
        // configuration untouched.
        checkPermissions(config.getBandwidthConfig(), (RBACPrincipal) context.getUserPrincipal(),
                principals.get(TargetedPrincipals.TargetType.ENCODER));

        encoderBandwidthService.updateBandwidthConfig(config, settings, capabilities,
                principals.get(TargetedPrincipals.TargetType.ENCODER));

        // Returns 202 Accepted with no body once the service call returns.
        return Response.accepted().build();
    }

    /**
     * Collects one permission per kind of field set in any profile and requires the caller to hold
     * all of them on the encoder. For example, a profile with only maxBw set needs
     * MODIFY_STREAMING_BANDWIDTH, and a second profile with channelCap set adds
     * EDIT_CHANNEL_CAPACITY.
     */
    private void checkPermissions(Map<String, BandwidthConfig> bandwidthConfig,
                                  RBACPrincipal userPrincipal,
                                  RBACPrincipal encoderPrincipal) {
        // A set, so several profiles that touch the same kind of field add that permission only
        // once.
        Set<PermissionType> permissions = new HashSet<>();
        bandwidthConfig.forEach((profileName, profileConfig) -> {
            if (profileConfig.getMinBw() != null || profileConfig.getMaxBw() != null) {
                permissions.add(PermissionType.MODIFY_STREAMING_BANDWIDTH);
            }
            if (profileConfig.getChannelCap() != null) {
                permissions.add(PermissionType.EDIT_CHANNEL_CAPACITY);
            }
        });

        // If any collected permission is missing, the request fails with 403 and the code
        // "permission_denied".
        if (!acp.hasAllPermissions(userPrincipal, encoderPrincipal, permissions)) {
            throw RestErrorException.build(Status.FORBIDDEN, "permission_denied");
        }
    }
}
