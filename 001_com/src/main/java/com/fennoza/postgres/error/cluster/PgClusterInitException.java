/*
 * Unchecked, so callers need not catch it; the two-argument constructor keeps the underlying
 * failure as the cause.
 */
package com.fennoza.postgres.error.cluster;

/**
 * Setting up a local cluster (initdb, join, keys, HBA) failed.
 */
public class PgClusterInitException extends RuntimeException {

    public PgClusterInitException(String message) {
        super(message);
    }

    public PgClusterInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
