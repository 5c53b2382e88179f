package com.fennoza.server.webservices.rest.model.stream;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only null values are dropped from the JSON; the primitive boolean fields are always written,
 * false included.
 */
@JsonInclude(Include.NON_NULL)
public class VideoStreamCapabilities {

    /**
     * Profiles and dimensions are held as org.json values, not as typed fields.
     */
    private JSONArray streamingProfiles;
    private JSONObject supportedDimensions;
    private boolean supportsFixedFps;
    private boolean interlacedVideoEditable;
    private Boolean audioSupported;
    private Boolean dynamicAudioQuality;
    /**
     * Object because it holds either a List of AudioQuality or a LegacyAudioQualityList, whichever
     * setter ran last; the JSON is an array for the list and an object with stereo and mono keys
     * for the legacy form.
     */
    private Object audioQuality;
    private Boolean supportsBandwidthSaver;
    private boolean supportsLegacyCodecMode;
    private String legacyCodecModeValue;

    public void setStreamingProfiles(JSONArray streamingProfiles) {
        this.streamingProfiles = streamingProfiles;
    }

    /**
     * @return streaming profiles
     */
    @JsonProperty("streaming_profiles")
    public JSONArray getStreamingProfiles() {
        return streamingProfiles;
    }

    /**
     * @param supportedDimensions the supportedDimensions
     */
    public void setSupportedDimensions(JSONObject supportedDimensions) {
        this.supportedDimensions = supportedDimensions;
    }

    /**
     * @return the supportedDimensions
     */
    @JsonProperty("supported_dimensions")
    public JSONObject getSupportedDimensions() {
        return supportedDimensions;
    }

    /**
     * @return the supportsFixedFps
     */
    @JsonProperty("supports_fixed_fps")
    public boolean isSupportsFixedFps() {
        return supportsFixedFps;
    }

    /**
     * @param supportedFixedFps the supportedFixedFps to set
     */
    public void setSupportsFixedFps(boolean supportedFixedFps) {
        this.supportsFixedFps = supportedFixedFps;
    }

    /**
     * @return the interlacedVideoEditable
     */
    @JsonProperty("interlaced_video_editable")
    public boolean isInterlacedVideoEditable() {
        return interlacedVideoEditable;
    }

    /**
     * @param interlacedVideoEditable the interlacedVideoEditable to set
     */
    public void setInterlacedVideoEditable(boolean interlacedVideoEditable) {
        this.interlacedVideoEditable = interlacedVideoEditable;
    }

    /**
     * @param audioSupported flag indicating whether audio streaming is supported by the device
     */
    public void setAudioSupported(Boolean audioSupported) {
        this.audioSupported = audioSupported;
    }

    /**
     * @return audioSupported flag indicating whether audio streaming is supported by the device
     */
    @JsonProperty("audio_supported")
    public Boolean getAudioSupported() {
        return audioSupported;
    }

    /**
     * @param dynamicAudioQuality flag indicating whether audio quality can be changed on the fly
     */
    public void setDynamicAudioQuality(Boolean dynamicAudioQuality) {
        this.dynamicAudioQuality = dynamicAudioQuality;
    }

    /**
     * @return dynamicAudioQuality flag indicating whether audio quality can be changed on the fly
     */
    @JsonProperty("dynamic_audio_quality")
    public Boolean getDynamicAudioQuality() {
        return dynamicAudioQuality;
    }

    /**
     * @param audioQuality list of supported stream audio qualities
     */
    public void setAudioQuality(List<AudioQuality> audioQuality) {
        // Overloaded with the legacy form; a bare setAudioQuality(null) does not compile because
        // the call is ambiguous, so a null needs a cast.
        this.audioQuality = audioQuality;
    }

    /**
     * @param audioQuality the possible audio configurations
     */
    public void setAudioQuality(LegacyAudioQualityList audioQuality) {
        // Replaces any plain list set before; the two forms are never kept together.
        this.audioQuality = audioQuality;
    }

    /**
     * @return audioQuality supported stream audio qualities, as a plain list
     *         or as a legacy list with separate mono and stereo values
     */
    @JsonProperty("audio_quality")
    public Object getAudioQuality() {
        return audioQuality;
    }


    /**
     * @param supportsBandwidthSaver flag indicating whether bandwidth saver mode is supported
     */
    @JsonProperty("supports_bandwidth_saver")
    public void setSupportsBandwidthSaver(Boolean supportsBandwidthSaver) {
        // The annotation on the setter names the property for the getter as well.
        this.supportsBandwidthSaver = supportsBandwidthSaver;
    }

    /**
     * @return flag indicating whether bandwidth saver mode is supported
     */
    public Boolean getSupportsBandwidthSaver() {
        return supportsBandwidthSaver;
    }

    /**
     * @param supportsLegacyCodecMode flag indicating whether legacy codec mode is supported
     */
    @JsonProperty("supports_legacy_codec_mode")
    public void setSupportsLegacyCodecMode(boolean supportsLegacyCodecMode) {
        this.supportsLegacyCodecMode = supportsLegacyCodecMode;
    }

    /**
     * @return flag indicating whether legacy codec mode is supported
     */
    public boolean getSupportsLegacyCodecMode() {
        // Serialized as supports_legacy_codec_mode through the setter's annotation; written even
        // when false.
        return supportsLegacyCodecMode;
    }


    /**
     * @return the legacyCodecModeValue
     */
    public String getLegacyCodecModeValue() {
        // Its JSON key, legacy_codec_mode_value, comes from the annotation on the setter.
        return legacyCodecModeValue;
    }

    /**
     * @param legacyCodecModeValue the legacyCodecModeValue to set
     */
    @JsonProperty("legacy_codec_mode_value")
    public void setLegacyCodecModeValue(String legacyCodecModeValue) {
        this.legacyCodecModeValue = legacyCodecModeValue;
    }
}
