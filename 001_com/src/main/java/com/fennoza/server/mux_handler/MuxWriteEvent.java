package com.fennoza.server.mux_handler;

import java.util.EventObject;

/**
 * Write event raised for a mux link.
 */
public class MuxWriteEvent extends EventObject {

    public MuxWriteEvent(MuxLink source) {
        super(source);
    }

    public MuxLink getMuxLink() {
        // The cast cannot fail because the constructor accepts only a MuxLink.
        return (MuxLink) getSource();
    }

}
