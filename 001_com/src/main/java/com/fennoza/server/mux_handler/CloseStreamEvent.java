package com.fennoza.server.mux_handler;

import java.util.EventObject;

/**
 * Event carrying the mux link and the type of the stream to close, so that an audio
 * and a video close can be told apart.
 */
public class CloseStreamEvent extends EventObject {

    private MuxLink m_link;
    private int m_stream_type;

    public CloseStreamEvent(MuxLink source, int stream_type) {
        super(source);
        // The link is kept in a typed field as well, so getLink needs no cast.
        m_link = source;
        m_stream_type = stream_type;
    }

    public MuxLink getLink() {
        return m_link;
    }

    /**
     * This is the stream type given at construction, not a stream index.
     */
    public int getStream() {
        return m_stream_type;
    }
}
