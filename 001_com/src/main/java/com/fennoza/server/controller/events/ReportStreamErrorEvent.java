package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event is generated when a data stream encounters an error.
 */
public class ReportStreamErrorEvent extends EventObject
{
    private StreamID m_stream_id;
    private ControlID m_client_id;
    
    /**
     * Creates a new ReportStreamErrorEvent
     * @param stream_id the stream that reported the error
     * @param client_id the client concerned
     */
    public ReportStreamErrorEvent(StreamID stream_id, ControlID client_id)
    {
        // The stream is both the source and the stored field. A null stream is rejected by
        // EventObject before any field is set.
        super(stream_id);
        this.m_stream_id = stream_id;
        // The client id is stored as given and may be null.
        this.m_client_id = client_id;
    }
    
    /**
     * Returns the stream that reported the error
     */
    public StreamID getStreamID() { return m_stream_id; }
    
    /**
     * Returns the client concerned
     */
    public ControlID getClientID() { return m_client_id; }
}
