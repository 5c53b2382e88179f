/*
 * A serializable Jackson bean holding a label, description and command string. Null fields are
 * left out of JSON and unknown fields are ignored on read.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A labelled free-form command of a custom PTZ protocol.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CustomPtzCustomCommand implements Serializable {
    private String label;
    private String description;
    /**
     * Kept as a plain string with no parsing or checking here.
     */
    private String command;

    public CustomPtzCustomCommand() {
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

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
