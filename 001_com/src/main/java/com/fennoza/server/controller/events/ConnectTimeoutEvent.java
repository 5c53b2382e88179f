package com.fennoza.server.controller.events;

import java.util.EventObject;

/**
 * A player has failed to connect to a stream in time.
 */
public class ConnectTimeoutEvent extends EventObject
{
    private int m_timeout = 0;
    private long m_start = 0;

    /**
     * Creates a new ConnectTimeoutEvent.
     * @param session_id the player session id.
     * @param timeout the timeout of the stream
     */
    public ConnectTimeoutEvent(int session_id, int timeout)
    {
        // The int session id is autoboxed to an Integer, which getSessionID casts back.
        super(session_id);
        m_timeout = timeout;
        // The start is taken at construction, so remaining time counts from when the event was
        // created.
        m_start = System.currentTimeMillis();
    }

    /**
     * Get the sessionID this event is for.
     * @return the session id
     */
    public Integer getSessionID()
    {
        return (Integer) getSource();
    }

    /**
     * Returns the timeout associated with the request.
     * @return the connect timeout
     */
    public int getTimeOut()
    {
        return m_timeout;
    }

    /**
     * Get the start time of this request
     * @return the start time in ms.
     */
    public long getStartTime()
    {
        return m_start;
    }

    /**
     * Returns the amount of time remaining for this request.
     * @return the amount of time remaining.
     */
    public long getTimeRemaining()
    {
        // The result goes negative once the timeout has passed. For example, a timeout of 5000
        // with 6200 ms elapsed gives -1200.
        long elapsed = (System.currentTimeMillis() - m_start);
        return  (m_timeout - elapsed);
    }
}
