/*
 * Reads and writes the settings of one video input of an encoder as JSON. GET merges the encoder's
 * camera profiles, its capability documents, the settings strings "dvr_video_input_settings" and
 * "audio_assoc", a profile lookup and recording policies into one object for the input in
 * channel_id. PUT changes copies of those same profiles and settings strings and submits them
 * through the command executor. Both methods branch on the recording capability "use_dvr_profile".
 * When it is set, one input records with a shared "DVR" connection profile. When it is not, each
 * input has its own entry in the dvr_video_input_settings array.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.function.FunctionWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
public class EncoderChannelsResource {

    /**
     * Injected by Jersey; PUT uses it to push the DVR connection profile and to commit the updated
     * settings.
     */
    @Context
    private EncoderConfigCommandExecutor m_encoderConfig;

    /**
     * Get the configuration for a particular input of an encoder
     * @param encoderName Encoder name
     * @param channel_id Encoder video input
     * @param capabilities Encoder capabilities
     * @return Response containing the configuration for the given input of the encoder
     * @throws JSONException Exception in case of a json parsing error
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{channel_id}")
    public Response getEncoderChannels(@PathParam("encoderName") String encoderName,
        @PathParam("channel_id") String channel_id, @Context EncoderCapabilities capabilities,
        @Context EncoderSettings settings,
        @Context FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> profileLookup,
        @Context PolicyManager policyManager,
        @Context TargetedPrincipals principals) {

        // Either block may be absent. Without recording capabilities no recording keys are written
        // and supports_recording is false; without audio capabilities available_audio is an empty
        // array.
        Optional<JSONObject> recordingCapabilities = capabilities.getRecordingSettings();
        Optional<JSONObject> audioCapabilities = capabilities.getAudio();

        // parse into json response
        JSONObject mainJson = new JSONObject();
        // Set when any camera profile matches channel_id; if none matches, a 404 is thrown after
        // the loop.
        boolean isValidInput = false;
        // count of how many channels are recording so we can calculate available capacity
        int recordingChannels = 0;
        // Counted over every camera profile, because the increment comes before the channel
        // filter. Four profiles with three enabled give 3, whichever input is requested.
        int enabledChannels = 0;
        // Profiles for other inputs are still visited so the enabled and recording counts cover
        // the whole encoder. Only the matching profile writes per-input keys.
        for(CameraProfileData cameraProfile :  settings.camera_profiles) {
            // count enabled channels
            if(cameraProfile.enabled == 1) {
                enabledChannels++;
            }

            // channel_id is parsed on every pass; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            if(cameraProfile.input != Integer.parseInt(channel_id)) {
                continue;
            }

            isValidInput = true;

            // Store video input settings
            mainJson.put("enabled", cameraProfile.enabled == 1);
            // generate a friendly name, based on the video input model info

            JSONArray videoInputsCapabilities = capabilities.getVideoInputs().orElseGet(JSONArray::new);
            JSONObject videoInputCapabilities = null;
            // Takes the first capability entry whose "index" equals the input. It stays null when
            // none matches, and that null is passed to buildInputName.
            for (Object o : videoInputsCapabilities) {
                JSONObject jsonVideoInputCapabilities = (JSONObject)o;
                if (jsonVideoInputCapabilities.optInt("index", -200) ==
                        cameraProfile.input) {
                    videoInputCapabilities = jsonVideoInputCapabilities;
                    break;
                }
            }

            final String inputName = EncoderVideoInputUtils.buildInputName(cameraProfile, videoInputCapabilities);

            mainJson.put("friendly_name", inputName);

            // False both when no capability entry matched and when the matching entry lacks the
            // flag.
            boolean supportsAudioAssociation = videoInputCapabilities != null &&
                    videoInputCapabilities.optBoolean("supports_audio_association", false);
            mainJson.put("supports_audio_association", supportsAudioAssociation);

            // Encoder channel recording capabilities
            if(recordingCapabilities.isPresent()) {
                JSONObject folder = recordingCapabilities.get();

                // Per-input recording details are reported only when the encoder declares
                // support_video_input_config.
                if(folder.optBoolean("support_video_input_config", false)) {

                    final String audioPatch = "DVR";
                    // The setting is a JSON string; the default "[]" parses to an empty array, so
                    // no per-input recording keys are emitted.
                    final String dvr_video_input_settings = settings.optString("dvr_video_input_settings", "[]");
                    final boolean use_dvr_profile = folder.optBoolean("use_dvr_profile", false);
                    int dvr_video_input = -200;
                    ConnectionProfile dvr_profile = null;
                    // In DVR mode the DVR input number is read and the profile named by audioPatch
                    // is looked up. The lookup takes a set of names and returns a list; its first
                    // element is used, or null if the list is empty.
                    if (use_dvr_profile) {
                        dvr_video_input = settings.getInteger("dvr_video_input");
                        dvr_profile = profileLookup.apply(Collections.singleton(audioPatch)).stream().findFirst().orElse(null);
                    }
                    JSONArray settingsJson = new JSONArray(dvr_video_input_settings);

                    if (!use_dvr_profile) {
                        mainJson.put("can_disable_all_recording", true);
                        // Every item is scanned, not just the one for this input, so
                        // recordingChannels counts all recording inputs for the capacity figure.
                        for(int i = 0; i < settingsJson.length(); i++) {
                            JSONObject item = settingsJson.getJSONObject(i);
                            boolean recording = item.optBoolean("recording", false);

                            // Store the settings related to this video input
                            if (item.optInt("index", -1) == cameraProfile.input) {
                                mainJson.put("recording", recording);

                                // is this input can be configured
                                boolean configurable = folder.optBoolean("configurable", true);
                                mainJson.put("configurable", configurable);
                                if (configurable) {
                                    // check if it supports recording profiles
                                    boolean supports_recording_profiles = false;
                                    JSONArray videoInputs = folder.optJSONArray("video_inputs");
                                    // If several entries share the channel index, the last one
                                    // decides supports_recording_profiles.
                                    if(videoInputs.length() > 0) {
                                        for(int j = 0; j < videoInputs.length(); j++) {
                                            if(Integer.parseInt(channel_id) == videoInputs.optJSONObject(j).optInt("index", -1)) {
                                                supports_recording_profiles = videoInputs.optJSONObject(j).optBoolean("supports_recording_profiles", false);
                                            }
                                        }
                                    }
                                    mainJson.put("supports_recording_profiles", supports_recording_profiles);

                                    // Profile mode reports the selected profile name plus both
                                    // policy levels; otherwise the stored per-input values are
                                    // reported as they are.
                                    if(supports_recording_profiles) {
                                        // store the current profile name
                                        mainJson.put("profile", item.optString("profile", null));
                                        // add information related to the profiles
                                        JSONObject available_profiles = new JSONObject();

                                        // Both high and low effective policies are resolved for
                                        // the targeted encoder and flattened. A storage failure
                                        // ends the request with 500.
                                        try {
                                            // Store the high recording profile
                                            final JSONObject highProfile = policyManager
                                                .getEffectivePolicy(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_HIGH,
                                                    principals.get(TargetedPrincipals.TargetType.ENCODER))
                                                .flattened();
                                            available_profiles
                                                .put(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_HIGH.toString(),
                                                    highProfile);

                                            // Store the low recording profile
                                            final JSONObject lowProfile = policyManager
                                                .getEffectivePolicy(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_LOW,
                                                    principals.get(TargetedPrincipals.TargetType.ENCODER))
                                                .flattened();
                                            available_profiles
                                                .put(PolicyType.ENCODER_RECORDING_PROFILE_POLICY_LOW.toString(),
                                                    lowProfile);
                                        } catch (PolicyManagerStorageException e) {
                                            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, e);
                                        }

                                        // add the profiles to the response
                                        mainJson.put("available_profiles", available_profiles);
                                    } else {
                                        // store current values
                                        if(item.has("recording_audio")) {
                                            mainJson.put("recording_audio", item.optBoolean("recording_audio"));
                                        }

                                        if (item.has("frame_step")) {
                                            mainJson.put("frame_step", item.optInt("frame_step"));
                                        }

                                        if (item.has("bandwidth")) {
                                            mainJson.put("bandwidth", item.optInt("bandwidth"));
                                        }

                                        if (item.has("dimensions")) {
                                            mainJson.put("dimensions", item.optInt("dimensions"));
                                        }

                                        if (item.has("i_frame_interval")) {
                                            mainJson.put("i_frame_interval", item.optInt("i_frame_interval"));
                                        }
                                    }
                                }
                            }

                            // keep a running count of how many channels are recording
                            if (recording) {
                                recordingChannels++;
                            }
                        }
                    } else {
                        // check if current input is the dvr video input
                        if (cameraProfile.input == dvr_video_input) {
                            mainJson.put("recording", true);
                        } else {
                            mainJson.put("recording", false);
                        }
                        // Without a "DVR" profile no values can be shown, so the input is reported
                        // as not configurable.
                        if (dvr_profile != null) {
                            mainJson.put("frame_step", dvr_profile.getFrameStep());
                            mainJson.put("bandwidth", dvr_profile.getMaxBandwidth());
                            mainJson.put("dimensions", dvr_profile.getDims());
                            if (folder.optBoolean("supports_bandwidth_saver", false)) {
                                mainJson.put("bandwidth_saver", dvr_profile.getBandwidthSaver());
                            }
                            mainJson.put("configurable", true);
                        } else {
                            mainJson.put("configurable", false);
                        }
                        mainJson.put("can_disable_all_recording", false);
                        // DVR mode always counts one recording channel. With
                        // maximum_concurrent_video_channels of 4 this gives 3 available.
                        recordingChannels = 1;
                    }
                }
            }

            if(audioCapabilities.isPresent()) {
                JSONObject audioFolder = audioCapabilities.get();
                boolean supportsAssociation = audioFolder.optBoolean("supports_association", false);
                // The association list is stored as a JSON string under "audio_assoc". Entries
                // whose video_input matches this input supply the audio input and channels.
                if (supportsAssociation) {
                    final String audio_assoc = settings.getString("audio_assoc");
                    JSONArray audioAssoc = new JSONArray(audio_assoc);
                    // Check if this video input have association
                    for (int i = 0; i < audioAssoc.length(); i++) {
                        JSONObject assoc = audioAssoc.getJSONObject(i);
                        if (assoc.optInt("video_input", -1) == cameraProfile.input) {
                            if (assoc.has("audio_input")) {
                                mainJson.put("audio_input", assoc.getInt("audio_input"));
                            }
                            if (assoc.has("audio_channels")) {
                                // audio_channels is copied as whatever JSON value is stored, not
                                // converted.
                                mainJson.put("audio_channels", assoc.get("audio_channels"));
                            }
                        }
                    }
                }

                JSONArray availableAudio = new JSONArray();

                JSONArray audioInputs = audioFolder.optJSONArray("audio_inputs");
                if (audioInputs != null) {

                    // Lists every audio input from the capabilities, whichever input is requested.
                    // A missing name falls back to a one-based label, so id 0 becomes "Audio Input
                    // 1".
                    for(int i = 0; i < audioInputs.length(); i++) {
                        JSONObject input = new JSONObject();
                        JSONObject audioInputCapabilities = audioInputs.getJSONObject(i);

                        int id = audioInputCapabilities.getInt("id");
                        input.put("audio_input_id", id);
                        input.put("friendly_name", audioInputCapabilities.optString("name", "Audio Input " + (id+1)));

                        // generate channels
                        int channelCount = audioInputCapabilities.getInt("audio_channels");
                        JSONArray channels = new JSONArray();
                        // Channel indices run from 0 to count minus 1; an audio_channels value of
                        // 2 gives [0,1].
                        for(int j = 0; j < channelCount; j++) {
                            channels.put(j);
                        }
                        input.put("channels", channels);
                        // Marks the input the encoder currently has selected under the
                        // "audio_input" setting.
                        input.put("enabled", settings.getInteger("audio_input") == id);

                        availableAudio.put(input);
                    }
                }
                mainJson.put("available_audio", availableAudio);
            } else {
                mainJson.put("available_audio", new JSONArray());
            }

            final String actualSrcType = cameraProfile.getSrcType();
            mainJson.put("src_type", actualSrcType);

            // pass through source resolution
            if (cameraProfile.src_res != null) {
                mainJson.put("src_res", cameraProfile.src_res);
            }
        }

        // check if video input exists
        if(!isValidInput) {
            throw RestErrorException.build(Response.Status.NOT_FOUND, "video_input_does_not_exist");
        }

        // Store capabilities details related to recording capacity
        if(recordingCapabilities.isPresent() && recordingCapabilities.get().optBoolean("support_video_input_config", false)) {
            JSONObject folder = recordingCapabilities.get();
            // The raw recording capability object is returned only outside recording-profile mode.
            if(!folder.optBoolean("supports_recording_profiles", false)) {
                mainJson.put("capabilities", folder);
            }
            // calculate available recording channel count based on how many inputs are recording
            int capacity = folder.getInt("maximum_concurrent_video_channels");

            mainJson.put("recording_channel_capacity", capacity);
            // Can go negative, for example capacity 4 with 5 recording inputs gives -1. The value
            // is logged as a warning but still returned.
            int availableRecordingChannelCount = capacity - recordingChannels;
            if (availableRecordingChannelCount < 0) {
                Slf4jLoggerManager.getSystemLogger().warn("Got negative available_recording_channel_count: {} - {} = {}",
                                                          capacity, recordingChannels, availableRecordingChannelCount);
            }
            mainJson.put("available_recording_channel_count", availableRecordingChannelCount);
            mainJson.put("supports_recording", true);
        } else {
            mainJson.put("supports_recording", false);
        }
        mainJson.put("enabled_channels", enabledChannels);
        mainJson.put("supports_disable_all_channels", capabilities.supportsDisableAllInputs());

        return Response.ok(mainJson).build();
    }

    /**
     * Set the configuration for a particular input of an encoder.
     *
     * @param encoderName Encoder name
     * @param channel_id  Encoder video input
     * @return Accepted response once the updated settings have been submitted
     * @throws JSONException Exception in case of a json parsing error
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{channel_id}")
    @RequiresPermission(value = PermissionType.EDIT_RECORDING_SETTINGS,
            targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response setEncoderChannels(@PathParam("encoderName") String encoderName,
        @PathParam("channel_id") String channel_id, @Context EncoderCapabilities capabilities,
        @Context EncoderSettings settings, @Context InternalControlSession internalSession, JSONObject request) {

        // create encoder settings object
        EncoderSettings updatedSettings = new EncoderSettings();
        // Changes go into a fresh EncoderSettings holding copied camera profiles plus only the
        // keys put below. Current values are still read from the original settings.
        updatedSettings.copyCameraProfiles(settings.camera_profiles);

        // Encoder input settings capabilities
        Optional<JSONObject> recordingCapabilities = capabilities.getRecordingSettings();

        // Iterate over the camera connection profiles
        for(CameraProfileData cameraProfile : updatedSettings.camera_profiles) {
            // find the right video input
            if(cameraProfile.input != Integer.parseInt(channel_id)) {
                continue;
            }

            // Update the input enable status
            if(request.has("enabled")) {
                // An "ipcamera" source cannot be disabled and is rejected with 400
                // "validation_failed" and the reason "cannot_disable_ip_camera"; enabling is
                // always allowed.
                int enabled = 1;
                if(!request.getBoolean("enabled")) {
                    if (cameraProfile.getSrcType().equals("ipcamera")) {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "validation_failed", Collections.singleton("cannot_disable_ip_camera"));
                    }
                    enabled = 0;
                }

                // reset PTZ settings when the enable status of the video input changes
                if (enabled != cameraProfile.enabled)
                {
                    cameraProfile.ptz_enabled = 0;
                    cameraProfile.custom_ptz_settings = "[]";
                    cameraProfile.type = null;
                    cameraProfile.serial_port = null;
                }
                cameraProfile.enabled = enabled;

            }

            if(recordingCapabilities.isPresent()) {
                JSONObject folder = recordingCapabilities.get();
                // The "configurable" capability, defaulting to true, gates every recording and
                // audio change below.
                final boolean allowAudio = folder.optBoolean("configurable", true);
                final boolean use_dvr_profile = folder.optBoolean("use_dvr_profile", false);
                int dvr_video_input = -200;
                if (use_dvr_profile) {
                    dvr_video_input = settings.getInteger("dvr_video_input");
                }
                final boolean supports_recording_profiles = folder.optBoolean("supports_recording_profiles", false);
                final String oldDvrSettings = settings.optString("dvr_video_input_settings", "[]");
                // Parsed from the original settings; changes go into this array and are then
                // written back as a whole.
                JSONArray jsonDvrSettings = new JSONArray(oldDvrSettings);

                if(allowAudio) {
                    if (use_dvr_profile) {
                        // Setting recording true makes this input the DVR input and rebuilds the
                        // "DVR" profile from the request. Minimum bandwidth is set equal to
                        // maximum, and missing numeric fields default to -200.
                        if (request.optBoolean("recording", false)) {
                            updatedSettings.put("dvr_video_input", Integer.parseInt(channel_id));
                            ConnectionProfile dvrProfile = new ConnectionProfile();
                            dvrProfile.name = "DVR";
                            dvrProfile.audio_codec = "Speex";
                            dvrProfile.audio_codec_mode = "1-10";
                            dvrProfile.max_bandwidth = request.optInt("bandwidth", -200);
                            dvrProfile.min_bandwidth = dvrProfile.max_bandwidth;
                            dvrProfile.frame_step = request.optInt("frame_step", -200);
                            dvrProfile.bandwidth_saver = request.optBoolean("bandwidth_saver", false) ? 1 : 0;
                            dvrProfile.dims = request.optInt("dimensions", -200);
                            try {
                                m_encoderConfig.configureProfiles(internalSession, encoderName,
                                        Collections.singletonList(dvrProfile));
                            } catch (Exception ex) {
                                // the failure is only reported, the settings update still goes ahead
                                ex.printStackTrace();
                            }
                        } else if (request.has("recording") && dvr_video_input == cameraProfile.input) {
                            updatedSettings.put("dvr_video_input", -200);
                        }
                    } else {
                        // Edits the entry for this input in place; entries for other inputs are
                        // kept unchanged.
                        for(int i = 0; i < jsonDvrSettings.length(); i++) {
                            JSONObject jsonItem = jsonDvrSettings.getJSONObject(i);

                            // Update the settings related to this video input
                            if(jsonItem.optInt("index", -1) == cameraProfile.input) {
                                if(request.has("recording")) {
                                    // Values are copied from the request as given, without type or
                                    // range checks.
                                    jsonItem.put("recording", request.get("recording"));
                                }

                                // Update the recording profile properties
                                if(supports_recording_profiles) {
                                    // profile
                                    if(request.has("profile")) {
                                        jsonItem.put("profile", request.get("profile"));
                                    }
                                }
                                // Update the recording video input properties
                                else {
                                    // recording audio
                                    if(request.has("recording_audio")) {
                                        jsonItem.put("recording_audio", request.get("recording_audio"));
                                    }

                                    // frame_step
                                    if(request.has("frame_step")) {
                                        jsonItem.put("frame_step", request.get("frame_step"));
                                    }

                                    // bandwidth
                                    if(request.has("bandwidth")) {
                                        jsonItem.put("bandwidth", request.get("bandwidth"));
                                    }

                                    // dimensions
                                    if(request.has("dimensions")) {
                                        jsonItem.put("dimensions", request.get("dimensions"));
                                    }

                                    // i_frame_interval
                                    if(request.has("i_frame_interval")) {
                                        jsonItem.put("i_frame_interval", request.get("i_frame_interval"));
                                    }
                                }
                            }
                        }

                        // add the updated dvr video input settings
                        updatedSettings.put("dvr_video_input_settings", jsonDvrSettings.toString());
                    }

                    Optional<JSONObject> audioCapabilities = capabilities.getAudio();
                    boolean supportsAssociation;
                    // The flag is assigned inside the condition and read only when audio
                    // capabilities are present.
                    if(audioCapabilities.isPresent() &&
                            (supportsAssociation = audioCapabilities.get().optBoolean("supports_association", false))) {

                        // get current audio assoc
                        final String audio_assoc = settings.getString("audio_assoc");
                        JSONArray audioAssoc = new JSONArray(audio_assoc);

                        for(int i = 0; i < audioAssoc.length(); i++) {
                            JSONObject assoc = audioAssoc.getJSONObject(i);
                            if(assoc.optInt("video_input", -1) == cameraProfile.input) {
                                // Works as a replace: a request without audio_input or
                                // audio_channels removes that field from the association.
                                if(request.has("audio_input")) {
                                    assoc.put("audio_input", request.getInt("audio_input"));
                                } else {
                                    assoc.remove("audio_input");
                                }
                                if(request.has("audio_channels")) {
                                    assoc.put("audio_channels", request.get("audio_channels"));
                                } else {
                                    assoc.remove("audio_channels");
                                }
                            }
                        }

                        // Only associations whose video_input matches this input were changed; the
                        // rest of the list is written back unchanged.
                        updatedSettings.put("audio_assoc", audioAssoc.toString());
                    }
                }

            }
        }

        // Commit the changes to the encoder to reflect new settings
        m_encoderConfig.updateConfig(internalSession, encoderName, updatedSettings);
        return Response.accepted().build();
    }
}
