/*
 * A mutable holder for the archive run's status text and its start and end times. A fresh instance
 * has a null status and both times at 0, so it reads as a run that has not ended. Nothing here
 * limits which status strings may be stored.
 */
package com.fennoza.server.data.archive;

/**
 * Progress of the current (or last) database archive run, as reported to the REST client. Times
 * are epoch milliseconds; an end time of 0 means the run is still going.
 */
public class DatabaseArchiveStatus {
    private String status;
    private long startTime;
    private long endTime;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
