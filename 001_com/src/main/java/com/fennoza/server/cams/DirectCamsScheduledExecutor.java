/*
 * Runs CamsScheduledExecutor work on the calling thread so behaviour can be driven step by step.
 * execute and submit run the task at once. Scheduled tasks are only stored, and they run in the
 * order added each time runScheduledTasks is called; delays, periods and units are ignored.
 */
package com.fennoza.server.cams;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DirectCamsScheduledExecutor implements CamsScheduledExecutor {

    // Scheduled tasks, only run when runScheduledTasks is called
    private List<Runnable> m_scheduledTasks = new CopyOnWriteArrayList<>();

    /**
     * Each call runs every stored task once, one-shot tasks included, and removes none, so a task
     * from schedule runs again on the next call. Tasks added during a run wait for the next call
     * because the list iterates over a snapshot.
     */
    public void runScheduledTasks() {
        for (Runnable task : m_scheduledTasks) {
            task.run();
        }
    }

    @Override
    public void scheduleAtFixedRate(Runnable action, long initialDelay, long period, TimeUnit unit) {
        m_scheduledTasks.add(action);
    }

    @Override
    public void schedule(Runnable command, long delay, TimeUnit unit) {
        m_scheduledTasks.add(command);
    }

    @Override
    public <T> Future<T> submit(Callable<T> run) {
        try {
            // The callable finishes before submit returns. A thrown exception is printed and kept
            // in the future, whose get rethrows it wrapped in ExecutionException.
            T result = run.call();
            return new CompletedFuture<>(result, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new CompletedFuture<>(null, e);
        }
    }

    @Override
    public void execute(Runnable run) {
        run.run();
    }

    @Override
    public void shutdownNow() {
        m_scheduledTasks.clear();
    }

    public class CompletedFuture<T> implements Future<T> {

        private final T v;
        private final Throwable re;

        public CompletedFuture(T v, Throwable re) {
            this.v = v;
            this.re = re;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }

        public T get() throws ExecutionException {
            if(re != null) {
                throw new ExecutionException(re);
            }
            return v;
        }

        /**
         * The timeout is ignored because the result already exists.
         */
        public T get(long timeout, TimeUnit unit)
                throws ExecutionException {
            return get();
        }

    }

}
