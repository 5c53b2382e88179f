/*
 * Response bean carrying an alarm arming schedule together with its timezone, a period, the ids of
 * the schedule and of its exception list, and the schedule entries. The entries are kept in a
 * SortedSet, so their order, and whether two entries count as one, come from how the items compare
 * rather than from insertion order.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.SortedSet;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AlarmArmingScheduleResponse implements Serializable {

    String timezone;
    /**
     * period is a primitive long, so it starts at 0, and unlike the other fields it is still
     * written when unset, because NON_NULL drops only nulls.
     */
    long period;
    String scheduleId;
    String exceptionListId;
    SortedSet<AlarmArmingScheduleResponseItem> schedule;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getExceptionListId() {
        return exceptionListId;
    }

    public void setExceptionListId(String exceptionListId) {
        this.exceptionListId = exceptionListId;
    }

    public SortedSet<AlarmArmingScheduleResponseItem> getSchedule() {
        return schedule;
    }

    public void setSchedule(SortedSet<AlarmArmingScheduleResponseItem> schedule) {
        this.schedule = schedule;
    }
}
