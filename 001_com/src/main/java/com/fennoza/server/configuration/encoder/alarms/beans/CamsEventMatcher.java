/*
 * A read-only Jackson bean describing one event-property match as type, property and value.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Matches one property of a system event, e.g. type SystemEventPropertyMatcher on "source".
 */
public class CamsEventMatcher {
    @JsonProperty("type")
    private String type;

    @JsonProperty("property")
    private String property;

    @JsonProperty("value")
    private String value;

    public CamsEventMatcher() { }

    /**
     * There are no setters. Jackson fills the annotated private fields directly, and code uses
     * this constructor.
     */
    public CamsEventMatcher(String type, String property, String value) {
        this.type = type;
        this.property = property;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
