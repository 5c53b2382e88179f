/*
 * A Jackson bean view of one notification entry, using the same AlarmRule key constants as the raw
 * JSON that EncoderAlarmsStoreManager edits. Unknown JSON fields are ignored.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * One notification of an alarm rule or schedule action (type tvi, email, sms or webhook, with its
 * params). The id is the CAMS rule generated for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
    /**
     * Read from the AlarmRule.ID key that generateNotificationIds fills with a random UUID string.
     */
    @JsonProperty(AlarmRule.ID)
    private UUID camsRuleId;

    @JsonProperty(AlarmRule.TYPE)
    private String type;

    /**
     * Starts as an empty map, but the setter can replace it with null.
     */
    @JsonProperty(AlarmRule.PARAMS)
    private Map<String, Object> params = new HashMap<>();

    public Notification() { }

    public UUID getCamsRuleId() {
        return camsRuleId;
    }

    public void setCamsRuleId(UUID camsRuleId) {
        this.camsRuleId = camsRuleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Excluded from JSON. It copes with a null params map and with a missing or null entry, giving
     * an empty Optional in each case.
     */
    @JsonIgnore
    public Optional<Object> getParam(String name) {
        return Optional.ofNullable(params == null ? null : params.get(name));
    }
}
