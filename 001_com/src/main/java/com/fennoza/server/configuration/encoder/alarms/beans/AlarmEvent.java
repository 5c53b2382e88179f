/*
 * Plain mutable bean that groups a list of AlarmSystemEvent entries with a time window and
 * ordering options, and AlarmRule.getEvents returns one. It carries the same period, ordered,
 * strictOrdered, quietPeriod and minPeriod values that CamsConfig writes to JSON. No method here
 * checks or combines them.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import java.util.List;

public class AlarmEvent {
    /**
     * Null until setEvents is called; the setter stores the caller's list itself, so later changes
     * to that list show through here.
     */
    private List<AlarmSystemEvent> events;
    private long period;
    private boolean ordered;
    private boolean strictOrdered;
    private long quietPeriod;
    private long minPeriod;

    public AlarmEvent() { }

    public List<AlarmSystemEvent> getEvents() {
        return events;
    }

    public void setEvents(List<AlarmSystemEvent> events) {
        this.events = events;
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
