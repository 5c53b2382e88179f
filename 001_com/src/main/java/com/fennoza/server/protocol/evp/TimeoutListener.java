/*
 * Schedules receive and send timeouts for a message key, returning tasks the caller can cancel.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.utils.events.EventTimerTask;

public interface TimeoutListener {
    public EventTimerTask scheduleRecvTimeout(String msgKey, int interval);
    public EventTimerTask scheduleSendTimeout(String msgKey, int interval);
}
