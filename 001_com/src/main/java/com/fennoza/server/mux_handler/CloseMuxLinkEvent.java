/*
 * An event whose source is the MuxLink to close; getLink casts the source back to MuxLink.
 */
package com.fennoza.server.mux_handler;

import java.util.EventObject;

public class CloseMuxLinkEvent extends EventObject {

    public CloseMuxLinkEvent(MuxLink source) {
        super(source);
    }

    public MuxLink getLink() {
        return (MuxLink) getSource();
    }
}
