/*
 * Watchdog for registered EventThreads: it queues a CheckAliveEvent on each thread and polls until
 * every thread's own loop has marked its event alive or a timeout passes. The scheduled run fires
 * every 30 seconds with a 40 second timeout. When any thread misses it, the run logs each
 * component's state with a system stack dump, then ends the process unless quitting was turned
 * off. The public checkAlive() gives callers a rate-limited 2 second probe with no logging or
 * exit.
 */
package com.fennoza.utils.events;

import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.stack.ThreadDumpUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class StatusMonitor {
    /**
     * Milliseconds the periodic check waits for replies; this is longer than the 30 second period,
     * but the scheduled executor has one thread, so a slow check delays the next one rather than
     * overlapping it.
     */
    public static final int THREAD_DEAD_TIMEOUT = 40000;
    private final ScheduledExecutorService m_task_executor;

    private List<EventThread> m_threads = null;
    /**
     * When true, a failed periodic check ends the process; it is set only when the singleton is
     * first created.
     */
    private boolean m_quit = true;
    private ExecutorService m_log_executor = null;
    private ScheduledFuture<?> m_task = null;
    /**
     * When set, this is called with -1 instead of System.exit, so the caller decides how the
     * process ends.
     */
    private Consumer<Integer> m_exit_method = null;
    private static StatusMonitor m_instance = null;
    /**
     * Time of the last public check; the one-permit semaphore below makes callers of checkAlive()
     * take turns, so their checks are spaced at least one second apart.
     */
    private long m_last_check = 0;

    private Semaphore m_check_rate_limit_semephore = new Semaphore(1);

    public static StatusMonitor getInstance() {
        return getInstance(true);
    }

    /**
     * The quit flag only applies to the call that creates the instance; later calls return the
     * existing one unchanged, whatever they pass.
     */
    public static StatusMonitor getInstance(boolean quit) {
        if (m_instance == null) {
            m_instance = new StatusMonitor();
            m_instance.m_quit = quit;
        }
        return m_instance;
    }

    private StatusMonitor() {
        m_threads = new LinkedList<EventThread>();
        m_log_executor = Executors.newSingleThreadExecutor();
        m_task_executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Threads are never removed here; each one added gets its own CheckAliveEvent on every check.
     */
    public void addThread(EventThread thread) {
        m_threads.add(thread);
    }

    public void setExitMethod(Consumer<Integer> m_exit_method) {
        this.m_exit_method = m_exit_method;
    }

    public void start() {
        // Skipped when a task is already scheduled, or when the DISABLE_THREAD_MONITOR system
        // property is "true" in any letter case; the first run comes 30 seconds after start.
        if (m_task == null && !Boolean.valueOf(System.getProperty("DISABLE_THREAD_MONITOR"))) {
            m_task = m_task_executor.scheduleAtFixedRate(this::run, 30l, 30l, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (m_task != null) {
            // Passing false lets a check that is already running finish rather than interrupting
            // it.
            m_task.cancel(false);
            m_task = null;
        }
    }

    public void run() {
        if (m_threads == null) {
            return;
        }

        // Everything is caught so that a throw does not stop the scheduled executor from running
        // later checks.
        try {
            if (!checkAlive(true, THREAD_DEAD_TIMEOUT) && m_quit) {
                if (m_exit_method != null) {
                    m_exit_method.accept(-1);
                } else {
                    System.exit(-1);
                }
            }
        } catch (Exception e) {
            System.err.println("Monitor State failed with the following exception:");
            e.printStackTrace(System.err);
            System.err.flush();
        } catch (Error err) {
            System.err.println("Monitor State state failed with the following error:");
            err.printStackTrace(System.err);
            System.err.flush();
        }
    }

    public boolean checkAlive() throws InterruptedException {
        m_check_rate_limit_semephore.acquire();
        try {
            long timeSinceLastCheck = System.currentTimeMillis() - m_last_check;
            // Example: if the last check was 300 ms ago, the loop sleeps 1000 - 300 + 100 = 800
            // ms, then measures again before stamping the new time.
            while (timeSinceLastCheck < TimeUnit.SECONDS.toMillis(1)) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1) - timeSinceLastCheck + 100);
                timeSinceLastCheck = System.currentTimeMillis() - m_last_check;
            }
            m_last_check = System.currentTimeMillis();
        } finally {
            m_check_rate_limit_semephore.release();
        }

        try {
            // Short probe: no logging and no exit, and any failure is printed and reported as
            // false.
            return checkAlive(false, TimeUnit.SECONDS.toMillis(2));
        } catch (Exception e) {
            System.err.println("Monitor State check generated the following exception:");
            e.printStackTrace(System.err);
            System.err.flush();
        } catch (Error err) {
            System.err.println("Monitor State check generated the following error:");
            err.printStackTrace(System.err);
            System.err.flush();
        }
        return false;
    }

    /**
     * Returns true once every event is alive; with no threads registered, the first pass finds all
     * of them alive and returns at once.
     */
    private boolean checkAlive(boolean logStateOnFailure, long threadDeadTimeout) throws InterruptedException, ExecutionException, TimeoutException {
        // Create a List of events and send one event to each thread.  This way
        // we know when each and every thread responds.
        List<CheckAliveEvent> events = new ArrayList<CheckAliveEvent>();

        for (EventThread thread : m_threads) {
            CheckAliveEvent evn = new CheckAliveEvent(thread.getName());
            thread.isAlive(evn);
            events.add(evn);
        }

        // Poll until the timeout expires or all the threads respond.
        long start = System.currentTimeMillis();
        long time = start;
        boolean all_alive = false;

        // Polls every 5 ms. Each thread sets its event alive only when its loop reaches that
        // event, so a stuck thread leaves it false until the timeout.
        while (((time - start) < threadDeadTimeout) && !all_alive) {
            all_alive = true;

            // Confirm that they are all alive
            for (CheckAliveEvent event : events) {
                if (!event.isAlive()) {
                    all_alive = false;
                }
            }

            time = System.currentTimeMillis();

            if (!all_alive) {
                try {
                    // An interrupt during this pause is swallowed and polling continues until the
                    // timeout.
                    Thread.sleep(5L);
                } catch (InterruptedException ignore) {
                }
            }
        }

        if (logStateOnFailure && !all_alive) {
            StringBuilder state = new StringBuilder();

            for (CheckAliveEvent event : events) {
                state.append("  ").append(event.getComponent()).append(" is ")
                        .append(event.isAlive() ? "ALIVE" : "DEAD").append("\n");
            }
            state.append("SYSTEM STACK TRACE:\n");
            state.append(ThreadDumpUtil.getSystemStackTrace());

            // We use a separate log thread here so that if the
            // logger itself is dead we don't block this thread.
            // Then we wait upto 10 seconds before just giving up.

            Future<?> log_future = m_log_executor.submit(() -> {
                System.err.println("THREAD NOT RESPONDING:\n" + state);
                System.err.flush();
                Slf4jLoggerManager.getSystemLogger().error("THREAD NOT RESPONDING:\n" + state);
            });

            // On a TimeoutException the log is abandoned and the failure is still reported.
            try {
                // Waits at most 10 seconds for the log task; a timeout is ignored, while an
                // ExecutionException from the task propagates to the caller.
                log_future.get(10, TimeUnit.SECONDS);
            } catch (TimeoutException ignore) {
            }
        }

        return all_alive;
    }
}
