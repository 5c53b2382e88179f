/*
 * Checked exception carrying a Reason; its message is the lowercased reason name, so
 * EXCEEDS_CAPACITY gives "exceeds_capacity".
 */
package com.fennoza.server.configuration.encoder.alarms;

public class ScheduleActionsStoreException extends Exception {
    Reason reason;

    ScheduleActionsStoreException(Reason reason) {
        super(reason.name().toLowerCase());
        this.reason = reason;
    }

    public Reason getReason() {return reason;}

    public enum Reason {
        EXCEEDS_CAPACITY
    }
}
