/*
 * Unchecked base of the flock configuration errors; its subtypes let callers single out a missing
 * ACL or an uninitialised database.
 */
package com.fennoza.postgres.error.cluster;

/**
 * Reading, writing or applying the shared flock configuration failed.
 */
public class PgFlockConfigException extends RuntimeException {

    public PgFlockConfigException(String message) {
        super(message);
    }

    public PgFlockConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
