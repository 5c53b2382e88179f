/*
 * Serves an encoder's connection profiles as JSON and accepts changes to them. The GET handler
 * loads the profiles named in the encoder's "available_profiles" setting. It combines each with
 * the encoder's capability JSON and its licence limits, through filterDims, filterFrameSteps and
 * checkDims, and adds a flag for whether any newer firmware at or above 8.0.0 is offered. The PUT
 * handler turns the posted list into ConnectionProfile objects, marking values equal to the stored
 * profile as unchanged, and sends them to the encoder through the injected config executor.
 * Collaborators arrive by injection for each request.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.utils.function.FunctionWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request scoped, so the injected fields below are resolved for each request rather than shared
 * across requests.
 */
@RequestScoped
@Path( "/" )
public class VideoProfilesResource
{

   /**
    * Executor used by setEncoderVideoProfiles to push the built profile list to the named encoder.
    */
   @Context
   EncoderConfigCommandExecutor m_encoderConfig;

   @Context
   ControlLookup m_controlLookup;

   /**
    * Indexed by small dimension codes. Any dimension value below the table's length (17) is
    * treated as an index and replaced by its entry here before its low 16 bits are read as a
    * height. Values at or above the length are used directly, and speaksNewStyle uses the same
    * length as its cut-off.
    */
   private static final int[] DIMS_LOOKUP =
   { 6291520, 8388704, 10485888, 12583072, 14680224, 16777408, 16777440, 20971744,
      23068960, 33554720, 46137632, 33555008, 46137920, 67109440, 83886784, 104858496, 125830176 };

