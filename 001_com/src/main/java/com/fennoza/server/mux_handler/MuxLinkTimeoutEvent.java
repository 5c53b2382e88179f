/*
 * An event reporting a MuxLink that timed out; getLink casts the source back to MuxLink.
 */
package com.fennoza.server.mux_handler;

import java.util.EventObject;

public class MuxLinkTimeoutEvent extends EventObject {
    
    public MuxLinkTimeoutEvent(MuxLink source) {
        super(source);
    }
    
    public MuxLink getLink() {
        return (MuxLink) getSource();
    }
}
