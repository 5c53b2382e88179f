/*
 * Declares the single operation a rate limiter offers: queue a task, and report whether it was
 * accepted.
 */
package com.fennoza.protocol.limit;

public interface RateLimiter {
    boolean queue(Runnable task);
}
