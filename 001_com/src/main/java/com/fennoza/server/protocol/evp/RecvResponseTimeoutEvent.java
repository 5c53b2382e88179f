/*
 * Event whose source is a message key; getMsgKey returns it cast back to String.
 */
package com.fennoza.server.protocol.evp;

import java.util.EventObject;

public class RecvResponseTimeoutEvent extends EventObject {
    public RecvResponseTimeoutEvent(String source) {
        super(source);
    }
    public String getMsgKey() {
        return ((String)getSource());
    }
}
