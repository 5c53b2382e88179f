/*
 * Groups three continuous commands, slow, medium and fast, for one movement direction;
 * CustomPtzFixedCommands uses it for pan left, pan right, tilt up and tilt down. Any speed left
 * null is dropped from JSON output. The class is Serializable so that the copy of
 * CustomPtzConfiguration can clone it.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ThreeSpeedContinuousPtzCommand implements Serializable {

    private ContinuousPtzCommand slow;
    private ContinuousPtzCommand medium;
    private ContinuousPtzCommand fast;

    public ContinuousPtzCommand getSlow() {
        return slow;
    }

    public void setSlow(ContinuousPtzCommand slow) {
        this.slow = slow;
    }

    public ContinuousPtzCommand getMedium() {
        return medium;
    }

    public void setMedium(ContinuousPtzCommand medium) {
        this.medium = medium;
    }

    public ContinuousPtzCommand getFast() {
        return fast;
    }

    public void setFast(ContinuousPtzCommand fast) {
        this.fast = fast;
    }
}
