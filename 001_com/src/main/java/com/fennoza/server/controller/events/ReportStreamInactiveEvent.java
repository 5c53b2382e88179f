package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event is used to tell control sessions that a stream is no longer active.
 */
public class ReportStreamInactiveEvent extends EventObject
{
    private StreamID m_stream_id;
    private ControlID m_control_id;
    
    /**
     * Creates a new ReportStreamInactiveEvent
     * @param stream_id the stream that is no longer active
     * @param control_id the control that needs to be notified
     */
    public ReportStreamInactiveEvent(StreamID stream_id, ControlID control_id)
    {
        // The stream is both the source and the stored field, so a null stream fails here.
        super(stream_id);
        this.m_stream_id = stream_id;
        // The control to notify is kept separately, because the source is the stream and not the
        // control.
        this.m_control_id = control_id;
    }
    
    /**
     * Returns the stream that is no longer active
     */
    public StreamID getStreamID() {
        return m_stream_id;
    }
    
    /**
     * Returns the control to be notified
     */
    public ControlID getControlID() {
        return m_control_id;
    }
}
