/*
 * Describes one video channel of an encoder: its id, display name, enabled state, source type,
 * source resolution and whether it can be recorded. Equality and hashing cover only channelId,
 * friendlyName and enabled. Channels that differ only in source details or recording availability
 * therefore compare equal and collapse to one entry in a hash set.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

public class VideoChannel {

    int channelId;
    String friendlyName;
    boolean enabled;
    private String srcType;
    private String srcRes;
    /**
     * The explicit false matches the Java default, so the no-argument constructor leaves it false
     * until set.
     */
    private boolean availableForRecording =false;

    public VideoChannel() {
    }

    /**
     * The sourceType argument fills srcType; all arguments are stored as given, without checks.
     */
    public VideoChannel(int channelId, String friendlyName, boolean enabled, String sourceType, String srcRes, boolean availableForRecording) {
        this.channelId = channelId;
        this.friendlyName = friendlyName;
        this.enabled = enabled;
        this.srcType = sourceType;
        this.srcRes = srcRes;
        this.availableForRecording = availableForRecording;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the hashCode contract; for example,
        // channel 1 named "Front" and enabled hashes the same whatever its srcType or srcRes.
        return Objects.hash(channelId, friendlyName, enabled);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof VideoChannel) {
            VideoChannel videoChannel = (VideoChannel) obj;
            if (this.channelId != videoChannel.channelId) {
                return false;
            } else if (!Objects.equals(this.friendlyName, videoChannel.friendlyName)) {
                return false;
            } else if (this.enabled != videoChannel.enabled) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    /**
     * NON_EMPTY drops srcRes from the JSON when it is null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSrcRes() {
        return srcRes;
    }

    public void setSrcRes(String srcRes) {
        this.srcRes = srcRes;
    }

    public boolean isAvailableForRecording() {
        return availableForRecording;
    }

    public void setAvailableForRecording(boolean availableForRecording) {
        this.availableForRecording = availableForRecording;
    }
}
