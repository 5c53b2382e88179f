/*
 * A serializable Jackson bean for one indexed auxiliary command with its label, description and on
 * and off strings. Null fields are left out of JSON.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * An auxiliary on/off command pair of a custom PTZ protocol, by index.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomPtzAuxCommand implements Serializable {
    /**
     * A boxed Long, so a missing index stays null instead of becoming 0.
     */
    private Long index;
    private String label;
    private String description;
    /**
     * The on and off strings are kept as given. No format is checked here.
     */
    private String on;
    private String off;

    public CustomPtzAuxCommand() {
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOn() {
        return on;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public String getOff() {
        return off;
    }

    public void setOff(String off) {
        this.off = off;
    }
}
