/*
 * Carries a fixed message; as a PgFlockConfigException subtype it can be caught on its own or with
 * the rest.
 */
package com.fennoza.postgres.error.cluster;

/**
 * The flock management database or its tables do not exist yet.
 */
public class PgFlockNotInitialisedException extends PgFlockConfigException {

    public PgFlockNotInitialisedException() {
        super("Flock management database is not initialised");
    }
}
