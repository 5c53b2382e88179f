/*
 * Wraps one capability JSON text and answers typed questions about it: boolean flags, counts,
 * optional arrays and objects, and a few derived values such as a maximum height or a
 * VideoStreamCapabilities bundle. The text is the only JSON state, and getters parse it again on
 * each call through json() (org.json) or jsonTree() (Jackson), so nothing is cached. A missing key
 * falls back to a default, mostly false, 0 or an empty Optional, though several flags default to
 * true and some counts to fixed numbers. Malformed text makes json() and jsonTree() throw
 * IllegalArgumentException; only the two list-converting methods, which parse on their own, catch
 * every exception. Model and product name are separate fields that the JSON does not fill.
 */
package com.fennoza.server.encoders;

import com.fennoza.server.cams.data.AlarmAction;
import com.fennoza.server.cams.data.SerialAlarm;
import com.fennoza.server.licensing.LicenceExtension;
import com.fennoza.server.webservices.rest.model.stream.AudioQuality;
import com.fennoza.server.webservices.rest.model.stream.LegacyAudioQualityList;
import com.fennoza.server.webservices.rest.model.stream.VideoStreamCapabilities;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for capabilities that are of the same concept but handled differently based on
 * different types of encoders. Looking at the JSON should help tell whether a capability is
 * always on a different group (think "audio") or whether the different values were meant to mean
 * the same thing ("ptz tours").
 */
public class EncoderCapabilities {
    /**
     * The default max number of alarm rules when the encoder does not report one.
     */
    public static final int MAX_ENCODER_RULES = 32;
    /**
     * Capability key that indicates whether connection history info is supported
     */
    public static final String CONNECTION_HISTORY = "connection_history";
    /**
     * Model and product name come only through the package-private setters below, never from the
     * JSON, so they stay null until code in this package sets them; toString and isIPSeries read
     * them.
     */
    private String model;
    private String productName;
    /**
     * The raw text, never changed after construction; each JSON-backed getter parses it afresh, so
     * results depend on this string alone.
     */
    private final String json_str;

    public EncoderCapabilities(String json_str) {
        this.json_str = json_str;
    }

    public String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    public String getProductName() {
        return productName;
    }
    
    /**
     * Reads product_name from the JSON, unlike getProductName, which returns the setter-assigned
     * field; an absent key gives an empty Optional because of the null default.
     */
    public Optional<String> getFriendlyProductName() {
        return Optional.ofNullable(json().optString("product_name", null));
    }

    void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Builds a new JSONObject on every call, so changes made to a returned object are lost on the
     * next call. Malformed text turns the checked JSONException into an unchecked
     * IllegalArgumentException, which escapes the getters built on this method.
     */
    public JSONObject json() {
        try {
            return new JSONObject(json_str);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Jackson counterpart of json() for callers that want JsonNode results; it also parses anew
     * each time and wraps a parse IOException in IllegalArgumentException.
     */
    public JsonNode jsonTree() {
        try {
            return new ObjectMapper().readTree(json_str);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get the array of available audio inputs for the encoder.
     * @return The available audio input array, if populated.
     */
    public Optional<JSONArray> getAudioInputs() {
        // Empty when there is no audio object, or when its audio_inputs entry is missing or not an
        // array; in that case the inner map yields null, and the outer ofNullable turns it into
        // empty.
        return Optional.ofNullable(getAudio()
                .map(audio -> audio.optJSONArray("audio_inputs"))
                .orElse(null));
    }

    public boolean getAudioSettings() {
        // A missing audio object is replaced by an empty one so the default false applies without
        // a null check; the audio flags below use the same pattern.
        return getAudio().orElseGet(JSONObject::new).optBoolean("editable_settings", false);
    }

    public boolean getSinglePTZConfiguration() {
        return json().optBoolean("single_ptz_configuration", false);
    }

    public boolean isAllowedSharedPTZConfiguration() {
        // Defaults to true, so an encoder that omits this key is treated as allowing a shared
        // configuration.
        return json().optBoolean("allow_shared_ptz_configuration", true);
    }

    public boolean getAudioOnly() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("audio_only", false);
    }

    public boolean getAudioSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("supported", false);
    }

    public boolean volumeSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("volume_supported", false);
    }

    public Optional<JSONObject> getSupportedAudioCodecs() {
        return Optional.ofNullable(
                getAudio().orElseGet(JSONObject::new).optJSONObject("supported_audio_codecs")
        );
    }

    public boolean getAudioSettingsSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("editable_settings", false);
    }

