/*
 * Callers poll isExpired and isRunning; no callback is offered.
 */
package com.fennoza.postgres.service;

/**
 * A timer that fires unless it is reset or cancelled in time.
 */
public interface PgWatchdog {

    void reset();

    void cancel();

    boolean isExpired();

    boolean isRunning();
}