   @GET
   @Path( "/" )
   @Produces( "application/json" )
   @RequiresPermission(
         value = PermissionType.MONITOR_ENCODERS,
         targetType = TargetType.ENCODER )
   public Response getEncoderVideoProfiles(
         @Context TargetedPrincipals principals,
         @Context InternalControlSession session,
         @Context EncoderCapabilities capabilities,
         @Context ControlLookup lookup,
         @Context LicenceManager licenceManager,
         @Context EncoderSettings settings,
         @Context ComponentInfo info,
         @Context FirmwareService service,
         @Context final FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> profileLookup )
   {
      // The licence is looked up by the targeted encoder's name. Its maximum height and minimum
      // frame step drive the filtering of every profile below.
      Licence encoderLicence = licenceManager.getAssignmentByName(
            principals.get( TargetType.ENCODER ).getName() );
      boolean audioGlobalEnabled = settings.getBoolean( "encoding_audio" );
      // Stereo means more than one audio channel. It is reported only when the encoder doesn't
      // carry channels per profile.
      boolean stereoEnabled = settings.getInteger( "audio_channels" ) > 1;
      boolean audioOnlyEnabled = settings.getBoolean( "audio_only" );
      String activeConnectionProfile = settings.getString( "connection_profile" );
      // When true, each profile reports its own audio_channels. Otherwise every profile gets the
      // shared audio_stereo_enabled flag, and the response's audio_in_profiles tells the client
      // which form to expect.
      boolean newAudioSimple = capabilities.audioChannelsInConnectionProfile();

      // The comma-separated names are trimmed and de-duplicated into a set before lookup, so "a,
      // b" and "a,b" resolve alike. This call sits outside the try, so a WebApplicationException
      // from the lookup reaches the caller as thrown instead of becoming a 500.
      List<ConnectionProfile> profiles = profileLookup
            .apply( Stream.of( settings.getString( "available_profiles" ).split( "," ) )
                  .map( String::trim )
                  .collect( Collectors.toSet() ) );

      try
      {
         JSONArray videoProfiles = new JSONArray();

         // Without supported-dimension capabilities nothing is added, and video_profiles is
         // returned as an empty array. Checked exceptions can't leave the lambda, so its catch
         // wraps them in RuntimeException, which the outer catch turns into a 500.
         capabilities.getSupportedDimensions().ifPresent( supportedDims -> {

            try
            {
               // The key is read as spelled. optBoolean gives false when the key is absent. When
               // true, checkDims matches index-coded dimensions by their low 16 bits alone.
               boolean heightOnlyDims =  supportedDims.optBoolean( "height_only_dimesions" );

               for( ConnectionProfile current : profiles )
               {
                  JSONObject obj = new JSONObject();
                  
                  obj.put( "profile_name", current.name );
                  obj.put( "active_profile", current.name.equals( activeConnectionProfile ) );
                  // A per-name cap, used both to clamp the reported bandwidth and as
                  // allowed_max_bandwidth. For example, with a cap of 8000 a stored 9500 is
                  // reported as 8000, while a stored 6000 is reported unchanged.
                  int maxChannelBandwidth = EncoderProfileUtils.getChannelCapacityMaximum( current.getName() );

                  if( current.channel_bandwidth > maxChannelBandwidth )
                     obj.put( "current_bandwidth", maxChannelBandwidth );
                  else
                     obj.put( "current_bandwidth", current.channel_bandwidth );
                  
                  obj.put( "current_min_bandwidth", current.min_bandwidth );
                  obj.put( "current_max_bandwidth", current.max_bandwidth );
                  // A fixed lower bound offered to clients, independent of profile and licence.
                  obj.put( "allowed_min_bandwidth", 2000 );
                  obj.put( "allowed_max_bandwidth", maxChannelBandwidth );
                  
                  // Both arrays are read by position: entry i of the strings array labels entry i
                  // of the dimensions array. filterDims keeps the two in step when it drops
                  // entries.
                  JSONArray jarray_original_dims = supportedDims.getJSONArray( "streaming_dimensions" );
                  JSONArray jarray_original_dim_strings = supportedDims  .getJSONArray( "streaming_dimensions_strings" );

                  // Filter dims and strings based on licence limits
                  List<Integer> dims = new ArrayList<>( jarray_original_dims.length() );
                  List<String> dimStrings = new ArrayList<>( jarray_original_dim_strings.length() );

                  filterDims( encoderLicence,
                        jarray_original_dims,
                        dims,
                        jarray_original_dim_strings,
                        dimStrings );

                  // checkDims receives the licence-filtered list, so only dimensions the licence
                  // allows are candidates for a match. Its first entry decides whether the stored
                  // value is matched at all.
                  obj.put( "current_video_dimensions",
                        checkDims( current.dims, dims, heightOnlyDims ) );
                  
                  obj.put( "supported_video_dimensions", dims );
                  obj.put( "supported_video_dimensions_strings", dimStrings );


                  obj.put( "current_frame_rate", current.frame_step );
                  // Missing frame-step objects become empty ones, so filterFrameSteps then yields
                  // empty maps instead of failing.
                  JSONObject original_frame_steps = Optional.ofNullable(
                        supportedDims.optJSONObject( "streaming_frame_steps" ) ).orElseGet( JSONObject::new );
                  JSONObject original_frame_steps_strings = Optional.ofNullable(
                        supportedDims.optJSONObject( "streaming_frame_steps_strings" ) ).orElseGet( JSONObject::new );
                  
                  // Filter frame steps and strings based on licence limits
                  Map<String, List<Integer>> frame_steps = new LinkedHashMap<>();
                  Map<String, String> frame_steps_strings = new LinkedHashMap<>();

                  filterFrameSteps( encoderLicence,
                        original_frame_steps,
                        frame_steps,
                        original_frame_steps_strings,
                        frame_steps_strings );

                  obj.put( "supported_frame_rate", frame_steps );
                  obj.put( "supported_frame_rate_strings", frame_steps_strings );

                  // The profile stores these flags as ints, and only the value 1 is reported as
                  // true.
                  obj.put( "current_codec_tuning", current.bandwidth_saver == 1 );
                  obj.put( "supported_codec_tuning", capabilities.getCodecTuning().orElse( null ) );

                  obj.put( "use_audio", current.use_audio == 1 );
                  obj.put( "audio_codec", current.audio_codec );
                  obj.put( "audio_codec_mode", current.audio_codec_mode );

                  obj.put( "audio_global_enabled", audioGlobalEnabled );
                  obj.put( "audio_only_enabled", audioOnlyEnabled );

                  if( newAudioSimple )
                     obj.put( "audio_channels", current.audio_channels );
                  else
                     obj.put( "audio_stereo_enabled", stereoEnabled );

                  // Only the array under the "speex" key of the audio-codec capabilities is passed
                  // on. Without codec capabilities this field isn't set.
                  Optional<JSONObject> codecs = capabilities.getSupportedAudioCodecs();
                  if( codecs.isPresent() )
                  {
                     obj.put( "supported_audio_codecs", codecs.get()
                           .optJSONArray( "speex" ) );
                  }

                  videoProfiles.put( obj );
               }
            }
            catch( Exception e )
            {
               throw new RuntimeException( e );
            }

         } );

         JSONObject resp = new JSONObject();

         resp.put( "audio_in_profiles", newAudioSimple );
         resp.put( "video_profiles", videoProfiles );

         // The newer_firmware flag is added only when the encoder reports a non-empty firmware
         // version.
         String encoderFirmware = info.getFirmwareVersion();
         if( !StringUtils.isEmpty( encoderFirmware ) )
         {
            // An explicit no-crypto flag from the component info takes precedence. Otherwise it is
            // inferred from the version string, and such a version is converted before it is used
            // in the newer-firmware lookup.
            boolean isNoCrypto = info.getNoCrypto().orElse(
                  VersionCompare.isNoCrypto( encoderFirmware ) );

            if( isNoCrypto )
            {
               encoderFirmware = VersionCompare.convertFromNoCrypto( encoderFirmware );
            }

            // True when any firmware in the newer list compares at or above "8.0.0" via
            // compareVersions. An empty list gives false.
            resp.put( "newer_firmware",
                  service.getNewerFirmwareList(
                        info.getModel(), encoderFirmware, isNoCrypto ).stream()
                        .anyMatch( fw -> {
                           if( VersionCompare.compareVersions( fw.getFirmwareVersion(),
                                 "8.0.0" ) >= 0 )
                              return true;

                           return false;
                        } ) );
         }

         return Response.ok().entity( resp ).build();
      }
      catch( Exception e )
      {
         // Any failure while building, including an exception wrapped inside the profile loop, is
         // logged and answered with a bare 500 that has no body.
         Slf4jLoggerManager.getSystemLogger().error( "Error in getEncoderVideoSettings", e );
         return Response.serverError().build();
      }
   }

