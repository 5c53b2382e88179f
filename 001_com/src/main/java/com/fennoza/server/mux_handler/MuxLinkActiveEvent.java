/*
 * An event signalling that a mux link is active; its source is a new plain Object, not a link.
 */
package com.fennoza.server.mux_handler;

import java.util.EventObject;

public class MuxLinkActiveEvent extends EventObject {
    
    public MuxLinkActiveEvent() {
        super(new Object());
    }
}
