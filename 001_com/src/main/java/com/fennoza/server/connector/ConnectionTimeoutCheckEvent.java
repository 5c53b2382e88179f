package com.fennoza.server.connector;

import java.util.EventObject;

/**
 * This event is passed down from the timer task processor to the connector to
 * indicate that it may wish to check on all its timed-out connections.
 *
 */
public class ConnectionTimeoutCheckEvent extends EventObject {

    private ConnectionManager connectionManager;

    /**
     * The manager is both the event source and this field. processConnectionTimeoutCheck reads
     * only the field, so setConnectionManager changes which manager gets checked.
     */
    public ConnectionTimeoutCheckEvent(ConnectionManager manager) {
        super(manager);
        setConnectionManager(manager);
    }

    /**
     * @return the connectionManager
     */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * @param connectionManager the connectionManager to set
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
}