   /**
    * Add supported frame steps to the given maps, keeping only frame steps not
    * below the licence minimum frame step.
    */

   private void filterFrameSteps(
         Licence encoderLicence,
         JSONObject original_frame_steps,
         Map<String, List<Integer>> frame_steps,
         JSONObject original_frame_steps_strings,
         Map<String, String> frame_steps_strings )
   {
      // Frame steps below this minimum are dropped. For example, with a minimum of 2 the list [1,
      // 2, 4] becomes [2, 4].
      int minFrameStep = encoderLicence.getMinFrameStep();

      // Add supported frame steps up to licence max
      Iterator<?> itr = original_frame_steps.keys();
      while( itr.hasNext() )
      {
         Object key = itr.next();
         int dim = Integer.parseInt( key.toString() );
         List<Integer> original_frame_steps_list = new ArrayList<>();

         // The list is stored before it is filled, so every key of the capability object appears
         // in the output, with an empty list when all its steps fall below the minimum. Keys must
         // parse as integers, or the NumberFormatException ends the request as a 500.
         frame_steps.put( key.toString(), original_frame_steps_list );

         JSONArray jarray = original_frame_steps.getJSONArray( Integer.toString( dim ) );
         for( int ii = 0; ii < jarray.length(); ++ii )
         {
            int frameStep = jarray.getInt( ii );
            if( frameStep >= minFrameStep )
            {
               original_frame_steps_list.add( frameStep );
            }
         }
      }

      // Add supported frame step strings up to licence max
      itr = original_frame_steps_strings.keys();
      while( itr.hasNext() )
      {
         Object key = itr.next();
         int dim = Integer.parseInt( key.toString() );
         // Here the key itself is compared with the minimum, so a label is kept only when its key
         // is at or above minFrameStep. The LinkedHashMap keeps the order in which keys are
         // visited.
         if( dim >= minFrameStep )
            frame_steps_strings.put( key.toString(), original_frame_steps_strings.getString( key.toString() ) );
      }
   }

