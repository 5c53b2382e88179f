/*
 * Jackson-mapped metadata attached to a CamsAction: the rule id, a numeric notification type, the
 * server's UUID and name, the set of encoders involved, and optional device and stream UUIDs.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CamsActionMetaData {
    @JsonProperty("rule_id")
    private String ruleId;

    /**
     * Its JSON key is NotificationType, in a different case style from the snake_case keys around
     * it, and as an int it reads 0 when absent.
     */
    @JsonProperty("NotificationType")
    private int notificationType;

    @JsonProperty("server_uuid")
    private UUID serverUUID;

    @JsonProperty("server_name")
    private String serverName;

    /**
     * Starts as an empty HashSet, so getEncoders does not return null unless setEncoders(null) is
     * called. Duplicate entries collapse according to CamsEncoderInfo's equals and hashCode, and
     * iteration order is not fixed.
     */
    @JsonProperty("encoders")
    private Set<CamsEncoderInfo> encoders = new HashSet<>();

    @JsonProperty("device")
    private UUID device;

    @JsonProperty("stream")
    private UUID stream;

    public CamsActionMetaData() { }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setServerUUID(UUID serverUUID) {
        this.serverUUID = serverUUID;
    }

    public UUID getServerUUID() {
        return serverUUID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public Set<CamsEncoderInfo> getEncoders() {
        return encoders;
    }

    public void setEncoders(Set<CamsEncoderInfo> encoders) {
        this.encoders = encoders;
    }

    public UUID getDevice() {
        return device;
    }

    public void setDevice(UUID device) {
        this.device = device;
    }

    public UUID getStream() {
        return stream;
    }

    public void setStream(UUID stream) {
        this.stream = stream;
    }
}
