/*
 * Works out which permission types a Configure command needs before it may change an encoder's
 * settings. build walks each setting name in the command's encoder settings. A switch maps exact
 * names to permissions, and then regex rules catch alarm-trigger and power names. After that, each
 * camera profile is checked for fields not left at the -200 "not set" marker. Two settings,
 * bandwidth_config and stream_config, carry JSON text that the helper methods parse with the
 * shared mapper, adding permissions by which fields are present. A JSON read failure ends the
 * whole build with PermissionBuilderException, and null encoder settings give an empty set.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.model.BandwidthConfig;
import com.fennoza.protocol.webservices.rest.model.stream.StreamConfig;
import com.fennoza.protocol.xml.commands.Configure;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurePermBuilder implements PermissionBuilder<Configure> {

    /**
     * One mapper serves every parse in every call; Jackson's ObjectMapper may be shared across
     * threads once configured, and this one is never reconfigured.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public Set<Permission.PermissionType> build(Configure cmd) throws PermissionBuilderException {
        // A set, so repeats collapse: nas_host and nas_path together still yield
        // EDIT_RECORDING_SETTINGS once.
        Set<Permission.PermissionType> result = new HashSet<>();

        EncoderSettings es = cmd.getEncoderSettings();

        // With no encoder settings the command asks for no permission from this builder and the
        // empty set is returned.
        if (es != null) {
            for (String setting : es.getSettings()) {
                // String switch compares with equals, so names are case-sensitive ("deepsleep" is
                // not "DeepSleep") and must be non-null, since a null name throws
                // NullPointerException; names with no case add nothing here.
                switch (setting) {
                    case "ptz_tours":
                        result.add(Permission.PermissionType.USE_PTZ);
                        break;
                    case "DeepSleep":
                    case "resume_sleep_time":
                        result.add(Permission.PermissionType.EDIT_ENCODER_SLEEP_STATE);
                        break;
                    case "lwdl_switch":
                        result.add(Permission.PermissionType.ENABLE_LOCAL_WIFI_AP);
                        break;
                    case "lwdl_mode":
                    case "lwdl_network_ip":
                    case "lwdl_ssid":
                    case "lwdl_timeout":
                    case "lwdl_wpa_psk":
                    case "lwdl_web_pass":
                        result.add(Permission.PermissionType.EDIT_LOCAL_WIFI_SETTINGS);
                        break;
                    case "archiving":
                        result.add(Permission.PermissionType.START_STOP_ARCHIVING);
                        break;
                    case "max_recording_age":
                    case "dvr_video_input":
                    case "dvr_audio_input":
                    case "dvr_encoding_audio":
                    case "dvr_audio_channels":
                    case "nas_record_enable":
                    case "nas_protocol":
                    case "nas_host":
                    case "nas_username":
                    case "nas_password":
                    case "nas_path":
                    case "archive_type":
                    case "archive_serial_port":
                    case "archive_baud_rate":
                    case "archive_ip_addr":
                    case "archive_username":
                    case "archive_password":
                    case "sync_archive_clock":
                    case "use_archive_ip":
                    case "archive_alarms":
                    case "video_switcher_type":
                    case "dvr_video_input_settings":
                    case "archive_playback":
                        result.add(Permission.PermissionType.EDIT_RECORDING_SETTINGS);
                        break;
                    case "available_profiles":
                        result.add(Permission.PermissionType.EDIT_CONNECTION_PROFILES);
                        break;
                    case "video_input":
                        result.add(Permission.PermissionType.SWITCH_VIDEO_INPUT);
                        break;
                    case "ippt_bandwidth_percent":
                    case "ippt_config":
                        result.add(Permission.PermissionType.EDIT_SECURE_CONNECT);
                        break;
                    case "encoding_audio":
                    case "audio_only":
                    case "audio_left_vol":
                    case "audio_right_vol":
                    case "audio_left_mic_lev":
                    case "audio_right_mic_lev":
                    case "audio_power":
                    case "audio_input":
                    case "audio_channels":
                        result.add(Permission.PermissionType.MODIFY_AUDIO_PARAMETERS);
                        break;
                    case "enable_gps":
                    case "gps_serial_port":
                    case "gps_baud_rate":
                    case "enable_static_location":
                    case "static_lat":
                    case "static_lon":
                        result.add(Permission.PermissionType.MODIFY_LOCATION);
                        break;
                    case "aoi_enable":
                    case "aoi_params":
                    case "aoi_region":
                    case "aoi_config":
                    case "aoi_use_face_detection":
                        result.add(Permission.PermissionType.EDIT_AOI_SETTINGS);
                        break;
                    case "relay_switch":
                        result.add(Permission.PermissionType.TOGGLE_RELAY);
                        break;
                    case "serialalarm_device_type":
                    case "serialalarm_baud_rate":
                    case "use_serialalarm_device":
                    case "serialalarm_enhanced_sleep_enable":
                    case "serialalarm_enhanced_sleep_trigger_mask":
                    case "serialalarm_serial_port":
                        result.add(Permission.PermissionType.EDIT_ALARM_SETTINGS);
                        break;
                    case "bandwidth_config":
                        // The helper re-reads the bandwidth_config value from the settings itself;
                        // the loop variable only says that the key is present.
                        result.addAll(checkBandwidthConfigPermissions(es));
                        break;
                    case "stream_config":
                        result.addAll(checkStreamConfigPermissions(es));
                        break;
                }

                // These checks run for every name, including ones the switch already handled, so
                // one name can add several permissions; matches needs the whole name to fit. For
                // example "alarm_trigger" and "alarm12_trigger" both match, since \d* allows zero
                // digits, and "trigger_x" matches too.
                if (setting.matches("alarm\\d*_trigger") ||
                        setting.matches("trigger_.*")) {
                    result.add(Permission.PermissionType.EDIT_ALARM_SETTINGS);
                }
                // "audio_power" reaches here after the switch, so it adds both
                // MODIFY_AUDIO_PARAMETERS and EDIT_POWER_SETTINGS.
                if (setting.matches(".*_power")) {
                    result.add(Permission.PermissionType.EDIT_POWER_SETTINGS);
                }
            }

            // Camera profiles are checked apart from the setting names, so they add permissions
            // even when no listed setting does.
            if (es.camera_profiles != null) {
                for (CameraProfileData cpd : es.camera_profiles) {
                    // -200 marks a field that was not set
                    if (cpd.hue != -200 ||
                            cpd.brightness != -200 ||
                            cpd.contrast != -200) {
                        result.add(Permission.PermissionType.MODIFY_COLOUR_CONTROLS);
                    }

                    // serial_port and type are objects, so they count as set when non-null rather
                    // than when they differ from -200.
                    if (cpd.ptz_enabled != -200 ||
                            cpd.serial_port != null ||
                            cpd.address != -200 ||
                            cpd.type != null ||
                            cpd.baud_rate != -200) {
                        result.add(Permission.PermissionType.EDIT_PTZ_SETTINGS);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Parses bandwidth_config as a map from profile name to BandwidthConfig; a missing value
     * defaults to "{}", an empty map, which adds nothing. Either bandwidth bound adds
     * MODIFY_STREAMING_BANDWIDTH and a channel cap adds EDIT_CHANNEL_CAPACITY. Jackson parse
     * errors are IOExceptions, so bad JSON becomes PermissionBuilderException.
     */
    private Collection<Permission.PermissionType> checkBandwidthConfigPermissions(EncoderSettings es) throws PermissionBuilderException {
        Collection<Permission.PermissionType> required = new HashSet<>();
        try {
            Map<String, BandwidthConfig> bandwidthConfigs =
                    mapper.readValue(es.getString("bandwidth_config", "{}"), new TypeReference<Map<String, BandwidthConfig>>() {});
            bandwidthConfigs.forEach((profile, bandwidthConfig) -> {
                if (bandwidthConfig.getMaxBw() != null || bandwidthConfig.getMinBw() != null) {
                    required.add(Permission.PermissionType.MODIFY_STREAMING_BANDWIDTH);
                }
                if (bandwidthConfig.getChannelCap() != null) {
                    required.add(Permission.PermissionType.EDIT_CHANNEL_CAPACITY);
                }
            });

            return required;
        } catch (IOException e) {
            throw new PermissionBuilderException(e);
        }
    }

    /**
     * Parses stream_config as a JSON array of StreamConfig; a missing value defaults to "[]",
     * which adds nothing. Any of the nine video or audio fields, the audio ones included, adds
     * MODIFY_VIDEO_PARAMETERS, not the audio permission. An element with only the bandwidth share
     * set adds only MODIFY_STREAMING_BANDWIDTH.
     */
    private Collection<Permission.PermissionType> checkStreamConfigPermissions(EncoderSettings es) throws PermissionBuilderException {
        Collection<Permission.PermissionType> required = new HashSet<>();
        try {
            List<StreamConfig> streamConfigs = mapper.readValue(es.getString("stream_config", "[]"),
                    new TypeReference<List<StreamConfig>>() {});
            streamConfigs.forEach((streamConfig) -> {
                if (streamConfig.getProfile() != null || streamConfig.getTargetHeight() != null || streamConfig.getTargetStep() != null ||
                        streamConfig.getCodecMode() != null || streamConfig.getBwSaver() != null || streamConfig.getAudioCodec() != null ||
                        streamConfig.getAudioCodecQuality() != null || streamConfig.getAudioEnabled() != null || streamConfig.getAudioChannels() != null) {
                    required.add(Permission.PermissionType.MODIFY_VIDEO_PARAMETERS);
                }
                if (streamConfig.getBwShare() != null) {
                    required.add(Permission.PermissionType.MODIFY_STREAMING_BANDWIDTH);
                }
            });
            return required;
        } catch (IOException e){
            throw new PermissionBuilderException(e);
        }
    }
}
