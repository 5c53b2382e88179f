/*
 * Schedules EventObjects onto EventTimerTaskListeners through a java.util.Timer. Each
 * scheduleEvent variant wraps the listener and event in an EventTimerTask, hands it to the
 * matching Timer method, and returns the task so the caller can cancel it, or returns null when
 * scheduling failed. When the task fires on the timer's thread, it only queues the event with the
 * listener, so the work itself runs on the listener's thread. The timer supplier is kept so
 * cancelAllEvents can replace a cancelled timer with a new one.
 */
package com.fennoza.utils.events;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Date;
import java.util.EventObject;
import java.util.Timer;
import java.util.function.Supplier;

public class TimerTaskManager {
    /**
     * Kept after construction so cancelAllEvents can build a fresh Timer.
     */
    protected Supplier<Timer> m_timer_constructor;
    protected Timer m_timer;

    protected TimerTaskManager(Supplier<Timer> timerConstructor) {
        m_timer_constructor = timerConstructor;
        m_timer = m_timer_constructor.get();
    }

    public EventTimerTask scheduleEvent(EventTimerTaskListener listener, EventObject event, Date time) {

        // A null listener returns null before any task is built; a null event makes the
        // EventTimerTask constructor throw IllegalArgumentException, which the catch below also
        // turns into a null return.
        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            // Runs once at the given time; a time already in the past runs the task at once.
            m_timer.schedule(task, time);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public EventTimerTask scheduleEvent(EventTimerTaskListener listener, EventObject event, Date firstTime, long period) {

        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            // Fixed-delay: each repeat is timed from when the previous run actually happened, so a
            // late run shifts all later ones.
            m_timer.schedule(task, firstTime, period);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public EventTimerTask scheduleEvent(EventTimerTaskListener listener, EventObject event, long delay) {
        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            // A negative delay throws IllegalArgumentException, which is logged and returned as
            // null.
            m_timer.schedule(task, delay);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public EventTimerTask scheduleEvent(EventTimerTaskListener listener, EventObject event, long delay, long period) {
        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            // A negative delay, or a period of zero or less, throws IllegalArgumentException.
            m_timer.schedule(task, delay, period);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public EventTimerTask scheduleEventAtFixedRate(EventTimerTaskListener listener, EventObject event, Date firstTime, long period) {
        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            // Fixed-rate: runs are timed from firstTime, so after a stall the timer fires the
            // missed runs in quick succession; with a 1000 ms period and a 3 s stall, about three
            // runs fire back to back.
            m_timer.scheduleAtFixedRate(task, firstTime, period);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public EventTimerTask scheduleEventAtFixedRate(EventTimerTaskListener listener, EventObject event, long delay, long period) {
        if (m_timer == null || listener == null) {
            return null;
        }

        try {
            EventTimerTask task = new EventTimerTask(listener, event);
            m_timer.scheduleAtFixedRate(task, delay, period);
            return task;
        } catch (IllegalArgumentException iae) {
            Slf4jLoggerManager.getSystemLogger().warn("time.getTime() was negative", iae);
        } catch (IllegalStateException ise) {
            Slf4jLoggerManager.getSystemLogger().warn("task was already scheduled or cancelled, timer was cancelled, or timer thread terminated", ise);
        }
        return null;
    }

    public void cancelAllEvents() {
        if (m_timer == null) {
            return;
        }
        // Timer.cancel drops every task scheduled on this timer, and a cancelled Timer cannot
        // schedule again, so a new one from the supplier replaces it; tasks scheduled earlier do
        // not run again.
        m_timer.cancel();
        m_timer = m_timer_constructor.get();
    }
}
