/*
 * A Jackson bean naming a combining matcher type and holding its list of property matchers.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Combines event matchers, e.g. an AndMatcher holding every property matcher of one event.
 */
public class CamsMatcher {
    @JsonProperty("type")
    private String type;

    /**
     * Stored exactly as set and null until set.
     */
    @JsonProperty("matchers")
    private List<CamsEventMatcher> matchers;

    public CamsMatcher() { }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CamsEventMatcher> getMatchers() {
        return matchers;
    }

    public void setMatchers(List<CamsEventMatcher> matchers) {
        this.matchers = matchers;
    }
}
