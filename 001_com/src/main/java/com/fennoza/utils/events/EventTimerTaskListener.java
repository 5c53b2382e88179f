package com.fennoza.utils.events;

import java.util.EventObject;

/**
 * Object used to add event to listener thread on
 * event firing.
 * <p>
 * EventThread objects implement this.
 * <p>
 */
public interface EventTimerTaskListener {
    /**
     * Called on the Timer thread, not on the listener's own thread.
     */
    void addEvent(EventObject event);
}
