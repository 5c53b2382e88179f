/*
 * Reads and writes an encoder's video stream settings for the REST layer, choosing between two
 * storage models by whether the encoder's capabilities support stream configs. Encoders that
 * support them keep a JSON list of stream configs in the encoder settings, which get parses and
 * update serialises back in a retried write. For other encoders, get folds the connection profiles
 * into one synthetic stream config, and update writes that single config back by overwriting
 * fields on a copy of each profile. Profile dims are matched against the capabilities' supported
 * dimensions after those are filtered by the licence's maximum height. The injected fields supply
 * permission checks, the config writer and the control session.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.webservices.rest.model.stream.StreamConfig;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.commands.CommandExecutor;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.model.stream.StreamConfigs;
import com.fennoza.server.webservices.rest.model.stream.VideoStreamCapabilities;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.EncoderStreamsVideoSettingsService;
import com.fennoza.utils.function.FunctionWithException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.collections.BeanMap;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.digitalbarriers.utils.rest.RestErrorException.build;
import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;
import static java.lang.Math.abs;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

public class EncoderStreamsVideoSettingsServiceImpl implements EncoderStreamsVideoSettingsService {
    @Context protected AccessControlProvider acp;
    @Context protected EncoderConfigCommandExecutor encoderConfig;
    @Context protected ControlLookup controlLookup;
    @Context protected InternalControlSession internalControlSession;
    @Context protected SecurityContext securityContext;

    /**
     * Table indexed by old-style preset dims values: a dims value below its length (17) is
     * replaced by its entry before the low 16 bits are tested, and a value at or above 17 is used
     * as it is.
     */
    private static final int[] DIMS_LOOKUP = {6291520, 8388704, 10485888, 12583072, 14680224, 16777408, 16777440,
            20971744, 23068960, 33554720, 46137632, 33555008, 46137920, 67109440, 83886784, 104858496, 125830176};

    /**
     * On stream-config encoders the stored JSON must be present, or a 404 "not_supported" is
     * thrown; other encoders get a one-element list built from their legacy profiles. The
     * capabilities are attached in both cases.
     */
    @Override
    public StreamConfigs get(EncoderCapabilities caps, TargetedPrincipals targetedPrincipals, EncoderSettings encoderSettings,
                             FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> profileLookup, LicenceManager licenceManager) {
        try {
            StreamConfigs streamConfigs = new StreamConfigs();
            if (caps.supportsStreamConfig()) {

                if (encoderSettings.has("legacy_codec_mode")) {
                    streamConfigs.setLegacyCodecMode(encoderSettings.getBoolean("legacy_codec_mode"));
                }

                String streamConfig = encoderSettings.get("stream_config");

                if (streamConfig == null) {
                    throw build(NOT_FOUND, "not_supported");
                }

                // Jackson with the org.json module parses the stored string into StreamConfig
                // objects; a parse failure is an IOException, which the catch below turns into a
                // 500.
                streamConfigs.setStreamConfig(new ObjectMapper().registerModule(new JsonOrgModule())
                        .readValue(streamConfig, new TypeReference<List<StreamConfig>>() { }));

                streamConfigs.setReserveIdleStreamBandwidth(
                        encoderSettings.getBoolean("reserve_idle_stream_bandwidth"));

            } else {
                // Build a single stream config from the legacy connection profiles.

                StreamConfig streamConfig = getStreamConfigFromLegacyConfig(caps, targetedPrincipals, profileLookup, encoderSettings, licenceManager);
                List<StreamConfig> streamConfigList = new ArrayList<>();
                streamConfigList.add(streamConfig);
                streamConfigs.setStreamConfig(streamConfigList);

                // fixed_fps and interlaced_video are filled in only on the legacy path.
                streamConfigs.setFixedFps(encoderSettings.getBoolean("fixed_fps"));
                streamConfigs.setInterlacedVideo(encoderSettings.getBoolean("interlaced_video"));
            }

            streamConfigs.setCapabilities(caps.getVideoStreamCaps());
            return streamConfigs;
        } catch (IOException e) {
            throw build(INTERNAL_SERVER_ERROR, "exception_thrown", e);
        }
    }

    /**
     * Folds all available profiles into one config: the highest matched dims, the smallest frame
     * step, bandwidth saver only if no profile turns it off, and audio if any profile enables it.
     * Codec, mode and channels come from the last profile in list order that sets them. For
     * example, steps 4 and 2 give step 2, and bandwidth_saver values 1 and 0 give false.
     */
    private StreamConfig getStreamConfigFromLegacyConfig(EncoderCapabilities caps, TargetedPrincipals targetedPrincipals,
                                                         FunctionWithException<Set<String>, List<ConnectionProfile>,
                                                                 WebApplicationException> profileLookup,
                                                         EncoderSettings encoderSettings, LicenceManager licenceManager) {
        StreamConfig ret = new StreamConfig();
        JSONObject dimsObject = caps.getSupportedDimensions().orElseThrow(() -> build(NOT_FOUND, "missing_capabilities"));

        // -200 marks an unset height or channel count, the same marker the profile check below
        // uses; with no profiles, height stays -200 and step stays Integer.MAX_VALUE.
        int max_dims = -200;
        int step = Integer.MAX_VALUE;
        boolean bandwidth_saver = true;
        boolean use_audio = false;
        int audio_channels = -200;
        String audio_codec = "Speex";
        String audio_mode = "0-3";
        // Reads "height_only_dimesions" first and falls back to "height_only_dimensions", with
        // org.json defaulting to false when neither key is present.
        boolean height_only = dimsObject.optBoolean("height_only_dimesions",dimsObject.optBoolean("height_only_dimensions"));
        JSONArray dims = dimsObject.getJSONArray("streaming_dimensions");
        JSONArray dims_str = dimsObject.getJSONArray("streaming_dimensions_strings");

        List<Integer> supportedDimensions = new ArrayList<>(dims.length());
        List<String> supportedDimensionsStr = new ArrayList<>(dims_str.length());

        boolean audio_channels_in_profile = caps.audioChannelsInConnectionProfile();
        // The licence is looked up by the encoder principal's name, and its max height limits
        // which dimensions count as supported.
        Licence license = licenceManager.getAssignmentByName(targetedPrincipals.get(TargetType.ENCODER).getName());
        filterDims(license, dims, supportedDimensions, dims_str, supportedDimensionsStr );

        // Comma-separated profile names; an absent setting defaults to an empty string.
        HashSet<String> avaliableProfiles = new HashSet<>(Arrays.asList(
                encoderSettings.getString("available_profiles", "").split(",")));

        if (avaliableProfiles.size() == 0) {
            throw build(NOT_FOUND, "no_profiles_in_use");
        }

        List<ConnectionProfile> profiles = profileLookup.apply(avaliableProfiles);

        for (ConnectionProfile profile : profiles) {
            // Each profile's dims is mapped onto the supported list before the maximum is taken,
            // so the result is a supported value or the fallback whenever that list is new style.
            int target = getLengthFromDims(profile.dims, supportedDimensions, height_only);

            if (target > max_dims) {
                max_dims = target;
            }
            if (profile.frame_step < step) {
                step = profile.frame_step;
            }
            if (profile.bandwidth_saver == 0) {
                bandwidth_saver = false;
            }
            if (profile.use_audio == 1) {
                use_audio = true;
            }

            // When channels live in profiles, a profile value of -200 does not overwrite the
            // running value.
            if (audio_channels_in_profile && profile.audio_channels != -200) {
                audio_channels = profile.audio_channels;
            }

            if (profile.audio_codec != null) {
                audio_codec = profile.audio_codec;
            }

            if (profile.audio_codec_mode != null) {
                audio_mode = profile.audio_codec_mode;
            }

        }

        // Otherwise channels come from the encoder settings, where -200 means unset and becomes 2.
        if (!audio_channels_in_profile) {
            audio_channels = encoderSettings.getInteger("audio_channels");
            if (audio_channels == -200) {
                audio_channels = 2;
            }
        }

        ret.setTargetHeight(max_dims);
        ret.setTargetStep(step);
        ret.setBwSaver(bandwidth_saver);
        // Audio is reported on only when the global encoding_audio setting and at least one
        // profile both enable it.
        ret.setAudioEnabled(encoderSettings.getBoolean("encoding_audio") && use_audio);
        ret.setAudioCodec(audio_codec);
        ret.setAudioCodecQuality(audio_mode);
        ret.setAudioChannels(audio_channels);

        // The single synthetic stream is index 0 and takes the full bandwidth share.
        ret.setIndex(0);
        ret.setBwShare(100);

        return ret;
    }

    /**
     * Stream-config encoders get the permission split described below and one settings write;
     * other encoders need the video permission and get both a settings update and a profile
     * rewrite.
     */
    @Override
    public void update(EncoderCapabilities caps, TargetedPrincipals targetedPrincipals, EncoderSettings encoderSettings,
                       FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> profileLookup,
                       StreamConfigs streamConfigs, LicenceManager licenceManager) {
        if (caps.supportsStreamConfig()) {
            // Null fields mean "leave unchanged". A request that sets bw_share or
            // reserve_idle_stream_bandwidth needs the bandwidth permission, and any other non-null
            // field, legacy_codec_mode or an empty stream list needs the video permission. A
            // request with both needs both.
            if ((containsBwShare(streamConfigs.getStreamConfig())
                    || streamConfigs.getReserveIdleStreamBandwidth() != null)
                    && !checkPermission(PermissionType.MODIFY_STREAMING_BANDWIDTH, targetedPrincipals.get(TargetType.ENCODER))) {
                throw build(FORBIDDEN, PermissionType.MODIFY_STREAMING_BANDWIDTH + " required if setting bw_share.");
            }

            if ((streamConfigs.getStreamConfig().isEmpty()
                    || containsOtherThanBwShare(streamConfigs.getStreamConfig())
                    || streamConfigs.getLegacyCodecMode() != null)
                    && !checkPermission(PermissionType.MODIFY_VIDEO_PARAMETERS, targetedPrincipals.get(TargetType.ENCODER))) {
                throw build(FORBIDDEN, PermissionType.MODIFY_VIDEO_PARAMETERS + " required.");
            }

            // The write is passed a retry count of 3 through CommandExecutor.withRetries.
            updateStreamConfigs(streamConfigs, targetedPrincipals.get(TargetType.ENCODER).getName(), internalControlSession);
        } else {
            if (!checkPermission(PermissionType.MODIFY_VIDEO_PARAMETERS, targetedPrincipals.get(TargetType.ENCODER))) {
                throw build(FORBIDDEN, PermissionType.MODIFY_VIDEO_PARAMETERS + " required.");
            }

            VideoStreamCapabilities videoStreamCaps = caps.getVideoStreamCaps();

            // Only the first stream config is used; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            StreamConfig streamConfig = streamConfigs.getStreamConfig().get(0);
            Integer targetHeight = streamConfig.getTargetHeight();
            Integer targetStep = streamConfig.getTargetStep();
            Boolean bwSaver = streamConfig.getBwSaver();
            Boolean audioEnabled = streamConfig.getAudioEnabled();
            // The cast expects the codec quality to be a String; a null value leaves codec, mode
            // and channels unchanged on every profile.
            String audioMode = (String) streamConfig.getAudioCodecQuality();

            boolean audio_channels_in_profile = caps.audioChannelsInConnectionProfile();

            HashSet<String> avaliableProfiles = new HashSet<>(Arrays.asList(
                    encoderSettings.getString("available_profiles", "").split(",")));

            List<ConnectionProfile> profiles = new ArrayList<>();

            for (ConnectionProfile origProfile : profileLookup.apply(avaliableProfiles)) {
                // Null request fields keep each profile's own value; for example, targetHeight 480
                // with a null targetStep sets dims to 480 on every profile and keeps each one's
                // frame_step.
                ConnectionProfile toStore = origProfile.clone();
                if (targetHeight != null) {
                    toStore.dims = targetHeight;
                }

                if (targetStep != null) {
                    toStore.frame_step = targetStep;
                }

                if (bwSaver != null) {
                    toStore.bandwidth_saver = bwSaver ? 1 : 0;
                }

                if (audioEnabled != null) {
                    toStore.use_audio = audioEnabled ? 1 : 0;
                }

                if (audioMode != null) {
                    toStore.audio_codec = streamConfig.getAudioCodec();
                    toStore.audio_codec_mode = audioMode;

                    if (audio_channels_in_profile) {
                        toStore.audio_channels = streamConfig.getAudioChannels();
                    }
                }

                profiles.add(toStore);
            }

            EncoderSettings settingsToUpdate = new EncoderSettings();
            // encoding_audio is written even when the request leaves audioEnabled null.
            settingsToUpdate.put("encoding_audio", streamConfig.getAudioEnabled());

            if (!audio_channels_in_profile) {
                // Only exactly 2 is stored as 2; null or any other count, such as 6, is stored as
                // 1.
                settingsToUpdate.put("audio_channels",
                        streamConfig.getAudioChannels() != null && streamConfig.getAudioChannels() == 2 ? 2 : 1);
            }

            // fixed_fps and interlaced_video are sent only when the capabilities allow them to be
            // edited.
            if (videoStreamCaps.isSupportsFixedFps()) {
                settingsToUpdate.put("fixed_fps", streamConfigs.getFixedFps());
            }
            if (videoStreamCaps.isInterlacedVideoEditable()) {
                settingsToUpdate.put("interlaced_video", streamConfigs.getInterlacedVideo());
            }

            String encoderName = targetedPrincipals.get(TargetType.ENCODER).getName();

            // Settings are written before the profiles, both through the same control session.
            encoderConfig.updateConfig(internalControlSession, encoderName, settingsToUpdate);
            encoderConfig.configureProfiles(internalControlSession, encoderName, profiles);
        }
    }

    /**
     * Serialises the stream list back to JSON and sends it with the two other stream-level
     * settings in one update; a null list is stored as null. If serialisation fails, nothing is
     * sent and only a warning is logged.
     */
    private void updateStreamConfigs(StreamConfigs streamConfigs, String encoderName, InternalControlSession session) {
        EncoderSettings encoderSettings = new EncoderSettings();
        try {

            String _streams = streamConfigs.getStreamConfig() == null ? null : new ObjectMapper().writeValueAsString(streamConfigs.getStreamConfig());
            encoderSettings.put("stream_config", _streams);
            encoderSettings.put("reserve_idle_stream_bandwidth",
                    streamConfigs.getReserveIdleStreamBandwidth());
            encoderSettings.put("legacy_codec_mode", streamConfigs.getLegacyCodecMode());
            CommandExecutor.withRetries(() -> encoderConfig.updateConfig(session, encoderName, encoderSettings), 3);

        } catch (JsonProcessingException e) {
            getSystemLogger().warn("Failed to update the encoder with streams list changes", e);
        }
    }

    /**
     * Returns true at the first stream with a bwShare set; an empty list gives false.
     */
    private boolean containsBwShare(List<StreamConfig> streamConfig) {
        for (StreamConfig config : streamConfig) {
            if (config.getBwShare() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks each StreamConfig's readable bean properties by reflection, skipping class and
     * bwShare, and returns true at the first other non-null value. A getter that throws is logged
     * and counted as unset.
     */
    private boolean containsOtherThanBwShare(List<StreamConfig> streamConfig) {
        for (StreamConfig config : streamConfig) {
            BeanMap beanMap = new BeanMap(config);
            for (Object keyObject : beanMap.keySet()) {
                String key = keyObject.toString();
                if ("class".equals(key) || "bwShare".equals(key)) {
                    continue;
                }

                Method m = beanMap.getReadMethod(key);
                try {
                    if (m.invoke(config) != null) {
                        return true;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    getSystemLogger().warn("Failed to invoke " + m.getName(), e);
                }

            }
        }

        return false;
    }

    /**
     * Casts the caller from the JAX-RS security context to RBACPrincipal and checks the permission
     * set the access control provider returns for that caller on the target resource.
     */
    private boolean checkPermission(PermissionType permissionType, RBACPrincipal resource) {
        RBACPrincipal callerPrincipal = (RBACPrincipal) this.securityContext.getUserPrincipal();
        Set<PermissionType> permissionTypes = acp.getPermissions(callerPrincipal, resource);
        return permissionTypes.contains(permissionType);
    }

    /**
     * Keeps the dims whose low 16 bits, after the preset lookup, are at most the licence's max
     * height. The kept list holds the raw value rather than the looked-up one, paired with the
     * string at the same index, so dims_str must be at least as long as dims.
     */
    private void filterDims(Licence license, JSONArray dims, List<Integer> supportedDimensions, JSONArray dims_str, List<String> supportedDimensionsStr) {
        int max_height = license.getMaxHeight();
        for (int i = 0; i < dims.length(); i++) {
            int dim = dims.getInt(i);

            if (dim < DIMS_LOOKUP.length) {
                dim = DIMS_LOOKUP[dim];
            }

            if ((dim & 0xFFFF) <= max_height) {
                supportedDimensions.add(dims.getInt(i));
                supportedDimensionsStr.add(dims_str.getString(i));
            }
        }
    }

    private int getLengthFromDims(int dim, List<Integer> supportedDimensions, boolean height_only){
        // Maps a profile's dims value onto one of the supported dimensions, falling back to the closest width at the same height.
        int best = -1;

        // Negative values are rejected as a 400 before any lookup.
        if (dim < 0) {
            throw new BadRequestException("Invalid dims value.");
        }

        // Old-style supported lists return the profile value unchanged; speaksNewStyle needs a
        // non-empty list.
        if (!speaksNewStyle(supportedDimensions)) {
            return dim;
        }

        if (supportedDimensions != null) {
            for (int supported_dim : supportedDimensions) {
                // A preset index accepts only an exact match with its table entry or, when
                // height_only is set, any supported value with the same low 16 bits; the first
                // such match in list order is returned.
                if (dim < DIMS_LOOKUP.length) {
                    if (supported_dim == DIMS_LOOKUP[dim]
                            || (height_only && (supported_dim & 0xFFFF) == (DIMS_LOOKUP[dim] & 0xFFFF))) {
                        return supported_dim;
                    }
                } else {
                    if (supported_dim == dim) {
                        return dim;
                    }
                    // Among values with the same low 16 bits, the one whose high bits are nearest
                    // wins; for example, high parts 3 and 8 against 5 give distances 2 and 3, so
                    // the 3 candidate is kept. On a tie the earlier candidate is kept.
                    if ((supported_dim & 0xFFFF) == (dim & 0xFFFF)) {
                        if (best == -1 || (abs((supported_dim >> 16) - (dim >> 16)) < abs((best >> 16) - (dim >> 16)))) {
                            best = supported_dim;
                        }
                    }
                }
            }
            if (best != -1) {
                return best;
            }
        }

        // When nothing matches, the result falls back to the first DIMS_LOOKUP entry.
        return 6291520;
    }

    /*
        The supported dimensions are assumed to be sorted, so only the first (smallest) entry is checked.
        If it is larger than DIMS_LOOKUP.length, the encoder speaks the newer style of dimensions
        rather than preset lookup indices.
    */
    private boolean speaksNewStyle(List<Integer> supported_dims) {
        // With 17 table entries, a first entry of exactly 17 still counts as old style.
        if (supported_dims.get(0) > DIMS_LOOKUP.length) {
            return true;
        }
        return false;
    }
}
