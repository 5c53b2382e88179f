/*
 * Mutable bean filled through setters; timeDiff reads 0 and status null until they are set.
 */
package com.fennoza.server.cluster;

/**
 * How far a node's clock is from this node's, in ms, and whether that is acceptable (GREEN) or
 * not (RED).
 */
public class SyncInfo {
    private long timeDiff;
    private String status;

    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
