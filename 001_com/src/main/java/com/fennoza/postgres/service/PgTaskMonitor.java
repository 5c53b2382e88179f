/*
 * In ExternalPgTaskMonitor, succeeded stays false until the process has exited with code zero.
 */
package com.fennoza.postgres.service;

/**
 * A long running PostgreSQL tool (pg_rewind, pg_basebackup) being watched to completion.
 */
public interface PgTaskMonitor {

    void terminate();

    boolean isRunning();

    boolean succeeded();

    String getLog();

    String getDescription();

    String getStatusMessage();
}
