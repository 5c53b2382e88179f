/*
 * Adds facts known only from the local server process to the status every member shares: started
 * and running flags, process id and start time, which stay false or zero until set.
 */
package com.fennoza.postgres.bean.cluster;

/**
 * Status of the cluster on this host, with the process facts only the local node can see.
 */
public class PgLocalClusterStatus extends PgClusterStatus {

    private boolean started;
    private boolean running;
    private int pid;
    private long startTime;

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
