/*
 * Wraps any event object together with the control session it is meant for. The session is kept
 * both as the event source and in its own field, and each getter returns its value as stored.
 */
package com.fennoza.server.controller.events;

import com.fennoza.server.controller.ControlSession;

import java.util.EventObject;

/**
 * Wraps an event scheduled for a control session.
 */
public class ScheduledControlSessionEvent extends EventObject
{
    private ControlSession m_session;
    private EventObject m_event;
    
    public ScheduledControlSessionEvent(ControlSession session, EventObject event)
    {
        super(session);
        this.m_session = session;
        this.m_event = event;
    }
    
    public EventObject getEvent() { return m_event; }
    
    public ControlSession getSession() { return m_session; }
}