   /**
    * Add supported video dimensions to the dims and dimStrings lists based on
    * the supplied dimension strings and encoder max height.
    */

   private void filterDims(
         Licence encoderLicence,
         JSONArray jarray_original_dims,
         List<Integer> dims,
         JSONArray jarray_original_dim_strings,
         List<String> dimStrings )
   {
      // Dimensions whose height exceeds this value are dropped, together with the label at the
      // same index.
      int maxHeight = encoderLicence.getMaxHeight();

      for( int ii = 0; ii < jarray_original_dims.length(); ++ii )
      {
         int dim = jarray_original_dims.getInt( ii );
         int oldDim = dim;
         // Index-coded values are mapped through DIMS_LOOKUP only to read the height; oldDim, the
         // value as received, is what gets stored. For example, a code of 3 is checked using
         // DIMS_LOOKUP[3], but 3 itself is added to dims.
         if( oldDim < DIMS_LOOKUP.length )
            dim = DIMS_LOOKUP[ oldDim ];
         int dimHeight = dim & 0xFFFF;

         // Add supported dims up to licence max height
         if( dimHeight <= maxHeight )
         {
            dims.add( oldDim );
            // The label is read by the same index, so the strings array must be at least as long
            // as the dimensions array, or getString throws a JSONException.
            dimStrings.add( jarray_original_dim_strings.getString( ii ) );
         }
      }
   }

   /**
    * Chooses the supported dimension to report as a profile's current one. An old-style list
    * returns the stored value as it is. Otherwise, an index-coded value is resolved through
    * DIMS_LOOKUP, an exact match is returned, or a value sharing the low 16 bits with the nearest
    * high part is taken. If nothing fits, a fixed default value is returned.
    */
   private int checkDims( int dims, List<Integer> streamingDims, boolean oldStyleSpeakersHeightODims )
   {
      // Negative stored values are rejected. Because this runs inside the profile loop, the
      // exception ends as a 500 from getEncoderVideoProfiles.
      if( dims < 0 )
         throw new BadRequestException( "Invalid dims value." );

      if( !speaksNewStyle( streamingDims ) )
         return dims;

      if( streamingDims != null )
      {
         int findSimilar = -1;

         for( Integer dim : streamingDims )
         {
            // A stored value below the table length is a code. The first list entry equal to its
            // table value is returned, or, with the height-only flag, the first entry that shares
            // its low 16 bits.
            if( dims < DIMS_LOOKUP.length )
            {
               if(  dim == DIMS_LOOKUP[ dims ] ||
                    ( oldStyleSpeakersHeightODims &&
                        (dim & 0xFFFF) == (DIMS_LOOKUP[ dims ] & 0xFFFF) 
                    )
                 )
                  return dim;
            }
            else
            {
               if( dim == dims )
                  return dims;

               // Among entries with the same low 16 bits, the one whose high part (bits above 16)
               // is closest is kept. For example, with a stored high part of 100, entries with 96
               // and 102 give distances 4 and 2, so 102's entry wins. Ties keep the earlier entry
               // because the comparison is strict.
               if( /* let's match height->width */
                  (dim & 0xFFFF) == (dims & 0xFFFF) && 
                   (
                      (findSimilar == -1) ||
                      Math.abs( (dim >> 16) - (dims >> 16) ) < Math.abs( (findSimilar >> 16) - (dims >> 16) )
                   )
               )
               {
                  findSimilar = dim;
               }
            }
         }
         // An exact match returns from inside the loop, so the nearest candidate is used only when
         // the whole list has no exact match.
         if( findSimilar != -1 )
         {
            return findSimilar;
         }
         
      }
      /*
       * speak new style but no on our supported list. It must be a mistake try
       * to find something that we like
       */
      return 35651872;
   }

