/*
 * Jackson-bound action of an alarm meta rule. The converter turns it into an encoder AlarmAction,
 * or into a ScheduleAction for schedule-triggered rules.
 */
package com.fennoza.server.cams.data.alarms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One encoder action of an alarm meta rule, e.g. an output change, with its params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmMetaRuleAction {
    private String type;
    /**
     * Starts as an empty LinkedHashMap, so JSON without params gives an empty map and the params
     * keep their JSON order.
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

    @JsonProperty("params")
    public Map<String, String> getParams() {
        return params;
    }

    @JsonProperty("params")
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
