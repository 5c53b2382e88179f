package com.fennoza.server.connector;

import com.fennoza.server.session.Session;

/**
 * Interface allowing a connection manager to notify the container a
 * new session has been accepted and initialised.
 *
 */ 
public interface NewSessionListener {
    /**
     * Connector ignores a null session and closes any session it cannot hand to a consumer.
     */
    public void newSession(Session newSession);
}
