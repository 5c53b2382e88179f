package com.fennoza.protocol.limit;

import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tasks wait in a bounded queue and a single timer thread runs one per tick, so queued tasks never
 * run concurrently with each other.
 */
public class LeakyBucketRateLimiter implements RateLimiter {

    private final LinkedBlockingQueue<Runnable> bucket;
    private final AtomicBoolean dropping = new AtomicBoolean(false);
    private final AtomicLong dropped = new AtomicLong(0);

    private final Runnable dropMeter;

    private static Object AUDIT_LOG_METADATA = new Object();

    /**
     * Create a leaky bucket rate limiter to limit the connection rate into this server.
     *
     * @param size
     *            The size of the bucket. Once the bucket is full the next inserted task will not
     *            be accepted.
     * @param drainRatePerSecond
     *            How many tasks to drain from the bucket per second
     * @param dropMeter
     *            A runnable that is called every time a task is dropped
     */
    public LeakyBucketRateLimiter(int size, int drainRatePerSecond, Runnable dropMeter) {
        this.dropMeter = dropMeter;
        // Integer division: a rate of 3 gives a 333 ms period. A rate of 0 throws
        // ArithmeticException, and a rate above 1000 or below 1 gives a period the scheduler
        // rejects.
        long drainPeriod = 1000L / drainRatePerSecond;
        // size must be at least 1 or the queue constructor throws.
        bucket = new LinkedBlockingQueue<>(size);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::drain, drainPeriod, drainPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Add a task to the limiter
     *
     * @return True if the task was accepted, false if it was dropped
     */
    @Override
    public boolean queue(Runnable task) {
        boolean result = bucket.offer(task);
        if (!result) {
            dropping.compareAndSet(false, true);

            dropped.incrementAndGet();

            // Runs on the caller's thread once for every dropped task.
            dropMeter.run();
        } else if (dropping.compareAndSet(true, false)) {
            // Logged only on the first accepted task after a run of drops. getAndSet reports the
            // count and resets it to zero.
            Slf4jLoggerManager.getSystemLogger().warn("Dropped {} new connections because connection rate is too high.", dropped.getAndSet(0));
            AuditLog.log(AuditLog.AuditLogType.CONNECTION_RATE_TOO_HIGH, AUDIT_LOG_METADATA);
        }
        return result;
    }

    private void drain() {
        Runnable task = bucket.poll();
        if (task != null) {
            // Runs on the timer thread. A slow task delays later drains. An exception here is
            // logged so the executor keeps running later drains.
            try {
                task.run();
            } catch (RuntimeException e) {
                Slf4jLoggerManager.getSystemLogger().warn("Queued task failed.", e);
            }
        }
    }
}