   /**
    * A list whose first entry exceeds DIMS_LOOKUP's length (17) is treated as using directly coded
    * dimensions. Only the first entry is examined, so the list must be non-empty. For example, a
    * first entry of 5 means old style.
    */
   private boolean speaksNewStyle( List<Integer> streamingDims )
   {
      /*
       * Well if the first value is larger than our lookup we are speaking new
       * driver firmwares
       */
      if( streamingDims.get( 0 ) > DIMS_LOOKUP.length )
         return true;

      return false;
   }

   /**
    * Accepts the same per-profile keys that the GET returns and echoes the request body on
    * success. Every key except profile_name is optional; a key left out leaves that field as a
    * newly constructed ConnectionProfile has it.
    */
   @PUT
   @Path( "/" )
   @Produces( "application/json" )
   @RequiresPermission(
         value =
         { PermissionType.MODIFY_STREAMING_BANDWIDTH, PermissionType.MODIFY_AUDIO_PARAMETERS, PermissionType.MODIFY_VIDEO_PARAMETERS },
         targetType = TargetType.ENCODER )
   public Response setEncoderVideoProfiles(
         @PathParam( "encoderName" ) String encoderName,
         @Context InternalControlSession session,
         @Context final FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> profileLookup,
         JSONObject body )
   {
      try
      {
         ArrayList<ConnectionProfile> profiles = new ArrayList<>();
         JSONArray array = body.optJSONArray( "video_profiles" );

         for( int ii = 0; ii < array.length(); ++ii )
         {
            ConnectionProfile profile = new ConnectionProfile();
            JSONObject obj = array.getJSONObject( ii );

            profile.name = obj.getString( "profile_name" );

            // Each name is looked up on its own. A profile counts as existing only when exactly
            // one non-null result comes back; otherwise every present key is copied as sent.
            List<ConnectionProfile> serverProfiles = profileLookup
                  .apply( Collections.singleton( profile.name ) );

            boolean isNew = true;
            ConnectionProfile currentProfile = null;
            // currentProfile is assigned only inside this condition and is read only in the update
            // branch.
            if( serverProfiles.size() == 1 && (currentProfile = serverProfiles.get( 0 )) != null )
            {
               isNew = false;
            }

            if( isNew )
            {
               if( obj.has( "current_bandwidth" ) )
                  profile.channel_bandwidth = obj.getInt( "current_bandwidth" );

               if( obj.has( "current_min_bandwidth" ) )
                  profile.min_bandwidth = obj.getInt( "current_min_bandwidth" );

               if( obj.has( "current_max_bandwidth" ) )
                  profile.max_bandwidth = obj.getInt( "current_max_bandwidth" );

               if( obj.has( "current_video_dimensions" ) )
                  profile.dims = obj.getInt( "current_video_dimensions" );

               if( obj.has( "current_frame_rate" ) )
                  profile.frame_step = obj.getInt( "current_frame_rate" );

               // JSON booleans become the 1/0 ints the profile stores, matching how the GET
               // reports them.
               if( obj.has( "current_codec_tuning" ) )
                  profile.bandwidth_saver = obj.getBoolean( "current_codec_tuning" ) ? 1 : 0;

               if( obj.has( "use_audio" ) )
                  profile.use_audio = obj.getBoolean( "use_audio" ) ? 1 : 0;

               if( obj.has( "audio_codec" ) )
                  profile.audio_codec = obj.getString( "audio_codec" );

               if( obj.has( "audio_codec_mode" ) )
                  profile.audio_codec_mode = obj.getString( "audio_codec_mode" );

               if( obj.has( "audio_channels" ) )
                  profile.audio_channels = obj.getInt( "audio_channels" );
            }
            else
            /* update profile, only set new / updated values */
            {
               // For an existing profile, each sent value equal to the stored one becomes a marker
               // (-200 for ints, null for strings), so only changed fields carry real values. For
               // example, a current_bandwidth of 4000 sent against a stored 4000 yields -200,
               // while 4500 yields 4500.
               if( obj.has( "current_bandwidth" ) )
                  profile.channel_bandwidth = updateIfChanged(
                     obj.getInt( "current_bandwidth" ),
                     currentProfile.channel_bandwidth );

               if( obj.has( "current_min_bandwidth" ) )
                  profile.min_bandwidth = updateIfChanged(
                     obj.getInt( "current_min_bandwidth" ),
                     currentProfile.min_bandwidth );

               if( obj.has( "current_max_bandwidth" ) )
                  profile.max_bandwidth = updateIfChanged(
                     obj.getInt( "current_max_bandwidth" ),
                     currentProfile.max_bandwidth );

               if( obj.has( "current_video_dimensions" ) )
                  profile.dims = updateIfChanged(
                     obj.getInt( "current_video_dimensions" ),
                     currentProfile.dims );

               if( obj.has( "current_frame_rate" ) )
                  profile.frame_step = updateIfChanged(
                     obj.getInt( "current_frame_rate" ),
                     currentProfile.frame_step );

               // Booleans are converted to 1/0 before comparison, so true sent against a stored 1
               // yields the marker.
               if( obj.has( "current_codec_tuning" ) )
                  profile.bandwidth_saver = updateIfChanged(
                     obj.getBoolean( "current_codec_tuning" ) ? 1 : 0,
                     currentProfile.bandwidth_saver );

               if( obj.has( "use_audio" ) )
                  profile.use_audio = updateIfChanged(
                     obj.getBoolean( "use_audio" ) ? 1 : 0,
                     currentProfile.use_audio );

               if( obj.has( "audio_codec" ) )
                  profile.audio_codec = updateIfChanged(
                     obj.getString( "audio_codec" ), currentProfile.audio_codec );

               if( obj.has( "audio_codec_mode" ) )
                  profile.audio_codec_mode = updateIfChanged(
                     obj.getString( "audio_codec_mode" ), currentProfile.audio_codec_mode );

               if( obj.has( "audio_channels" ) )
                  profile.audio_channels = updateIfChanged(
                     obj.getInt( "audio_channels" ), currentProfile.audio_channels );
            }    
            profiles.add( profile );
         }
         // The whole list goes to the encoder in one call after every entry has been parsed, so a
         // JSON error in any entry means nothing is sent.
         m_encoderConfig.configureProfiles( session, encoderName, profiles );

         // The response echoes the request body, not a result read back from the encoder.
         return Response.ok().entity( body.toString() ).build();
      }
      catch( JSONException e )
      {
         // Malformed JSON or a missing required key such as profile_name surfaces as a
         // JSONException and maps to 400.
         throw RestErrorException.build( Status.BAD_REQUEST, "invalid_json" );
      }
      catch( TVICommandException e )
      {
         // Command failures are mapped by message: "not_authorized" to 403, "not_routable" to 503,
         // and anything else is logged and answered with 500.
         if( org.apache.commons.lang.StringUtils.equals( "not_authorized", e.getMessage() ) )
            throw RestErrorException.build( Status.FORBIDDEN, "permission_denied" );

         if( org.apache.commons.lang.StringUtils.equals( "not_routable", e.getMessage() ) )
            throw RestErrorException.build( Status.SERVICE_UNAVAILABLE, "encoder_offline" );

         Slf4jLoggerManager.getSystemLogger().warn(
               "Caught exception trying to set encoder video profiles.", e );
         throw RestErrorException.build( Status.INTERNAL_SERVER_ERROR, "unknown", e );
      }
      catch( Exception e )
      {
         Slf4jLoggerManager.getSystemLogger().warn(
               "Caught exception trying to set encoder video profiles.", e );
         throw RestErrorException.build( Status.INTERNAL_SERVER_ERROR, "unknown", e );
      }
   }

   /**
    * Returns the new value, or null when it equals the current one.
    */
   private String updateIfChanged( String newValue, String currentValue )
   {
      // The comparison is null-safe: two nulls count as equal and also give null, while "a"
      // against a stored null gives "a".
      if( org.apache.commons.lang.StringUtils.equals( newValue, currentValue ) )
         return null;

      return newValue;
   }

   /**
    * Returns the new value, or -200 (unchanged marker) when it equals the current one.
    */
   private int updateIfChanged( int newValue, int currentValue )
   {
      // For example, 25 against 25 gives -200, and 30 against 25 gives 30.
      if( newValue == currentValue )
         return -200;

      return newValue;
   }

}
