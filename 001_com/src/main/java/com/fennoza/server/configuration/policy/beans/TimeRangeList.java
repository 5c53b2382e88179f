/*
 * Wraps a mutable list of TimeRange periods. The field starts as an empty ArrayList, and the
 * getter returns that live list, so callers can add to it directly or swap it out through
 * setPeriods.
 */
package com.fennoza.server.configuration.policy.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value of a TIMERANGE_LIST policy or configuration element: the periods of the week it
 * allows.
 */
public class TimeRangeList implements Serializable {
    private List<TimeRange> periods = new ArrayList<>();

    public TimeRangeList() {
    }

    public List<TimeRange> getPeriods() {
        return periods;
    }

    public void setPeriods(List<TimeRange> periods) {
        this.periods = periods;
    }
}
