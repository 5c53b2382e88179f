/*
 * Mutable request for a management DAO, naming a flock config, one target member and a read-only
 * flag; value equality over all three lets an equal later request reuse the same cached DAO.
 */
package com.fennoza.postgres.bean.flock;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;

import java.util.Objects;

/**
 * Asks for a management DAO connected straight to one member rather than to the flock URL. Used
 * as a cache key, so it has value equality.
 */
public class PgDirectManageDaoRequest {

    private PgFlockConfig flock;
    private PgClusterConfig target;
    private boolean readOnly;

    public PgFlockConfig getFlock() {
        return flock;
    }

    public void setFlock(PgFlockConfig flock) {
        this.flock = flock;
    }

    public PgClusterConfig getTarget() {
        return target;
    }

    public void setTarget(PgClusterConfig target) {
        this.target = target;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PgDirectManageDaoRequest that = (PgDirectManageDaoRequest) o;
        // The target compares by id alone, so requests for the same member, flock and mode match
        // even if the member's address changed in between; changing a field after use as a key
        // breaks lookup.
        return readOnly == that.readOnly && Objects.equals(flock, that.flock) && Objects.equals(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flock, target, readOnly);
    }
}
