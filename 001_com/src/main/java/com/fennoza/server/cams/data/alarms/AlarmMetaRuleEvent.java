/*
 * Jackson-bound event of an alarm meta rule, with unknown keys ignored.
 */
package com.fennoza.server.cams.data.alarms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event of an alarm meta rule: its CAMS category (type), the encoder that raises it and the event params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmMetaRuleEvent {
    /**
     * The category text the converter compares with SystemEventCategory, such as the schedule
     * category. The concrete event type lives in params instead.
     */
    private String type;
    private String encoder;
    /**
     * Starts as an empty LinkedHashMap, keeping JSON order. For schedule events it holds "time"
     * and "event_schedule_repeat".
     */
    private Map<String, String> params = new LinkedHashMap<>();

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("encoder")
    public String getEncoder() {
        return encoder;
    }

    @JsonProperty("encoder")
    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    @JsonProperty("params")
    public Map<String, String> getParams() {
        return params;
    }

    @JsonProperty("params")
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
