/*
 * Mutable value that pairs an encoder UUID with a version string and the SQL timestamp it is
 * scheduled for. equals and hashCode cover all three fields.
 */
package com.fennoza.server.data.model.bean;

import java.sql.Timestamp;
import java.util.UUID;

public class PendingFirmwareUpdate {
    private UUID encoderId;
    private String version;
    private Timestamp scheduled;

    public PendingFirmwareUpdate(UUID encoderId, String version, Timestamp scheduled) {
        this.encoderId = encoderId;
        this.version = version;
        this.scheduled = scheduled;
    }

    public UUID getEncoderId() {
        return encoderId;
    }

    public void setEncoderId(UUID encoderId) {
        this.encoderId = encoderId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Timestamp getScheduled() {
        return scheduled;
    }

    public void setScheduled(Timestamp scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Uses getClass, so a subclass instance never equals a PendingFirmwareUpdate. Each field may
     * be null, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PendingFirmwareUpdate that = (PendingFirmwareUpdate) o;

        if (encoderId != null ? !encoderId.equals(that.encoderId) : that.encoderId != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        return scheduled != null ? scheduled.equals(that.scheduled) : that.scheduled == null;
    }

    /**
     * Folds the three hashes as 961*encoderId + 31*version + scheduled, with a null field counting
     * as 0. With only version "1" set (hash 49), the result is 31*49 = 1519.
     */
    @Override
    public int hashCode() {
        int result = encoderId != null ? encoderId.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (scheduled != null ? scheduled.hashCode() : 0);
        return result;
    }
}
