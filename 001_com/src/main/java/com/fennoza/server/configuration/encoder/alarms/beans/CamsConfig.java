/*
 * Jackson-mapped rule configuration for CAMS: a list of matchers, the single action to run, and
 * the timing and ordering options that AlarmEvent also carries under camelCase names. The class
 * only stores these values and applies no defaults beyond Java's, so unset period fields read 0
 * and the flags read false.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class CamsConfig {
    @JsonProperty("matchers")
    private List<CamsMatcher> matchers;

    @JsonProperty("action")
    private CamsAction action;

    @JsonProperty("period")
    private long period;

    @JsonProperty("ordered")
    private boolean ordered;

    /**
     * Stored independently of ordered; nothing here requires ordered to be true when this is set.
     */
    @JsonProperty("strict_ordered")
    private boolean strictOrdered;

    @JsonProperty("quiet_period")
    private long quietPeriod;

    @JsonProperty("min_period")
    private long minPeriod;

    public CamsConfig() { }

    public List<CamsMatcher> getMatchers() {
        return matchers;
    }

    public void setMatchers(List<CamsMatcher> matchers) {
        this.matchers = matchers;
    }

    public CamsAction getAction() {
        return action;
    }

    public void setAction(CamsAction action) {
        this.action = action;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isStrictOrdered() {
        return strictOrdered;
    }

    public void setStrictOrdered(boolean strictOrdered) {
        this.strictOrdered = strictOrdered;
    }

    public long getQuietPeriod() {
        return quietPeriod;
    }

    public void setQuietPeriod(long quietPeriod) {
        this.quietPeriod = quietPeriod;
    }

    public long getMinPeriod() {
        return minPeriod;
    }

    public void setMinPeriod(long minPeriod) {
        this.minPeriod = minPeriod;
    }
}
