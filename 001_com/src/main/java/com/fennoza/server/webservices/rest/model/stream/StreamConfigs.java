package com.fennoza.server.webservices.rest.model.stream;

import com.fennoza.protocol.webservices.rest.model.stream.StreamConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * <h1>Class for the REST-API representation of stream configurations</h1>
 *
 *
 */
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(value = "capabilities", allowGetters = true)
public class StreamConfigs {

    private List<StreamConfig> streamConfig;

    private VideoStreamCapabilities capabilities;

    /**
     * The flags are Boolean so an unset flag stays null and, under NON_NULL, is omitted rather
     * than sent as false.
     */
    private Boolean reserveIdleStreamBandwidth;

    private Boolean interlacedVideo;

    private Boolean fixedFps;

    private Boolean legacyCodecMode;

    public StreamConfigs() {
    }

    /**
     * The snake_case name on the getter also names the matching setter, so input uses the same
     * key.
     */
    @JsonProperty("stream_config")
    public List<StreamConfig> getStreamConfig() {
        return streamConfig;
    }

    public void setStreamConfig(List<StreamConfig> streamConfig) {
        this.streamConfig = streamConfig;
    }

    @JsonProperty("reserve_idle_stream_bandwidth")
    public Boolean getReserveIdleStreamBandwidth() {
        return reserveIdleStreamBandwidth;
    }

    public void setReserveIdleStreamBandwidth(Boolean reserveIdleStreamBandwidth) {
        this.reserveIdleStreamBandwidth = reserveIdleStreamBandwidth;
    }

    /**
     * @return streaming capabilities
     */
    @JsonProperty("capabilities")
    public VideoStreamCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @param videoStreamCapabilities streaming capabilities
     */
    public void setCapabilities(VideoStreamCapabilities videoStreamCapabilities) {
        // Only reached from code, since JSON input for capabilities is ignored.
        this.capabilities = videoStreamCapabilities;
    }

    /**
     * @return if interlaced video is allowed
     */
    @JsonProperty("interlaced_video")
    public Boolean getInterlacedVideo() {
        return interlacedVideo;
    }

    public void setInterlacedVideo(Boolean interlacedVideo) {
        this.interlacedVideo = interlacedVideo;
    }

    /**
     * @return flag indicating whether fixed fps is allowed
     */
    @JsonProperty("fixed_fps")
    public Boolean getFixedFps() {
        return fixedFps;
    }

    /**
     * @param fixedFps flag indicating whether fixed fps mode is enabled
     */
    public void setFixedFps(Boolean fixedFps) {
        this.fixedFps = fixedFps;
    }


    /**
     * @param legacyCodecMode
     *        flag indicating whether legacy codec mode is enabled
     */
    @JsonProperty("legacy_codec_mode")
    public void setLegacyCodecMode(Boolean legacyCodecMode) {
        this.legacyCodecMode = legacyCodecMode;
    }

    /**
     * @return
     *         flag indicating whether legacy codec mode is enabled
     */
    public Boolean getLegacyCodecMode() {
        // Read and written as legacy_codec_mode through the annotation on the setter.
        return legacyCodecMode;
    }

}
