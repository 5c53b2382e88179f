/*
 * Starts or stops archive recording on an encoder by sending an archiving setting through
 * EncoderConfigCommandExecutor. The endpoint is annotated to require the START_STOP_ARCHIVING
 * permission on the encoder target.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RecordingControlResource {
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;
    @Context
    ControlLookup m_controlLookup;

    @PUT
    @RequiresPermission(value = PermissionType.START_STOP_ARCHIVING, targetType = TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopArchiveRecording(@PathParam("encoderName") String encoder, @PathParam("action") String action, @Context InternalControlSession session) {
        EncoderSettings settings = new EncoderSettings();
        // The action "start" sets archiving to true and "stop" sets it to false. The settings are
        // applied to the named encoder within the caller's control session, and 200 is returned
        // with no body.
        if("start".equals(action)) {
            settings.put("archiving", true);
        } else if("stop".equals(action)) {
            settings.put("archiving", false);
        } 
        m_encoderConfig.updateConfig(session, encoder, settings);
        return Response.ok().build();
    }
}
