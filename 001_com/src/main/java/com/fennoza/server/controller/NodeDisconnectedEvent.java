/*
 * Package-private event whose only payload is the UUID passed in, returned later by getSource.
 */
package com.fennoza.server.controller;

import java.util.EventObject;
import java.util.UUID;

/**
 * Node Disconnected Event
 */
class NodeDisconnectedEvent extends EventObject {

    public NodeDisconnectedEvent(UUID encoderId) {
        super(encoderId);
    }

}
