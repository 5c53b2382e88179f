/*
 * A self-starting countdown thread that fires once per second. If the counter runs out while still
 * monitoring, it calls the callback, then interrupts the target thread. reset refills the counter
 * from the timeout, and cancel stops monitoring. Both may be called from other threads.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.constants.cluster.PgClusterConstants;
import com.fennoza.postgres.service.PgWatchdog;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple watchdog timer implementation
 *
 * @param <T> The type of thread that this watchdog is monitoring
 */
public class SimplePgWatchdog<T extends Thread> extends Thread implements PgWatchdog {
    
    private static final Logger LOG = LoggerFactory.getLogger(SimplePgWatchdog.class);
    
    /**
     * Both fields are volatile because reset and cancel run on other threads while run reads them.
     */
    private volatile int counter;
    private volatile boolean monitoring;
    private final T target;
    private final Consumer<PgWatchdog> callback;
    private final int timeout;
    
    public SimplePgWatchdog(T target, Consumer<PgWatchdog> callback) {
        this(target, PgClusterConstants.DEFAULT_WATCHDOG_TIMEOUT, callback);
    }
    
    public SimplePgWatchdog(T target, int timeout, Consumer<PgWatchdog> callback) {
        this.target = target;
        this.callback = callback;
        this.monitoring = true;
        this.timeout = timeout;
        // The counter is filled before start, so the new thread never reads an unset counter.
        reset();
        start();
    }
    
    public void reset() {
        LOG.debug("Watchdog timer for {} reset", target.getClass().getName());
        counter = timeout;
    }
    
    public boolean isExpired() {
        // Expired means still monitoring with the counter at exactly zero, so a cancelled watchdog
        // is never expired.
        return monitoring && counter == 0;
    }
    
    public boolean isRunning() {
        return monitoring;
    }
    
    public void cancel() {
        LOG.debug("Watchdog timer for {} canceled", target.getClass().getName());
        monitoring = false;
    }
    
    public void run() {
        LOG.debug("Watchdog timer for {} starting", target.getClass().getName());
        // The sleep comes before the decrement, so timeout 3 gives sleeps with the counter going
        // 2, 1, 0, then exit after about 3 seconds. A cancel takes effect only after the current
        // sleep.
        do {
            sleep();
        } while(monitoring && --counter > 0);
        // After a cancel the thread just ends, with no callback and no interrupt.
        if (monitoring) {
            LOG.warn("Watchdog timer for {} has expired", target.getClass().getName());
            callback.accept(this);
            target.interrupt();
        }
    }
    
    private void sleep() {
        try {
            sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
}
