package com.fennoza.server.cams;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Wraps around the ScheduledExecutor to allow direct operation of
 * functionality in unit tests or real use in the server.
 */
public interface CamsScheduledExecutor {

    /**
     * The concurrent implementation honours the timing arguments. The direct one ignores them and
     * runs tasks on demand.
     */
    public void scheduleAtFixedRate(Runnable run, long initDelay, long interval, TimeUnit unit);

    public void schedule(Runnable run, long interval, TimeUnit unit);

    public <T> Future<T> submit(Callable<T> run);

    public void execute(Runnable run);

    public void shutdownNow();

}
