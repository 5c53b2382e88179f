/*
 * A Jackson bean holding one action name and its string parameters. Unknown JSON fields are
 * ignored.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An encoder action run by a schedule, e.g. an output change, with its params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleAction {
    @JsonProperty("action")
    private String action;

    /**
     * A LinkedHashMap keeps params in the order they were read or added, until the setter replaces
     * the map.
     */
    @JsonProperty("params")
    private Map<String, String> params = new LinkedHashMap<>();

    public ScheduleAction() { }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