    public boolean getAudioMicStereoSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("audio_mic_stereo_supported", false);
    }

    public boolean getAudioMiclevelsSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("mic_supported", false);
    }

    public int getAudioMaxGainMiclevelsSupported() {
        // Gives 0 when the key is absent, including when there is no audio object at all.
        return getAudio().orElseGet(JSONObject::new).optInt("mic_supported_max_gain", 0);
    }

    public boolean getStereoSupported() {
        return getAudio().orElseGet(JSONObject::new).optBoolean("stereo_supported", false);
    }

    public boolean getBalanceSupported() {
        // Unlike most audio flags, balance defaults to true when the key or the whole audio object
        // is missing.
        return getAudio().orElseGet(JSONObject::new).optBoolean("balance_supported", true);
    }

    public boolean hasAudioCapture() {
        // Uses map and orElse instead of an empty-object fallback, with the same result: no audio
        // object means false.
        return getAudio().map(audio -> audio.optBoolean("has_audio_capture", false)).orElse(false);
    }

    public boolean getPTZ() {
        return json().optBoolean("ptz", false);
    }

    public boolean getNAS() {
        return json().optBoolean("nas", false);
    }

    public boolean getLimitMaxRecordingDuration() {
        return json().optBoolean("limit_max_recording_duration", false);
    }
    
    public boolean getIntegratedArchive() {
        return json().optBoolean("integrated_archive", false);
    }

    public Optional<JSONArray> getPowerSettings() {
        // Also the array that getRelaySettings scans for the relay entry.
        return Optional.ofNullable(json().optJSONArray("power_settings"));
    }

    public Optional<JSONArray> getEnvironmentalAlarms() {
        return Optional.ofNullable(json().optJSONArray("environmental_alarms"));
    }

    public boolean supportsAdjustingLowVoltageAlarm() {
        // Defaults to true, so the low-voltage alarm counts as adjustable unless the key is
        // present and false.
        return json().optBoolean("supports_adjusting_low_voltage_alarm", true);
    }

    public Optional<JSONArray> getTermination() {
        return Optional.ofNullable(json().optJSONArray("termination"));
    }

    public boolean getSupportsEncoderStoredPTZPresets() {
        return json().optBoolean("ptz_encoder_stored_presets", false);
    }
    
    public Optional<JSONArray> getAnalyticsAlarms() {
        return Optional.ofNullable(json().optJSONArray("analytics_alarms"));
    }
    
    public boolean supportsIPCameraAlarms() {
        return json().optBoolean("support_ip_camera_events", false);
    }

    public Optional<JSONObject> getStorageSettings() {
        return Optional.ofNullable(json().optJSONObject("storage_settings"));
    }

    public Optional<JSONArray> getSerialAlarms() {
        return Optional.ofNullable(json().optJSONArray("serial_alarms"));
    }
    
    /**
     * Get a list of serial alarms
     */
    public List<SerialAlarm> getSerialAlarmsPojo() {
        // Parses with its own mapper instead of jsonTree, so a parse failure is caught here as
        // well. Any exception, from parsing or from mapping entries onto SerialAlarm, is logged
        // and becomes an empty list, so an empty result does not by itself show that the key was
        // absent.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.convertValue(mapper.readTree(json_str).path("serial_alarms"), new TypeReference<List<SerialAlarm>>() {});
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to parse serial alarms", ex);

            return Collections.emptyList();
        }
    }

    public boolean isPrimaryConnectionsOnly() {
        return json().optBoolean("primary_connections_only", false);
    }

    public Optional<JSONArray> getConnectionProfiles() {
        return Optional.ofNullable(json().optJSONArray("connection_profiles"));
    }

    public Optional<JSONObject> getRelaySettings() {
        // Walks power_settings in order and returns the first object entry whose id is exactly
        // relay_switch. Non-object entries and entries without an id are skipped; a missing array
        // or no match gives empty.
        return getPowerSettings().flatMap(powerSettings -> {
            for (int i = 0; i < powerSettings.length(); i++) {
                final JSONObject setting = powerSettings.optJSONObject(i);

                if (setting != null && setting.optString("id", "").equals("relay_switch")) {
                    return Optional.of(setting);
                }
            }

            return Optional.empty();
        });
    }

    public Optional<JSONArray> getTriggerAlarms() {
        return Optional.ofNullable(json().optJSONArray("trigger_alarms"));
    }

    public boolean supportsTampers() {
        // The one-argument optBoolean defaults to false, so only an explicit true enables tampers.
        return json().optBoolean("tampers");
    }

    public Optional<JSONArray> getSupportedArchives() {
        return Optional.ofNullable(json().optJSONArray("supported_archives"));
    }

    public Optional<JSONArray> getVideoInputs() {
        return Optional.ofNullable(json().optJSONArray("video_inputs"));
    }

    public boolean supportsDisableAllInputs() {
        return json().optBoolean("supports_all_video_disabled", false);
    }

    public Optional<JSONObject> getSupportedDimensions() {
        return Optional.ofNullable(json().optJSONObject("supported_dimensions"));
    }

    public Optional<Integer> getMaxSupportedHeight() {
        try {
            // Takes the last entry of streaming_dimensions_strings, removes every p, splits on x
            // and parses the final piece as the height. For "1280x720" this gives 720; for "720p"
            // the split yields just "720", also 720. An empty array makes optString(-1, null)
            // return null, which gives empty.
            return getSupportedDimensions()
                    .flatMap(json -> Optional.ofNullable(json.optJSONArray("streaming_dimensions_strings")))
                    .flatMap(array -> Optional.ofNullable(array.optString(array.length() - 1, null)))
                    .map(dimension -> dimension.replace("p", ""))
                    .map(dimension -> dimension.split("x"))
                    .map(dimensions -> dimensions[dimensions.length - 1])
                    .map(Integer::parseInt);
        } catch (NumberFormatException ex) {
            // A final piece that is not an integer becomes an empty Optional here instead of an
            // exception reaching the caller.
            return Optional.empty();
        }
    }

    public Optional<JSONArray> getSupportedPTZProtocols() {
        return Optional.ofNullable(json().optJSONArray("supported_ptz_protocols"));
    }

    public Optional<JSONArray> getAvailablePorts() {
        return Optional.ofNullable(json().optJSONArray("available_ports"));
    }

    public Optional<JSONObject> getLocationSettings() {
        return Optional.ofNullable(json().optJSONObject("location"));
    }
    
    public Optional<JSONObject> getRecordingSettings() {
        return Optional.ofNullable(json().optJSONObject("recording"));
    }

    /**
     * @return The current list of alarm actions and their configurations
     */
    public Optional<JsonNode> getEncoderAlarmActions() {
        JsonNode capabilities = jsonTree();
        
        // JsonNode.get returns null for a missing field, which becomes an empty Optional; unlike
        // the Pojo variant below, a parse failure is not caught here.
        return Optional.ofNullable(capabilities.get("alarm_actions"));
    }
    
    /**
     * Get a list of alarm actions
     */
    public List<AlarmAction> getEncoderAlarmActionsPojo() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Same catch-all as getSerialAlarmsPojo: parsing or mapping errors go to the system
            // logger and produce an empty list.
            return mapper.convertValue(mapper.readTree(json_str).path("alarm_actions"), new TypeReference<List<AlarmAction>>() {});
        } catch (Exception ex) {
            Slf4jLoggerManager.getSystemLogger().error("Failed to parse alarm actions", ex);

            return Collections.emptyList();
        }
    }

    public int getMaxAlarmRules() {
        // Falls back to MAX_ENCODER_RULES, 32, when the key is missing or cannot be read as a
        // number.
        return json().optInt("max_alarm_rules", MAX_ENCODER_RULES);
    }

    public Optional<Integer> getMaxVideoChannels() {
        // Checks presence first so a missing key gives empty instead of 0; a present value that is
        // not numeric still becomes 0 through optInt's own default.
        if (json().has("max_video_channels")) {
            return Optional.of(json().optInt("max_video_channels"));
        }

        return Optional.empty();
    }

    public int getMaxEventActions() {
        // Falls back to 25 event actions when the key is absent.
        return json().optInt("max_event_actions", 25);
    }

    public boolean getSupportsScheduleEvents() {
        return json().optBoolean("support_schedule_events");
    }

    public boolean getSupportsPanicEvents() {
        return json().optBoolean("support_panic_events");
    }

    public boolean getAreaOfInterest() {
        return json().optBoolean("area_of_interest", false);
    }

    public boolean getSerialPassThruHasSendMany() {
        // True only when serial_pass_thru is an object and its send_many_available flag is true; a
        // missing object or a missing flag gives false.
        JSONObject serialObj = json().optJSONObject("serial_pass_thru");
        if (serialObj != null
            && serialObj.optBoolean("send_many_available")) {
            return true;
        }
        return false;
    }

    public boolean getSerialPassThruSupported() {
        // Support is decided by presence alone: any serial_pass_thru object counts, even an empty
        // one, while a value that is not an object does not.
        JSONObject serialObj = json().optJSONObject("serial_pass_thru");
        if (serialObj != null) {
            return true;
        }
        return false;
    }

    public Optional<JSONObject> getLocalWifi() {
        return Optional.ofNullable(json().optJSONObject("local_wifi"));
    }

    public Optional<JSONArray> getAvailableConfigurations() {
        return Optional.ofNullable(json().optJSONArray("available_configurations"));
    }

    public Optional<JSONArray> getCodecTuning() {
        return Optional.ofNullable(json().optJSONArray("codec_tuning"));
    }

    public Optional<JSONArray> getSupportedExternalArchives() {
        return Optional.ofNullable(json().optJSONArray("external_archives"));
    }

    public boolean getLocalReview() {
        return json().optBoolean("local_review", false);
    }

    /**
     * Get the local review interfaces supported by the encoder.
     */
    public Optional<JSONArray> getLocalReviewInterfaces() {
        return Optional.ofNullable(json().optJSONArray("local_review_interfaces"));
    }

    public Optional<JSONArray> getLocalReviewInterfacesStrings() {
        return Optional.ofNullable(json().optJSONArray("local_review_interfaces_strings"));
    }

    public boolean getSupportsSecureConnect() {
        // False when available_configurations is absent; otherwise the test for secure_connect in
        // that array is left to OrgJSONUtils.contains.
        Optional<JSONArray> availableConfigurations = getAvailableConfigurations();
        if (availableConfigurations.isPresent()) {
            return OrgJSONUtils.contains(availableConfigurations.get(), "secure_connect");
        }

        return false;
    }

    public boolean getSupportsFixedFps() {
        return json().optBoolean("supports_fixed_fps");
    }

    public boolean getInterlacedVideoEditable() {
        return json().optBoolean("interlaced_video_editable");
    }

    /**
     * @return the deep sleep capability flag
     */
    public boolean getDeepSleep() {
        return json().optBoolean("deep_sleep");
    }
     
    /**
     * @return the deep sleep resume capability flag
     */
    public boolean getDeepSleepResume() {
        return json().optBoolean("deep_sleep_resume");
    }

    @Override
    public String toString() {
        // Shows only the setter-assigned product name and model, not the JSON contents.
        return "EncoderCapabilities2{" +
                "productName='" + productName + '\'' +
                ", model='" + model + '\'' +
                '}';
    }

    public boolean isRebootCapable() {
        try {
            // getJSONObject and getBoolean throw JSONException when reboot or the flag is missing
            // or has the wrong type, and that becomes false. Malformed text still escapes as
            // IllegalArgumentException from json(), which this catch does not cover.
            return json().getJSONObject("reboot").getBoolean("encoder_reboot_capable");
        } catch (JSONException e) {
            // Probably not reboot capable or old encoder
            return false;
        }
    }

    public String getEncoderRebootTypeArg() {
        try {
            // Returns null, not an empty Optional, when reboot or this string is missing, so
            // callers must check for null; the DVR variant below behaves the same way.
            return json().getJSONObject("reboot").getString("reboot_encoder_type_arg");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDVRRebootTypeArg() {
        try {
            return json().getJSONObject("reboot").getString("reboot_dvr_type_arg");
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * Get whether the encoder uses reboot events or not.
     *
     */
    public boolean usesRebootEvent() {
        try {
            // Same pattern as isRebootCapable: a missing or mistyped reboot object or flag yields
            // false.
            return json().getJSONObject("reboot").getBoolean("uses_reboot_event");
        } catch (JSONException e) {
            return false;
        }
    }
    
    public Optional<JSONArray> getAvailableAutoswitchModes() {
        return Optional.ofNullable(json().optJSONArray("available_autoswitch_modes"));
    }
    
    public Optional<JSONArray> getAvailableAutoswitchModesCdma() {
        return Optional.ofNullable(json().optJSONArray("available_autoswitch_modes_cdma"));
    }

    /**
     * Get which version of the JSON comms settings to use
     */
    public int getCommsSettingVersion() {
        // Version 1 is assumed when the key is missing.
        return json().optInt("comms_settings_version", 1);
    }
    
    public boolean getFullRes() {
        return json().optBoolean("full_resolution", false);
    }

    public boolean getSwitchVideoInput() {
        return json().optBoolean("switch_video_input", false);
    }

    public boolean getVirtualPTZ() {
        return json().optBoolean("vptz", false);
    }

    public boolean getPictureControls() {
        return json().optBoolean("picture_controls", false);
    }

    public boolean getLocalWifiSupported() {
        // Needs both a local_wifi object and a true supported flag inside it; getLocalWifi only
        // tells whether the object exists.
        JSONObject localWifi = json().optJSONObject("local_wifi");

        if (localWifi != null) {
            return localWifi.optBoolean("supported", false);
        }

        return false;
    }

    /**
     * Does encoder's comms/camera_connections comms JSON support connection history info?
     * @return True if encoder supports connection history.
     */
    
    public boolean getConnectionHistorySupported() {
        return json().optBoolean(CONNECTION_HISTORY);
    }

    public boolean getPTZTours() {
        return json().optBoolean("ptz_tours", false);
    }

    public boolean getGPS() {
        // Both this and getStaticLocation read the location object and give false when it is
        // missing or is not an object.
        JSONObject locationSettings = json().optJSONObject("location");

        if (locationSettings != null) {
            return locationSettings.optBoolean("encoder_supports_gps", false);
        }

        return false;
    }

    public boolean getStaticLocation() {
        JSONObject locationSettings = json().optJSONObject("location");

        if (locationSettings != null) {
            return locationSettings.optBoolean("encoder_supports_static_location", false);
        }

        return false;
    }

    public boolean getRelay() {
        // True exactly when getRelaySettings finds a relay_switch entry in power_settings; no
        // separate relay key is read.
        return getRelaySettings().isPresent();
    }

    public boolean getGOPDownload() {
        return json().optBoolean("gop_download", false);
    }

    /**
     * Get the set of extensions supported by the encoder. Keys that match no known extension are
     * skipped.
     * 
     * @return The set of {@link LicenceExtension} extensions supported by the encoder.
     */
    public Set<LicenceExtension> getSupportedExtensions() {
        // Each entry is read as a string and looked up with LicenceExtension.findByKey. Unmatched
        // keys yield null and are dropped, and repeated keys collapse in the set. An absent array
        // returns the immutable Collections.emptySet; otherwise a new mutable HashSet is returned.
        final JSONArray supportedExtensions = json().optJSONArray("supported_extensions");

        if (supportedExtensions == null) {
            return Collections.emptySet();
        }

        final Set<LicenceExtension> extensions = new HashSet<>();
        for (int i = 0; i < supportedExtensions.length(); i++) {
            final LicenceExtension extension = LicenceExtension
                .findByKey(supportedExtensions.optString(i));

            if (extension != null) {
                extensions.add(extension);
            }
        }

        return extensions;
    }

    public Optional<JSONObject> getAudio() {
        // Shared by the audio getters and getVideoStreamCaps; a missing audio key, or a value that
        // is not an object, gives empty.
        return Optional.ofNullable(json().optJSONObject("audio"));
    }
    
    public boolean getSupportsSafeZone2D() {
        final JSONArray analytics = json().optJSONArray("edge_analytics");
        
        // The null check sits in the loop condition, so a missing edge_analytics array skips the
        // loop and returns false; the match against safezone_2d is exact and case-sensitive.
        for (int i = 0; analytics != null && i < analytics.length(); i++) {
            final String analytic = analytics.optString(i, null);
            
            if (analytic != null && analytic.equals("safezone_2d")) {
                return true;
            }
        }
        
        return false;
    }

    public boolean getCanDisableInputs() {
        // Defaults to true, as does supportsFirmwareUpgrade below: these features count as present
        // unless the key is explicitly false.
        return json().optBoolean("can_disable_inputs", true);
    }

    public boolean getSupportsPanicEnd() {
        return json().optBoolean("supports_panic_end", false);
    }

    public boolean supportsFirmwareUpgrade() {
        return json().optBoolean("supports_firmware_upgrade", true);
    }

    public boolean hideInternalMACAddress() {
        return json().optBoolean("hide_internal_mac_address", false);
    }
    
    public boolean supportsMinimumActivationTime() {
        return json().optBoolean("supports_minimum_activation_time", false);
    }

    public boolean getSupportModemJsonBlob() {
        return json().optBoolean("support_modem_json_blob", false);
    }

    public boolean getSupportRDCSheppey() {
        return json().optBoolean("supports_rdc_sheppey", false);
    }

    public boolean supportsRecordModes() {
        return getRecording().optBoolean("supports_record_modes", false);
    }

    private JSONObject getRecording() {
        // Substitutes an empty object for a missing recording entry, so the three recording
        // helpers return their defaults (false, an empty array, an empty object) and never null.
        return Optional.ofNullable(json().optJSONObject("recording")).orElse(new JSONObject());
    }

    public JSONArray getSupportedRecordingModes() {
        return Optional.ofNullable(getRecording().optJSONArray("rec_mode_values")).orElse(new JSONArray());
    }

    public JSONObject getRecModeDiskFullAlertThresholdValues() {
        return Optional.ofNullable(getRecording().optJSONObject("rec_mode_disk_full_alert_threshold_values")).orElse(new JSONObject());
    }

    /**
     * @return Get whether the encoder is FIPS capable.
     */
    public boolean isFipsCapable() {
        return json().optBoolean("fips_capable", false);
    }

    /**
     * @return Get the minimum server version an encoder requires to have the correct features.
     * This is an optional field so the empty case should be handled accordingly.
     */
    public Optional<String> getMinimumServerVersion() {
        // The null default turns an absent key into an empty Optional, which callers must handle
        // when no minimum is declared.
        return Optional.ofNullable(json().optString("minimum_server_version", null));
    }

    /**
     * @return Whether or not the encoder supports only providing EEDs of all 0's.
     */
    public boolean isEedZeroable() {
        return json().optBoolean("eed_zeroable", false);
    }
    
    public boolean supportsArchiveBookmarks() {
        return json().optBoolean("supports_archive_bookmarks", false);
    }

    /**
     * Should the user be allowed to change the audio channels on a connection profile as it's being
     * connected.
     */
    public boolean audioChannelsInConnectionProfile() {
        return json().optBoolean("audio_channels_in_connection_profile", false);
    }
    
     /**
     * Get the specific serial version this encoder supports if any. 
     *
     */
    public int getSerialVersion() {
        return json().optInt("serial_version", 1);
    }
    
    /**
     * Null safe mapper for nested fields
     */
    public <T, R> Optional<R> getMapped(Supplier<Optional<T>> field, Function<T, Optional<R>> constructorRef) {
        // Applies a function that itself returns an Optional to the supplier's value and flattens
        // the nested result, the same as flatMap. An empty supplier result gives empty. A null
        // returned by the function also gives empty, because map wraps it as empty and orElse then
        // returns Optional.empty().
        return field.get().map(constructorRef).orElse(Optional.empty());
    }
    
     public boolean getSupportsCustomPTZ() {
        return json().optBoolean("custom_ptz", false);
     }

     /**
     * Whether the product name marks this as an IP series product
     */
    public boolean isIPSeries() {
        // Uses the setter-assigned productName, not the JSON, so it returns false until
        // setProductName has been called. The lowercased name matches when it contains ip anywhere
        // or ends with hdq800.
        if (productName != null) {
            final String searchName = productName.toLowerCase();
            return searchName.contains("ip") || searchName.endsWith("hdq800");
        }
        return false;
    }

    public Optional<JSONArray> getPowerUnits() {
        return Optional.ofNullable(json().optJSONArray("power_units"));
    }

    /**
     * @return The maximum number of video streams that can be streamed concurrently between all sources
     */
    public int getNumberAllowedStreams() {
        // Reads max_tvi_streams and allows one stream when the key is absent.
        return json().optInt("max_tvi_streams", 1);
    }

    /**
     * Get whether the encoder supports modifying the encoder streams
     */
    public boolean getEditableStreams() {
        return json().optBoolean("editable_streams", false);
    }

    /**
     * Get the area of interest version supported by the encoder
     */
    public int getAoiVersion() {
        return json().optInt("area_of_interest_version", 1);
    }

    /**
     * @return The bandwidth settings for the encoder
     */
    public JSONObject getBandwidthSettings() {
        // Returns a fresh empty object instead of null when bandwidth_settings is missing or is
        // not an object, so callers can read from it without a null check.
        final JSONObject bandwidthSettings = json().optJSONObject("bandwidth_settings");

        if (bandwidthSettings != null) {
            return bandwidthSettings;
        }

        return new JSONObject();
    }

    /**
     * @return Does the encoder support stream config updates
     */
    public boolean supportsStreamConfig() {
        return json().optBoolean("supports_stream_config", false);
    }

    /**
     * @return Does the encoder support bandwidth config updates
     */
    public boolean supportsBandwidthConfig() {
        return json().optBoolean("supports_bandwidth_config", false);
    }

    /**
     * Get the stream configuration
     */
    public VideoStreamCapabilities getVideoStreamCaps() {
        final VideoStreamCapabilities capabilities = new VideoStreamCapabilities();
        // Parses once and passes this object to the private overloads below; getSupportsFixedFps,
        // getInterlacedVideoEditable, getAudio and getCodecTuning still parse the text again on
        // their own.
        final JSONObject json = json();

        capabilities.setSupportsLegacyCodecMode(getSupportsLegacyCodecMode(json));
        capabilities.setLegacyCodecModeValue(getLegacyCodecModeValue(json));
        // streaming_profiles and supported_dimensions pass through as raw org.json values, and
        // each is null when missing or of another type.
        capabilities.setStreamingProfiles(json.optJSONArray("streaming_profiles"));
        capabilities.setSupportedDimensions(json.optJSONObject("supported_dimensions"));
        capabilities.setSupportsFixedFps(getSupportsFixedFps());
        capabilities.setInterlacedVideoEditable(getInterlacedVideoEditable());

        final JSONObject audio = getAudio().orElseGet(JSONObject::new);
        // This flag selects the audio-quality source: the dynamic_quality list when true,
        // otherwise the legacy speex table under supported_audio_codecs.
        final boolean dynamicAudioQuality = audio.optBoolean("supports_dynamic_quality", false);

        capabilities.setAudioSupported(audio.optBoolean("supported", false));
        capabilities.setDynamicAudioQuality(dynamicAudioQuality);

        if (dynamicAudioQuality) {
            // When dynamic_quality is missing, no audio quality is set.
            final JSONArray supportedProfiles = audio.optJSONArray("dynamic_quality");

            if (supportedProfiles != null) {
                final List<AudioQuality> qualities = new LinkedList<>();

                supportedProfiles.forEach(quality -> {
                    final JSONObject jsonQuality = ((JSONObject) quality);

                    // Entries lacking name or value are skipped. For
                    // [{"name":"Low","value":8},{"name":"High"}] only one AudioQuality, Low with
                    // 8, is added; order follows the array.
                    if (jsonQuality.has("name") && jsonQuality.has("value")) {
                        qualities.add(new AudioQuality(
                                ((JSONObject) quality).getString("name"),
                                ((JSONObject) quality).getInt("value")
                        ));
                    }
                });

                capabilities.setAudioQuality(qualities);
            }
        } else {
            final JSONObject codecs = audio.optJSONObject("supported_audio_codecs");

            if (codecs != null) {
                final JSONArray speex = codecs.optJSONArray("speex");

                if (speex != null) {
                    final LegacyAudioQualityList qualities = new LegacyAudioQualityList();

                    speex.forEach(speexQuality -> {
                        final JSONObject jsonSpeexQuality = ((JSONObject) speexQuality);

                        // Each complete speex entry adds one mono and one stereo quality with the
                        // same setting string. An entry missing setting, mono or stereo adds to
                        // neither list, so the two lists stay the same length.
                        if (jsonSpeexQuality.has("setting") && jsonSpeexQuality.has("mono") && jsonSpeexQuality.has("stereo")) {
                            qualities.addMono(new AudioQuality(
                                    jsonSpeexQuality.getString("mono"),
                                    ((JSONObject) speexQuality).getString("setting")
                            ));
                            qualities.addStereo(new AudioQuality(
                                    jsonSpeexQuality.getString("stereo"),
                                    ((JSONObject) speexQuality).getString("setting")
                            ));
                        }
                    });

                    capabilities.setAudioQuality(qualities);
                }
            }

            // Only the legacy branch sets bandwidth saver, to true when codec_tuning is a
            // non-empty array and false when it is empty or absent; the dynamic branch never calls
            // this setter.
            capabilities.setSupportsBandwidthSaver(getCodecTuning().map(json1 -> json1.length() != 0).orElse(false));
        }

        return capabilities;
    }


    public String getLegacyCodecModeValue() {
        return getLegacyCodecModeValue(json());
    }

    private String getLegacyCodecModeValue(JSONObject json) {
        // The explicit null default makes a missing key return null rather than an empty string.
        return json.optString("codec_mode_legacy_setting_value", null);
    }

    public boolean getSupportsAlarmArmingSchedules() {
        return json().optBoolean("supports_alarm_arming_schedules", false);
    }

    public boolean getSupportsLegacyCodecMode() {
        // The public overloads parse the text themselves; the private ones take an already parsed
        // object so getVideoStreamCaps can reuse a single parse.
        return getSupportsLegacyCodecMode(json());
    }

    private boolean getSupportsLegacyCodecMode(JSONObject json) {
        return json.optBoolean("supports_legacy_codec_mode", false);
    }
}
