/*
 * Unchecked; the timed Sync sends of PgMessagingService declare it.
 */
package com.fennoza.postgres.error.cluster;

/**
 * A flock message was not handled in time.
 */
public class PGFlockTimeoutException extends RuntimeException {

    public PGFlockTimeoutException(String message) {
        super(message);
    }
}
