/*
 * A serializable Jackson bean holding two command strings. Unset ones are left out of JSON.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A start/stop command pair of a continuous PTZ movement (hex strings).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ContinuousPtzCommand implements Serializable {
    /**
     * There is no explicit constructor, so Jackson uses the implicit default one and fills both
     * fields through the setters.
     */
    private String start;
    private String stop;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

}
