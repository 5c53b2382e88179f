/*
 * Unchecked, so callers need not catch it; the two-argument constructor keeps the tool's
 * underlying failure as the cause.
 */
package com.fennoza.postgres.error.cluster;

/**
 * A PostgreSQL tool run against the local cluster (pg_ctl, psql, pg_dumpall ...) failed.
 */
public class PgClusterProcessException extends RuntimeException {

    public PgClusterProcessException(String message) {
        super(message);
    }

    public PgClusterProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
