/*
 * Carries the SessionToken of an allowed connection to the connector's event queue.
 */
package com.fennoza.server.connector;

import com.fennoza.server.session.SessionToken;

import java.util.EventObject;

public class AllowConnectionEvent extends EventObject {

    public AllowConnectionEvent(SessionToken source) {
        super(source);
    }
}
