/*
 * Mutable snapshot of what a running server reports, so callers can compare one snapshot's id with
 * a later one to spot a restart or reload.
 */
package com.fennoza.postgres.bean.cluster;

import java.util.Optional;

/**
 * What a running postmaster reports about itself: an id that changes on restart or reload, its
 * address, its start time and the time of the last replayed transaction (standbys only).
 */
public class PgClusterProcess {

    private String id;
    private String ip;
    private int port;
    private long startTime;
    /**
     * Starts as Optional.empty rather than null, so a process that reports no replayed transaction
     * reads as empty without further setup.
     */
    private Optional<Long> lastXactTime = Optional.empty();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Optional<Long> getLastXactTime() {
        return lastXactTime;
    }

    public void setLastXactTime(Optional<Long> lastXactTime) {
        this.lastXactTime = lastXactTime;
    }
}
