/*
 * A serializable Jackson bean for one weekly arming step. All fields are boxed, so any of them may
 * be null and is then left out of JSON. Sorting uses the static WEEK_ORDER comparator.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A weekly alarm arming change: from day (1-7), hour and minute on, alarms are armed or not.
 * Items sort by their time in the week.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingScheduleItem implements Serializable, Comparable<AlarmArmingScheduleItem> {
    /**
     * Compares day, then hour, then minute, with nulls before any value. For example, day 2 at
     * 08:30 sorts before day 2 at 09:00, which sorts before day 3 at 00:00. An item with a null
     * day sorts before all of them.
     */
    private static final Comparator<AlarmArmingScheduleItem> WEEK_ORDER = Comparator
            .comparing(AlarmArmingScheduleItem::getDay, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(AlarmArmingScheduleItem::getHour, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(AlarmArmingScheduleItem::getMinute, Comparator.nullsFirst(Comparator.naturalOrder()));

    private Long day;
    private Long hour;
    private Long minute;
    private Boolean state;

    public AlarmArmingScheduleItem() {
    }

    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    public Long getHour() {
        return hour;
    }

    public void setHour(Long hour) {
        this.hour = hour;
    }

    public Long getMinute() {
        return minute;
    }

    public void setMinute(Long minute) {
        this.minute = minute;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    /**
     * State is ignored, so two items at the same day, hour and minute compare as 0. A sorted set
     * would keep only one of them even if their states differ.
     */
    @Override
    public int compareTo(AlarmArmingScheduleItem other) {
        return WEEK_ORDER.compare(this, other);
    }
}
