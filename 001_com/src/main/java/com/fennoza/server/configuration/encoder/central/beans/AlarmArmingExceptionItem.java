/*
 * A serializable Jackson bean for one dated override of alarm arming. Null fields are left out of
 * JSON and unknown fields are ignored on read.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A day (yyyy/mm/dd) whose alarm arming state overrides the weekly schedule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingExceptionItem implements Serializable {
    /**
     * Kept as text. No format is checked here.
     */
    private String date;
    /**
     * A Boolean, so an unset state stays null and is left out of the JSON.
     */
    private Boolean state;
    private String description;

    public AlarmArmingExceptionItem() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
