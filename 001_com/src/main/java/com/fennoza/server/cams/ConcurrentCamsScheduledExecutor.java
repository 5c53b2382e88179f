/*
 * Runs CamsScheduledExecutor work on a real scheduled pool of five threads, passing each call
 * straight through. The handles returned for the two scheduling methods are dropped, so those
 * tasks can be stopped only by shutdownNow, while submit keeps its Future. A periodic task that
 * throws stops repeating, as the pool's contract defines.
 */
package com.fennoza.server.cams;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConcurrentCamsScheduledExecutor implements CamsScheduledExecutor {

    private ScheduledExecutorService m_scheduledExecutorService
            = Executors.newScheduledThreadPool(5);

    @Override
    public void scheduleAtFixedRate(Runnable action, long initialDelay, long period, TimeUnit unit) {
        m_scheduledExecutorService.scheduleAtFixedRate(action, initialDelay, period, unit);
    }

    @Override
    public void schedule(Runnable command, long delay, TimeUnit unit) {
        m_scheduledExecutorService.schedule(command, delay, unit);
    }

    public <T> Future<T> submit(Callable<T> run) {
        return m_scheduledExecutorService.submit(run);
    }

    @Override
    public void execute(Runnable run) {
        m_scheduledExecutorService.execute(run);
    }

    @Override
    public void shutdownNow() {
        m_scheduledExecutorService.shutdownNow();
    }

}
