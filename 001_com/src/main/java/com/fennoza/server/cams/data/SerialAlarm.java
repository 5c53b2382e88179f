/*
 * Jackson-bound serial alarm device from a model's capabilities. Unknown keys are ignored, and
 * keys missing from the JSON leave their fields null.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A serial alarm device an encoder model supports (capabilities "serial_alarms"), with the alarm
 * parameters it offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SerialAlarm {
    private String id;
    private String description;
    /**
     * Null when the JSON carries no "parameters" key, rather than an empty list.
     */
    private List<AlarmParam> parameters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AlarmParam> getParameters() {
        return parameters;
    }

    public void setParameters(List<AlarmParam> parameters) {
        this.parameters = parameters;
    }
}
