/*
 * Exposes two video flags of an encoder over REST. The GET handler combines the current interlaced
 * and fixed-fps settings with capability flags saying whether each one can be changed. The PUT
 * handler sends back only the settings those capabilities allow, for the encoder named by the path
 * parameter.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;

@RequestScoped
public class VideoSettingsResource
{
   /**
    * Executor through which setEncoderVideoSettings pushes the partial settings to the named
    * encoder.
    */
   @Context
   EncoderConfigCommandExecutor m_encoderConfig;
   
   @Context
   ControlLookup m_controlLookup;

   @GET
   @Produces( "application/json" )
   @Path( "/" )
   @RequiresPermission(
         value = PermissionType.MONITOR_ENCODERS,
         targetType = TargetType.ENCODER )
   public Response getEncoderVideoSettings(
         @PathParam( "encoderName" ) String encoderName,
         @Context EncoderCapabilities capabilities,
         @Context EncoderSettings settings )
   {
      try
      {
         JSONObject output = new JSONObject();
        
         // Setting keys and JSON keys differ: interlaced_video is reported as enable_4cif, and the
         // PUT reads it back from that same key.
         output.put( "enable_4cif", settings.getBoolean( "interlaced_video" ) );
         output.put( "enable_fixed_fps", settings.getBoolean( "fixed_fps" ) );
         
         output.put( "supports_fixed_fps", capabilities.getSupportsFixedFps() );
         output.put( "interlaced_video_editable", capabilities.getInterlacedVideoEditable() );

         return Response.ok().entity( output.toString() ).build();

      }
      catch( JSONException e )
      {
         // A JSON failure while building the response becomes a 500 with this message.
         throw new ServerErrorException( "Failed to load video settings.", Status.INTERNAL_SERVER_ERROR, e );
      }
   }

   
   @PUT
   @Path( "/" )
   @Consumes( "application/json" )
   @RequiresPermission(
         value = PermissionType.MODIFY_VIDEO_PARAMETERS,
         targetType = TargetType.ENCODER )
   public Response setEncoderVideoSettings(
         @PathParam( "encoderName" ) String encoderName,
         @Context InternalControlSession session,
         @Context EncoderCapabilities capabilities,
         final JSONObject updates )
   {
      try
      {
         // A fresh settings object holds only the keys set below, so the update carries nothing
         // the capabilities mark as fixed. If neither capability is present, it is still sent,
         // empty.
         EncoderSettings settings = new EncoderSettings();
         
         if(capabilities.getInterlacedVideoEditable())
         {
            // optBoolean yields false when the key is absent, so leaving enable_4cif out of the
            // body turns interlaced video off instead of keeping its value.
            settings.put( "interlaced_video", updates.optBoolean( "enable_4cif" ) );
         }
         
         if(capabilities.getSupportsFixedFps())
         {
            settings.put( "fixed_fps", updates.optBoolean( "enable_fixed_fps" ) );
         }

         m_encoderConfig.updateConfig(session, encoderName, settings);
         return Response.ok().build();
      }
      catch( Exception e )
      {
         // Any failure, including one from updateConfig, becomes a 500 with the cause attached.
         throw new ServerErrorException( "Failed to set video settings.", Status.INTERNAL_SERVER_ERROR, e );
      }
      
   }
}
