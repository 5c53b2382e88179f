/*
 * Serves the REST endpoints for one encoder's recording configuration and its archive keys. GET
 * merges the encoder's capability description, its stored settings, its camera profiles and its
 * first DVR profile into one JSON object. PUT checks a partial JSON config against the
 * capabilities and passes the changed keys to m_encoderConfig. When the capabilities say the
 * encoder records through one DVR profile, PUT writes that profile instead of per-input settings.
 * The /key endpoints first run checkPermissions, then create, store and read archive-key JSON
 * entries kept in the encoder's settings through EncoderSettingsDAO, resolving the encoder
 * principal by name through m_pmp. Paths matching /{action} are handed on to
 * RecordingControlResource.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetProfiles;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestScoped
public class EncoderRecordingResource
{
    /**
     * Settings key for the DVR audio channel count. GET reports 0 here when DVR audio encoding is
     * off, and PUT derives DVR_ENCODING_AUDIO from this value.
     */
    public static final String DVR_AUDIO_CHANNELS = "dvr_audio_channels";
    public static final String DVR_ENCODING_AUDIO = "dvr_encoding_audio";

    /**
     * Loads the encoder's DVR profiles and sends settings and profile updates to the named
     * encoder.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;
    
    /**
     * Resolves an encoder name to its RBACPrincipal, whose UUID keys the stored archive keys.
     */
    @Context
    PrincipalManagementProvider m_pmp;
    
    /**
     * Answers the all-permissions check in checkPermissions.
     */
    @Context
    AccessControlProvider m_acp;

    /**
     * Holds the principals the request targets. The key endpoints use its ENCODER entry both as
     * the permission target and as the "encoder" value added to returned keys.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;

    /**
     * Supplies the requesting principal, which the key endpoints cast to RBACPrincipal.
     */
    @Context
    private SecurityContext m_security_context;

    /**
     * Passed into the audit record when a permission check fails.
     */
    @Context
    private HttpServletRequest m_request;

    @GET
    @Produces({"application/json"})
    public Response getEncoderRecordingConfig(@PathParam("encoderName") String encoderName, @Context InternalControlSession session, @Context ComponentInfo info, @Context EncoderSettings settings) {
        // The DVR profile lookup runs outside the try block, so a missing profile reaches the
        // client as NotFoundException (404) instead of the generic 500 at the end.
        Optional<GetProfiles> optionalProfiles = m_encoderConfig.getEncoderProfile(session, encoderName, "DVR");
        GetProfiles profiles = optionalProfiles.orElseThrow(() -> new NotFoundException("Failed to load encoder settings."));
        try {
            // Missing stored settings give an empty 500 response, as does a capability set that
            // cannot be built from the component info.
            if (settings == null) {
                return Response.serverError().build();
            }
            Optional<EncoderCapabilities> oCapabilities = EncoderCapabilitiesFactory.build(info);
            if (!oCapabilities.isPresent()) {
                return Response.serverError().build();
            }
            EncoderCapabilities capabilities = oCapabilities.get();

            // Capability recording settings seed the response so their flags (supports_nas,
            // use_dvr_profile, limit_max_recording_duration and others) can be read below. Stored
            // values are then written over them.
            JSONObject recordingSettings = capabilities.getRecordingSettings().orElse(new JSONObject());
            recordingSettings.put("archiving", settings.getBoolean("archiving"));
            recordingSettings.put("archive_playback", settings.getBoolean("archive_playback"));

            // The value is replaced only when exactly one concurrent video channel is reported. It
            // is used only in the comparison with camera input numbers in the DVR-profile branch.
            int dvrVideoChannel = -200;
            if (recordingSettings.optInt("maximum_concurrent_video_channels", 0) == 1) {
                dvrVideoChannel = settings.getInteger("dvr_video_input");
                recordingSettings.put("dvr_video_input", dvrVideoChannel);
            }

            // Writes an explicit boolean so the key is always present in the response, false when
            // the capabilities omit it.
            recordingSettings.put("supports_recording_profiles", recordingSettings.optBoolean("supports_recording_profiles", false));
            recordingSettings.put("dvr_audio_input", settings.getInteger("dvr_audio_input"));

            boolean dvrAudioEnabled = settings.getBoolean(DVR_ENCODING_AUDIO);
            recordingSettings.put(DVR_ENCODING_AUDIO, dvrAudioEnabled);
            // Example: with dvr_encoding_audio false the response carries dvr_audio_channels 0
            // whatever channel count is stored. With true it carries the stored count.
            if(dvrAudioEnabled) {
                recordingSettings.put(DVR_AUDIO_CHANNELS, settings.getInteger(DVR_AUDIO_CHANNELS));
            }
            else {
                recordingSettings.put(DVR_AUDIO_CHANNELS, 0);
            }

            // NAS fields are returned only when the capabilities declare NAS support.
            if (recordingSettings.optBoolean("supports_nas", false)) {
                recordingSettings.put("nas_record_enable", settings.getBoolean("nas_record_enable"));
                recordingSettings.put("nas_protocol", settings.getString("nas_protocol"));
                recordingSettings.put("nas_host", settings.getString("nas_host"));
                recordingSettings.put("nas_username", settings.getString("nas_username"));
                recordingSettings.put("nas_password", settings.getString("nas_password"));
                recordingSettings.put("nas_path", settings.getString("nas_path"));
            }

            // The capability flag is overwritten with whether a positive age is stored, and the
            // capability itself is moved to supports_limit_max_recording_duration. Example: a
            // stored max_recording_age of 0 gives limit false, and 30 gives limit true with age
            // 30.
            if (recordingSettings.optBoolean("limit_max_recording_duration", false)) {
                int days = settings.getInteger("max_recording_age");
                boolean limitMaxRecordingDuration = days > 0;
                recordingSettings.put("supports_limit_max_recording_duration", true);
                recordingSettings.put("max_recording_age", days);
                recordingSettings.put("limit_max_recording_duration", limitMaxRecordingDuration);
            }
            else {
                recordingSettings.put("supports_limit_max_recording_duration", false);
            }

            // Capability channel descriptions by position, used only to build input names.
            JSONArray capabilitiesChannels = capabilities.getVideoInputs().orElse(new JSONArray());
            // The capability's own video_inputs list; the key is replaced by the rebuilt list once
            // the loop finishes.
            JSONArray channels = recordingSettings.optJSONArray("video_inputs");
            // Stored per-input settings are kept as a JSON array string. An absent key means no
            // overrides.
            JSONArray videoInputSettings = settings.has("dvr_video_input_settings") ? new JSONArray(settings.getString("dvr_video_input_settings")) : new JSONArray();
            JSONArray inputs = new JSONArray();
            
            //check if this encoder records through a single DVR profile
            boolean pvaSetting = recordingSettings.optBoolean("use_dvr_profile", false);
            
            if (capabilities.supportsRecordModes()) {                
                recordingSettings.put("rec_mode", settings.getInteger("rec_mode"));
                recordingSettings.put("rec_mode_disk_full_alert_threshold", settings.getInteger("rec_mode_disk_full_alert_threshold"));
                recordingSettings.put("rec_mode_values", capabilities.getSupportedRecordingModes());
                recordingSettings.put("rec_mode_disk_full_alert_threshold_values", capabilities.getRecModeDiskFullAlertThresholdValues());
            }

            // Only the first DVR profile is used. An empty list leaves it null, which skips the
            // profile overrides in the loop.
            ConnectionProfile currentProfile = null;
            if(profiles.getProfiles().size() > 0) {
                currentProfile = profiles.getProfiles().get(0);
            }

            // Indexes capability channel descriptions by their "index" so each camera profile can
            // find its description by input number. A repeated index keeps the last entry.
            Map<Integer, JSONObject> channelsByIndex = new HashMap<>();
            if(channels  != null) {
                for(int i = 0; i < channels.length(); i++) {
                    JSONObject obj = channels.getJSONObject(i);
                    channelsByIndex.put(obj.getInt("index"), obj);
                }
            }

            // Every camera profile with virtual_input <= 0 becomes one entry in video_inputs;
            // virtual inputs are left out.
            for(int i = 0; i < settings.camera_profiles.size(); i++) {
                CameraProfileData cpd = settings.camera_profiles.get(i);
                if(cpd.virtual_input <= 0) {
                    JSONObject obj = channelsByIndex.get(cpd.input);

                    // With no capability description for this input, a default entry is made whose
                    // index is the loop position i and with recording off.
                    if(obj == null) {
                        obj = new JSONObject("{ \"index\" : " + i +
                            ",   \"recording\" : false,  \"recording_audio\" : false }");
                    }

                    // The first stored setting whose index equals position i overrides the entry.
                    // "recording" is read unconditionally, so a stored setting without it throws
                    // and the request ends in the catch-all 500. The other keys are copied only
                    // when present.
                    for(int j = 0; j < videoInputSettings.length(); j++) {
                        JSONObject setting = videoInputSettings.optJSONObject(j);
                        if((setting != null) && setting.optInt("index", -1) == i) {
                            obj.put("recording", setting.getBoolean("recording"));
                            if(setting.has("recording_audio"))
                                obj.put("recording_audio", setting.getBoolean("recording_audio"));
                            if(setting.has("frame_step"))
                                obj.put("frame_step", setting.optInt("frame_step"));
                            if(setting.has("bandwidth"))
                                obj.put("bandwidth", setting.optInt("bandwidth"));
                            if(setting.has("dimensions"))
                                obj.put("dimensions", setting.optInt("dimensions"));
                            if(setting.has("i_frame_interval"))
                                obj.put("i_frame_interval", setting.optInt("i_frame_interval"));

                            break;
                        }
                    }

                    // Inputs are configurable unless the capability description says otherwise.
                    obj.put("configurable", obj.optBoolean("configurable", true));

                    obj.put("visible", cpd.enabled > 0);

                    // The name is built from the camera profile together with the capability
                    // channel at the same position, when there is one.
                    obj.put("name", CameraProfileData.buildInputName(cpd, Optional.ofNullable(capabilitiesChannels.optJSONObject(i))));
                    //with a DVR profile, report the profile's settings and mark only the DVR input as recording
                    if (pvaSetting) {
                        // With a DVR profile, only the input equal to dvr_video_input is reported
                        // as recording, which replaces any stored flag.
                        obj.put("recording", cpd.input == dvrVideoChannel);
                    }
                    // Frame step, bandwidth and dimensions come from the DVR profile rather than
                    // from per-input settings, and bandwidth_saver is reported only if the
                    // capabilities support it (1 maps to true).
                    if (pvaSetting && currentProfile != null) {
                        obj.put("frame_step", currentProfile.frame_step);
                        obj.put("bandwidth", currentProfile.max_bandwidth);
                        obj.put("dimensions", currentProfile.dims);
                        if(recordingSettings.optBoolean("supports_bandwidth_saver", false)) {
                            obj.put("bandwidth_saver", currentProfile.bandwidth_saver == 1);
                        }
                    }

                    inputs.put(obj);
                }
            }
            recordingSettings.put("video_inputs", inputs);

            return Response.ok().entity(recordingSettings).build();
        } catch (Exception e) {
            // Any failure, including missing stored keys, is logged with the encoder name and
            // answered with an empty 500.
            Slf4jLoggerManager.getSystemLogger().warn("Get request for encoder recording resource failed with an exception: " + encoderName, e);
        }
        return Response.serverError().build();
    }

    @PUT
    @Produces({"application/json"})
    @RequiresPermission(value = PermissionType.EDIT_RECORDING_SETTINGS, targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response setEncoderRecordingConfig(@PathParam("encoderName") String encoderName, @Context InternalControlSession session, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings, JSONObject config) {
        try {
            // Collects only the keys present in the request body, so only those are passed to
            // updateConfig.
            EncoderSettings recordingSettings = new EncoderSettings();
            // Null when the capabilities have no recording settings. In that case video_inputs in
            // the body is ignored.
            JSONObject recordingCapabilities = capabilities.getRecordingSettings().orElse(null);

            if (config.has("archiving")) {
                recordingSettings.put("archiving", config.getBoolean("archiving"));
            }
            if (config.has("archive_playback")) {
                recordingSettings.put("archive_playback", config.getBoolean("archive_playback"));
            }

            // Example: limit false with age 30 stores 0, and limit true with age 30 stores 30. A
            // missing age reads as 0 through optInt.
            if (config.has("limit_max_recording_duration")) {
                boolean limitMaxRecordingDuration = config.optBoolean("limit_max_recording_duration");
                int days = config.optInt("max_recording_age");
                recordingSettings.put("max_recording_age", limitMaxRecordingDuration ? days : 0);
            }

            if (config.has("dvr_video_input")) {
                recordingSettings.put("dvr_video_input", config.getInt("dvr_video_input"));
            }
            if (config.has("dvr_audio_input")) {
                recordingSettings.put("dvr_audio_input", config.getInt("dvr_audio_input"));
            }
            // Example: 0 channels sends dvr_encoding_audio false and leaves the channel count
            // unsent, while 2 sends true and 2.
            if (config.has(DVR_AUDIO_CHANNELS)) {
                int audioChannels = config.getInt(DVR_AUDIO_CHANNELS);
                boolean dvrEncodingAudio = (audioChannels > 0);
                recordingSettings.put(DVR_ENCODING_AUDIO, dvrEncodingAudio);
                if(dvrEncodingAudio) {
                    recordingSettings.put(DVR_AUDIO_CHANNELS, audioChannels);
                }
            }

            // Recording-mode keys in the body are ignored unless the encoder supports record
            // modes.
            if(capabilities.supportsRecordModes()) {
                if(config.has("rec_mode")) {
                    int recMode = config.getInt("rec_mode");
                    // The allowed modes are the "value" fields of the capability's supported
                    // recording modes. Anything else is a 400.
                    List<Integer> recModeValues = OrgJSONUtils.maybeToList(obj -> { JSONObject json = obj; return json.getInt("value");}, capabilities.getSupportedRecordingModes());
                    if(!recModeValues.contains(recMode)) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "unknown_rec_mode");
                    }
                    recordingSettings.put("rec_mode", recMode);
                }

                if(config.has("rec_mode_disk_full_alert_threshold")) {
                    int diskFullAlertThreshold = config.getInt("rec_mode_disk_full_alert_threshold");

                    JSONObject thresholdValues = capabilities.getRecModeDiskFullAlertThresholdValues();
                    int min = thresholdValues.getInt("min");
                    int max = thresholdValues.getInt("max");
                    int step = thresholdValues.getInt("step");

                    // The threshold must lie in [min, max] on the step grid from min. Example:
                    // with min 10, max 90 and step 5, 50 passes ((50-10)%5 = 0) but 47 gives 37%5
                    // = 2 and is rejected. A step of 0 makes the modulo throw, which the outer
                    // catch turns into a 500.
                    if(diskFullAlertThreshold < min || diskFullAlertThreshold > max || (diskFullAlertThreshold - min) % step != 0) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_threshold_value");
                    }

                    recordingSettings.put("rec_mode_disk_full_alert_threshold", diskFullAlertThreshold);
                }
            }

            // NAS fields are forwarded as given, without checking supports_nas.
            if (config.has("nas_record_enable")) {
                recordingSettings.put("nas_record_enable", config.getBoolean("nas_record_enable"));
            }
            if (config.has("nas_protocol")) {
                recordingSettings.put("nas_protocol", config.getString("nas_protocol"));
            }
            if (config.has("nas_host")) {
                recordingSettings.put("nas_host", config.getString("nas_host"));
            }
            if (config.has("nas_username")) {
                recordingSettings.put("nas_username", config.getString("nas_username"));
            }
            if (config.has("nas_password")) {
                recordingSettings.put("nas_password", config.getString("nas_password"));
            }
            if (config.has("nas_path")) {
                recordingSettings.put("nas_path", config.getString("nas_path"));
            }

            if (config.has("video_inputs")) {
                JSONArray inputs = config.getJSONArray("video_inputs");
                if(recordingCapabilities != null) {
                    if(recordingCapabilities.optBoolean("use_dvr_profile", false)) {
                        // The first input marked recording becomes dvr_video_input. Its bandwidth,
                        // frame_step and dimensions are required, and a missing one throws into
                        // the catch-all 500.
                        for(int i = 0; i < inputs.length(); i++) {
                            JSONObject input = inputs.getJSONObject(i);
                            if(input.optBoolean("recording", false)) {
                                recordingSettings.put("dvr_video_input", input.getInt("index"));

                                ConnectionProfile dvrProfile = new ConnectionProfile();
                                dvrProfile.name = "DVR";
                                dvrProfile.audio_codec = "Speex";
                                dvrProfile.audio_codec_mode = "1-10";
                                dvrProfile.max_bandwidth = input.getInt("bandwidth");
                                // Minimum and maximum bandwidth are set equal, so the profile has
                                // a fixed rate.
                                dvrProfile.min_bandwidth = dvrProfile.max_bandwidth;
                                dvrProfile.frame_step = input.getInt("frame_step");
                                dvrProfile.bandwidth_saver = input.optBoolean("bandwidth_saver", false) ? 1 : 0;
                                dvrProfile.dims = input.getInt("dimensions");
                                 // The profile is configured before the settings update, and the
                                 // method returns at once, so later inputs are ignored. If no
                                 // input is recording, control falls through to the plain settings
                                 // update below.
                                 m_encoderConfig.configureProfiles(session, encoderName, Collections.singletonList(dvrProfile));
                                 m_encoderConfig.updateConfig(session, encoderName, recordingSettings);
                                return Response.ok().build();
                            }
                        }   
                    }
                    else {
                        //merge the posted inputs into the stored per-input settings
                        JSONArray currentInputs = new JSONArray(settings.getString("dvr_video_input_settings", "[]"));

                        // Non-object entries in the stored array are skipped.
                        Map<Integer, JSONObject> currentInputsByIndex = new HashMap<>();
                        for(int i = 0; i < currentInputs.length(); i++) {
                            JSONObject obj = currentInputs.optJSONObject(i);
                            if(obj != null)
                                currentInputsByIndex.put(obj.getInt("index"), obj);
                        }

                        JSONArray inputsToPost = new JSONArray();
                        for(int i = 0; i < inputs.length(); i++) {
                            JSONObject obj = inputs.getJSONObject(i); 
                            // These keys are stripped so they are not stored among the per-input
                            // settings.
                            obj.remove("i_frame_interval_strings");
                            obj.remove("recording_bandwidths");
                            obj.remove("recording_bandwidths_strings");
                            obj.remove("recording_dimensions");
                            obj.remove("recording_dimensions_strings");
                            obj.remove("recording_frame_steps");
                            obj.remove("recording_frame_steps_strings");
                            obj.remove("visible");

                            // The stored entry for the index is updated key by key, so stored keys
                            // the request omits survive. Example: stored {index:1, recording:true,
                            // bandwidth:500} plus posted {index:1, recording:false} gives
                            // {index:1, recording:false, bandwidth:500}.
                            JSONObject cs = currentInputsByIndex.computeIfAbsent(obj.getInt("index"), JSONObject::new);

                            for(String key : obj.keySet())
                                cs.put(key, obj.get(key));

                            // Only posted indices are written back, so stored inputs absent from
                            // the request drop out of the new array string.
                            inputsToPost.put(cs);
                        }
                        recordingSettings.put("dvr_video_input_settings", inputsToPost.toString());
                    }
                }
            }

            m_encoderConfig.updateConfig(session, encoderName, recordingSettings);
            return Response.ok().build();
        } catch (TVICommandException e) {
            // The command failure's HTTP status and message are passed back to the client.
            Slf4jLoggerManager.getSystemLogger().warn("TVI Exception setting recorder config.", e);
            throw RestErrorException.build(Response.Status.fromStatusCode(e.getResponse().getStatus()), e.getMessage());
        } catch (RestErrorException e) {
            // Rethrown untouched so validation errors keep their 400 status instead of becoming
            // 500.
            throw e;
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Put request for encoder recording resource failed with an exception: " + encoderName, e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }
    }

    /**
     * Sub-resource locator: any other single path segment is resolved by RecordingControlResource.
     */
    @Path("/{action}")
    public Class<RecordingControlResource> encoderSettings() {
        return RecordingControlResource.class;
    }

    /**
     * Returns the newest stored key with the encoder's UUID added. allowSelf is true, so the
     * encoder principal may read its own key without holding GET_ARCHIVE_KEY.
     */
    @Path("/key")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getArchiveKey(@PathParam("encoderName") String encoderName, @Context EncoderSettingsDAO dao) {
        checkPermissions((RBACPrincipal)m_security_context.getUserPrincipal(),
                targetedPrincipals.get(TargetType.ENCODER), true,
                PermissionType.GET_ARCHIVE_KEY);

        try {
            Optional<JSONObject> key = retrieveCurrentArchiveKey(encoderName, dao);
            if(key.isPresent()) {
                JSONObject jo = key.get();
                jo.put("encoder", targetedPrincipals.get(TargetType.ENCODER).getUuid());
                return jo;
            }

        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception while trying to load encoder key.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }

        // Reached when the encoder name is unknown or it has no stored keys.
        throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
    }


    /**
     * Stores a key supplied by the client after validating its format and scheme. Unlike
     * generateKey, the encoder principal gets no self-exemption here.
     */
    @Path("/key")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setArchiveKey(@PathParam("encoderName") String encoderName, JSONObject body, @Context EncoderSettingsDAO dao) {

        checkPermissions((RBACPrincipal)m_security_context.getUserPrincipal(),
                targetedPrincipals.get(TargetType.ENCODER), false,
                PermissionType.SET_ARCHIVE_KEY);

        String key = body.optString("key");
        String scheme = body.optString("scheme");
        if(!validArchiveKey(key, scheme)) {
            throw RestErrorException.build(Response.Status.BAD_GATEWAY, "bad_request");
        }

        try {
            // A new id and timestamp are added, and success returns 201 with the stored entry. The
            // NOT_MODIFIED exception is not one of the caught types, so it propagates unchanged.
            Optional<JSONObject> jk = storeArchiveKey(encoderName, body.getString("key"), body.getString("scheme"),  dao);
            if(jk.isPresent()) {
                return Response.status(Response.Status.CREATED).entity(jk.get()).build();
            }
            else {
                throw RestErrorException.build(Response.Status.NOT_MODIFIED, "store_failed");
            }

        } catch (JSONException | SQLException e) {
            // JSON or database failures are logged, then reported as the 500 below.
            Slf4jLoggerManager.getSystemLogger().warn("Got exception while storing new encoder key.", e);
        }


        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
    }

    /**
     * Looks up one stored key by comparing the path id, in its UUID string form, with each entry's
     * "id".
     */
    @Path("/key/{id}")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getArchiveKeyForId(@PathParam("encoderName") String encoderName, @PathParam("id") String id, @Context EncoderSettingsDAO dao) {

        checkPermissions((RBACPrincipal)m_security_context.getUserPrincipal(),
                targetedPrincipals.get(TargetType.ENCODER), false,
                PermissionType.GET_ARCHIVE_KEY);

        try {
            Optional<JSONObject> key = retrieveArchiveKey(encoderName, UUID.fromString(id), dao);
            if(key.isPresent()) {
                JSONObject jo = key.get();
                jo.put("encoder", targetedPrincipals.get(TargetType.ENCODER).getUuid());
                return jo;
            }

        } catch (JSONException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while retrieving encoder key.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }

        throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
    }



    /**
     * Creates a fresh key on the server for the given scheme. allowSelf is true, so the encoder
     * may generate its own key.
     */
    @Path("/key/generate")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response generateKey(@PathParam("encoderName") String encoderName, JSONObject body, @Context EncoderSettingsDAO dao) {

        checkPermissions((RBACPrincipal)m_security_context.getUserPrincipal(),
                targetedPrincipals.get(TargetType.ENCODER), true,
                PermissionType.SET_ARCHIVE_KEY);

        try {
            // A body without "scheme" makes getString throw JSONException, which ends in the 500
            // below rather than this error.
            if(body == null || !validScheme(body.getString("scheme"))) {
                throw RestErrorException.build(Response.Status.BAD_GATEWAY, "invaild_scheme");
            }

            Optional<JSONObject> jk = storeArchiveKey(encoderName, generateArchiveKey(), body.getString("scheme"), dao);

            if(jk.isPresent()) {
                return Response.status(Response.Status.CREATED).entity(jk.get()).build();
            }
            else {
                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "key_store_failed");
            }

        } catch (JSONException | NoSuchAlgorithmException | SQLException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Got exception generating encoder key.", e);
        }

        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
    }

    @SneakyThrows
    private String generateArchiveKey() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstanceStrong();

        byte[] obfuscationSeed = new byte[64];
        random.nextBytes(obfuscationSeed);

        // A 16-byte random key Base64-encodes to 24 characters. The result is "<encoded
        // key>,<encoded encrypted key>", and since the standard Base64 alphabet has no comma, the
        // split in validArchiveKey finds the boundary.
        byte[] key = new byte[16];
        random.nextBytes(key);

        byte[] encodedKey = Base64.getEncoder().encode(key);

        byte[] obfuscatedKey = PasswordUtils.encryptArchiveKey(key, PasswordUtils.ARCHIVE_OBFUSCATION_KEY, obfuscationSeed);
        byte[] encodedObfuscatedKey = Base64.getEncoder().encode(obfuscatedKey);

        return new String(encodedKey) + "," + new String(encodedObfuscatedKey);
    }

    /**
     * A key is valid when it has a comma, the scheme passes validScheme, both comma-separated
     * parts decode as Base64 and decryptArchiveKey does not throw. Parts after the second comma
     * are ignored. Example: "," splits to an empty array, so indexing throws, is caught, and the
     * key is rejected.
     */
    private boolean validArchiveKey(String key, String scheme) {
        boolean valid = !StringUtils.isEmpty(key) && key.contains(",") && !StringUtils.isEmpty(scheme) && validScheme(scheme);

        if(valid) {
            try {
                String[] keyparts = key.split(",");
                byte[] decodedKey = Base64.getDecoder().decode(keyparts[0]);
                byte[] decodedObfuscatedKey = Base64.getDecoder().decode(keyparts[1]);

                // Don't keep the result here; just make sure it is possible.
                PasswordUtils.decryptArchiveKey(decodedKey, PasswordUtils.ARCHIVE_OBFUSCATION_KEY, decodedObfuscatedKey);
            }
            catch(Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Archive key is not valid: ");
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Only the scheme "v1" is accepted.
     */
    private boolean validScheme(String scheme) {
        return !StringUtils.isEmpty(scheme) && scheme.equals("v1");
    }

    /**
     * Builds the entry as a JSON object with a random UUID id and the current epoch milliseconds
     * as "created", then merges it into the encoder's settings under archive_key. The result is
     * present only when the DAO reports exactly one updated row; an unknown encoder name gives
     * empty.
     */
    private Optional<JSONObject> storeArchiveKey(String encoderName, String key, String scheme, EncoderSettingsDAO dao) throws SQLException {
        JSONObject k = new JSONObject() {{
            put("id", UUID.randomUUID().toString());
            put("key", key);
            put("scheme", scheme);
            put("created", System.currentTimeMillis());
        }};

        int updated = 0;
        Optional<RBACPrincipal> oPrincipal = m_pmp.getPrincipal(encoderName);
        if(oPrincipal.isPresent()) {
            EncoderSettingData data = new EncoderSettingData(oPrincipal.get().getUuid());
            data.addSetting("archive_key", k.toString());
            updated = dao.addSettings(data, SetEncoderSettings.UpdateType.MERGE);
        }

        if(updated == 1) {
            return Optional.of(k);
        }

        return Optional.empty();
    }

    /**
     * Reduces the stored keys to the one with the largest "created". A tie keeps the later
     * element, and a missing field counts as 0. Example: created 100 and 200 yields the 200 entry.
     * An unknown encoder or an empty list gives empty.
     */
    private Optional<JSONObject> retrieveCurrentArchiveKey(String encoderName, EncoderSettingsDAO dao) {

        return retrieveArchiveKeys(encoderName, dao)
                .map(jkl -> jkl.stream().reduce((obj1, obj2) -> {
                    if(obj1.optLong("created") > obj2.optLong("created"))
                        return obj1;
                    else
                        return obj2;
                }))
                .orElse(Optional.empty());
    }

    /**
     * The first stored key whose "id" matches is returned, and empty when none match or the
     * encoder is unknown.
     */
    private Optional<JSONObject> retrieveArchiveKey(String encoderName, UUID id, EncoderSettingsDAO dao) {
        return retrieveArchiveKeys(encoderName, dao)
                .map(jkl -> jkl.stream().filter(k -> k.optString("id").equals(id.toString())).findFirst())
                .orElse(Optional.empty());
    }

    /**
     * Empty when no principal has this name. Otherwise the DAO's key list for the principal's
     * UUID.
     */
    private Optional<List<JSONObject>> retrieveArchiveKeys(String encoderName, EncoderSettingsDAO dao) {
        return m_pmp.getPrincipal(encoderName)
                .map(RBACPrincipal::getUuid)
                .map(dao::getArchiveKeys);
    }


    /**
     * A missing requester or target is always 403. With allowSelf, a requester equal to the target
     * passes without a lookup. Otherwise every listed permission must be held, and a denial is
     * audit-logged with both names, the permission tags and request details before the 403.
     */
    private void checkPermissions(RBACPrincipal requester, RBACPrincipal target, boolean allowSelf, PermissionType... permissions) {
        if(requester == null || target == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        if(allowSelf && requester.equals(target))
            return; // target equals requester and target is allowed to perform action on target 

        boolean hasPermission = m_acp.hasAllPermissions(requester, target, Arrays.asList(permissions));


        if(!hasPermission) {
            // permission denied
            AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(
                    requester.getName(),
                    new String[]{ target.getName() },
                    Stream.of(permissions).map(PermissionType::getTag).toArray(String[]::new),
                    new RestAPIRequestMetaData(Optional.ofNullable(m_request))));
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }
}
