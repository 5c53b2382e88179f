/*
 * A serializable Jackson bean holding an on and an off command string. A null off is left out of
 * JSON.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * An on (or toggle) and optional off command of a PTZ function (hex strings).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TogglePtzCommand implements Serializable {
    /**
     * With no off value, this single string is the whole command.
     */
    private String on;
    private String off;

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
