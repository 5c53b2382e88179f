package com.fennoza.utils.events;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.EventObject;
import java.util.TimerTask;

/**
 * Object extends TimerTask to provide for repeating
 * timer events that change the state of the system.
 * <p>
 * This class has members m_listener and m_event.  m_listener
 * is the EventThread that handles the Event after it is triggered.
 * <p>
 * When the timer fires, the event is added to the queue of
 * the registered listener.
 * <p>
 */
public class EventTimerTask extends TimerTask {
    private EventTimerTaskListener m_listener;
    private EventObject m_event;

    /**
     * Constructor.
     * <p>
     * Will throw an IllegalArgumentException if either of these
     * are null.
     *
     * @param listener Registered listener of event.
     * @param event    Event to add
     */
    public EventTimerTask(EventTimerTaskListener listener, EventObject event) {
        // Rejecting nulls here means run() and equals() always see both fields set.
        if (listener == null || event == null) {
            throw new IllegalArgumentException("Invalid args to EventTimerTask");
        }

        m_listener = listener;
        m_event = event;
    }

    public EventObject getEvent() {
        return m_event;
    }

    /**
     * Implemented to start a new event to be executed in the
     * selector of the given listener.
     * <p>
     */
    @Override
    public void run() {
        if (m_listener == null || m_event == null) {
            throw new IllegalArgumentException("Invalid args to EventTimerTask.run");
        }

        try {
            // Caught because an exception escaping a TimerTask kills the Timer thread and cancels
            // every other task on it.
            m_listener.addEvent(m_event);
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown calling event listener.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        //  Compare addresses
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventTimerTask that = (EventTimerTask) o;

        // Tasks are equal when listener and event are equal, so separately scheduled tasks for the
        // same pair compare equal.
        if (m_listener != null ? !m_listener.equals(that.m_listener) : that.m_listener != null) {
            return false;
        }
        return !(m_event != null ? !m_event.equals(that.m_event) : that.m_event != null);

    }

    @Override
    public int hashCode() {
        int result = (m_listener != null ? m_listener.hashCode() : 0);
        // The hash combines the same two fields, matching equals.
        result = 31 * result + (m_event != null ? m_event.hashCode() : 0);
        return result;
    }
}
