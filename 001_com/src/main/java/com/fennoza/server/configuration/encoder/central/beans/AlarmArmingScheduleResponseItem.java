/*
 * A serializable Jackson bean for one dated arming change, used as an element of a sorted
 * response.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * From time (epoch seconds) on, alarms are armed (state true) or not. Ordered by time, so a
 * response's sorted set holds at most one change per second.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingScheduleResponseItem implements Serializable, Comparable<AlarmArmingScheduleResponseItem> {
    /**
     * A primitive, so it is 0 until set.
     */
    private long time;
    private Boolean state;

    public AlarmArmingScheduleResponseItem() {
    }

    public AlarmArmingScheduleResponseItem(long time, Boolean state) {
        this.time = time;
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    /**
     * Long.compare avoids the overflow a subtraction could hit. State is not compared.
     */
    @Override
    public int compareTo(AlarmArmingScheduleResponseItem other) {
        return Long.compare(time, other.time);
    }
}
