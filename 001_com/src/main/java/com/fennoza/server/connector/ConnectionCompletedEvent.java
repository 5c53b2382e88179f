package com.fennoza.server.connector;

import java.util.EventObject;

/**
 * Indicates that a connection has been completed with the source :
 * SessionToken
 *
 */
public class ConnectionCompletedEvent extends EventObject {

    /**
     * The source must be a SessionToken, because processConnectionCompleted casts it unchecked.
     */
    public ConnectionCompletedEvent(Object source) {
        super(source);
    }
}
