/*
 * Jackson binding for a command from CAMS, read through snake_case keys. Keys missing from the
 * JSON leave their fields null, and unknown keys are skipped rather than failing the parse.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A command CAMS asks the server to deliver to a session: an Event or a Message, the protocol
 * command's name, its destination and its params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandMessage {
    /**
     * Names the kind of delivery, an Event or a Message, as text.
     */
    @JsonProperty("command_type")
    private String commandType;

    @JsonProperty("destination")
    private String destination;

    @JsonProperty("command_name")
    private String commandName;

    /**
     * Untyped values, so Jackson yields Maps for JSON objects, Lists for arrays, and Integer,
     * Long, Double, Boolean or String for scalars.
     */
    @JsonProperty("params")
    private Map<String, Object> params;

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
