package com.fennoza.utils.events;

import java.util.EventObject;

/**
 * Used by the Keep Alive system to determine if a thread
 * is still alive and processing events. When the thread
 * receives this type of message it is expected to update the
 * alive variable.
 */
public class CheckAliveEvent extends EventObject {
    private String m_component;
    /**
     * Volatile because the event thread sets it while the monitor thread polls it; it stays false
     * until the event is processed.
     */
    private volatile boolean m_alive;

    public CheckAliveEvent(String component) {
        super(component);
        m_component = component;
        m_alive = false;
    }

    public String getComponent() {
        return m_component;
    }

    public boolean isAlive() {
        return m_alive;
    }

    public void setAlive(boolean alive) {
        m_alive = alive;
    }
}
