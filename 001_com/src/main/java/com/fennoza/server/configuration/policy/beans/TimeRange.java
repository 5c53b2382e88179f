/*
 * Holds one weekly period as two plain ints, with a no-argument constructor and setters so it can
 * be filled property by property. Nothing here checks that start is before end or that either
 * value lies within the week.
 */
package com.fennoza.server.configuration.policy.beans;

import java.io.Serializable;

/**
 * A period of the week in minutes from Monday 00:00, e.g. 0 to 10080 for the whole week. Ordered
 * by start, then end.
 */
public class TimeRange implements Serializable, Comparable<TimeRange> {
    private int start;
    private int end;

    public TimeRange() {
    }

    public TimeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public int compareTo(TimeRange other) {
        // Sorts by start first, and uses end only to break ties. For example, (60,120) sorts
        // before (60,180), which sorts before (90,100).
        int byStart = Integer.compare(start, other.start);
        return byStart != 0 ? byStart : Integer.compare(end, other.end);
    }
}
