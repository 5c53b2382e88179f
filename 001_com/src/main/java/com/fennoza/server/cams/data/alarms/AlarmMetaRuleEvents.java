/*
 * Holds the events block of an alarm rule: the event list and the ordering and timing settings,
 * mapped by Jackson to the keys ordered, period, event_list, min_period, strict_ordered and
 * quiet_period, with unknown keys ignored. The defaultValue attributes on the annotations are only
 * metadata; a key absent from the JSON leaves its field at the Java default of 0 or false.
 */
package com.fennoza.server.cams.data.alarms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlarmMetaRuleEvents {
    private boolean ordered;
    private int period;
    /**
     * Starts as an empty immutable list, so a rule without event_list iterates over no events;
     * adding to this default list would throw.
     */
    private List<AlarmMetaRuleEvent> eventList = Collections.emptyList();
    private int minimumPeriod;
    private boolean strictOrdered;
    private long quietPeriod;

    @JsonProperty
    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    @JsonProperty(defaultValue = "0")
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    @JsonProperty("event_list")
    public List<AlarmMetaRuleEvent> getEventList() {
        return eventList;
    }

    public void setEventList(List<AlarmMetaRuleEvent> eventList) {
        this.eventList = eventList;
    }

    @JsonProperty(value = "min_period", defaultValue = "0")
    public int getMinimumPeriod() {
        return minimumPeriod;
    }

    public void setMinimumPeriod(int minimumPeriod) {
        this.minimumPeriod = minimumPeriod;
    }

    @JsonProperty(value = "strict_ordered", defaultValue = "false")
    public boolean isStrictOrdered() {
        return strictOrdered;
    }

    public void setStrictOrdered(boolean strictOrdered) {
        this.strictOrdered = strictOrdered;
    }

    @JsonProperty(value = "quiet_period", defaultValue = "0")
    public long getQuietPeriod() {
        return quietPeriod;
    }

    public void setQuietPeriod(long quietPeriod) {
        this.quietPeriod = quietPeriod;
    }
}
