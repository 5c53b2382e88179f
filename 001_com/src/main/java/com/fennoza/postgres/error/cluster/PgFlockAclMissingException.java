/*
 * A PgFlockConfigException subtype, so handlers of the general case also catch it; it keeps the
 * SQLException that reported the refusal.
 */
package com.fennoza.postgres.error.cluster;

import java.sql.SQLException;

/**
 * The server refused the connection through pg_hba.conf: this host has no ACL in the flock.
 */
public class PgFlockAclMissingException extends PgFlockConfigException {

    public PgFlockAclMissingException(String message, SQLException cause) {
        super(message, cause);
    }
}
