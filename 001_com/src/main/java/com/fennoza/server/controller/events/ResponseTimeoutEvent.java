package com.fennoza.server.controller.events;

import com.fennoza.server.controller.ControlSession;

import java.util.EventObject;

/**
 * Creates a state that clears command requests for which a response has not been received.
 */
public class ResponseTimeoutEvent extends EventObject
{
    private String m_key = null;
    private boolean m_keep_alive = false;
    
    /**
     * Creates a new ResponseTimeoutEvent
     * @param source the controlSession object
     * @param seq_notation the key of the request being checked
     * @param keep_alive true if this is a keep-alive timeout
     */
    public ResponseTimeoutEvent(ControlSession source, String seq_notation, boolean keep_alive)
    {
        // The session is the source. getSession casts it back, which holds because only a
        // ControlSession is accepted here.
        super(source);
        // The sequence notation is stored unchanged as the key that getKey returns.
        this.m_key = seq_notation;
        // Separates keep-alive timeouts from ordinary command timeouts.
        this.m_keep_alive = keep_alive;
    }
    
    /**
     * Gets the requesting control session this is created for
     */
    public ControlSession getSession() {
        return (ControlSession)getSource();
    }
    
    /**
     * Returns the key of the request
     */
    public String getKey() {
        return m_key;
    }
    
    /**
     * Returns true if this is a keep-alive timeout
     */
    public boolean isKeepAlive() {
        return m_keep_alive;
    }
}
