/*
 * Reads and writes an encoder's wired LAN settings (DHCP flag, IP address, net mask and gateway)
 * through REST. Both operations first require that the encoder's capabilities list at least one
 * supported external archive, and return 404 if none are listed. Writes are also refused while
 * "ETH0" is one of the encoder's active connection methods. A write sends only the four ethernet
 * keys to the config executor.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
public class EncoderLANResource {

    /**
     * Sends setting updates to the encoder for the given session and encoder name.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Response getEncoderLANConfig(@PathParam("encoderName") String encoderNameOrUID,
                                        @Context ComponentInfo componentInfo,
                                        @Context EncoderSettings encoderSettings) {
        //This will throw an exception if the capabilities are not currently available
        EncoderCapabilities capabilities = EncoderCapabilitiesFactory.build(componentInfo)
                .orElseThrow(() -> new NotFoundException("Failed to load encoder settings."));

        //Sanity check that the encoder supports LAN Config
        JSONArray supportedArchives = capabilities.getSupportedExternalArchives().orElse(new JSONArray());
        // An empty or absent archive list is treated as the encoder lacking LAN configuration
        // support.
        if ( supportedArchives.length() <= 0 ) {
            throw new NotFoundException("Failed to load encoder settings.");
        }

        try {
            JSONObject response = new JSONObject();
            // The four keys are copied one by one, so only these settings reach the client; a
            // missing or mistyped key throws and is returned as a 500.
            response.put("ethernet_dhcp", encoderSettings.getBoolean("ethernet_dhcp"));
            response.put("ethernet_ip_addr", encoderSettings.getString("ethernet_ip_addr"));
            response.put("ethernet_net_mask", encoderSettings.getString("ethernet_net_mask"));
            response.put("ethernet_gateway", encoderSettings.getString("ethernet_gateway"));

            return Response.ok().entity(response).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_CONNECTION_PROFILES, targetType = TargetType.ENCODER)
    public Response setEncoderLANConfig(@PathParam("encoderName") String encoderNameOrUID,
                                        JSONObject jsonBody,
                                        @Context InternalControlSession internalControlSession,
                                        @Context EncoderCapabilities capabilities,
                                        @Context EncoderSettings encoderSettings) {
        //Sanity check that the encoder supports LAN Config
        JSONArray supportedArchives = capabilities.getSupportedExternalArchives().orElse(new JSONArray());
        // Same support check as the GET endpoint, but here the error is a REST error carrying a
        // code string.
        if ( supportedArchives.length() <= 0 ) {
            throw RestErrorException.build(Status.NOT_FOUND, "external_archive_not_found");
        }
        //ensure that ETH0 is not among the connection methods
        String connectionMethodsStr = encoderSettings.getString("connection_methods");
        // A setting with no connection_methods value cannot be checked for LAN use, so the request
        // is rejected.
        if (connectionMethodsStr == null) {
            throw RestErrorException.build(Status.NOT_FOUND, "connection_methods_missing");
        }
        // Example: "WIFI,ETH0" splits into ["WIFI", "ETH0"] and is rejected. The match is exact
        // per token, so text around a token would stop it matching.
        List<String> connectionMethods = Arrays.asList(connectionMethodsStr.split(","));
        //We need to check that we're not using the LAN
        if (connectionMethods.contains("ETH0")) {
            throw RestErrorException.build(Status.BAD_REQUEST, "lan_in_use");
        }

        //All good so update the settings
        try {
            // A fresh settings object holds only the four LAN keys, so other encoder settings are
            // not part of this update.
            EncoderSettings updatedSettings = new EncoderSettings();
            // Any key missing from the request body, or of the wrong type, throws here, and the
            // catch turns that into a 500 before anything is sent.
            updatedSettings.put("ethernet_dhcp", jsonBody.getBoolean("ethernet_dhcp"));
            updatedSettings.put("ethernet_ip_addr", jsonBody.getString("ethernet_ip_addr"));
            updatedSettings.put("ethernet_net_mask", jsonBody.getString("ethernet_net_mask"));
            updatedSettings.put("ethernet_gateway", jsonBody.getString("ethernet_gateway"));
            // Exceptions from sending the update also become a bare 500; the 200 below is reached
            // only when every step succeeded.
            m_encoderConfig.updateConfig(internalControlSession, encoderNameOrUID, updatedSettings);
        } catch (Exception e) {
            return Response.serverError().build();
        }

        return Response.ok().build();
    }
}
