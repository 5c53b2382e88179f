package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event decides whether to close a control session because no activity has been received from
 * the client for a while.
 */
public class InactiveControlSessionCheckEvent extends EventObject
{
    private long m_time = 0;
    private StreamID m_stream_id = null;
    
    /**
     * Creates a new event that signifies the start of an the inactive control check state. 
     * @param control_id the source of the event
     * @param stream_id the stream this control may be watching
     * @param start the start time of the process
     */
    public InactiveControlSessionCheckEvent(ControlID control_id, StreamID stream_id, long start)
    {
        // The control id is the source; the cast in getControlID holds because only a ControlID is
        // accepted here.
        super(control_id);
        // The start time comes from the caller, not the clock, so it may predate this event.
        this.m_time = start;
        // Stored as given, null included.
        this.m_stream_id = stream_id;
    }
    
    /** @return the control id generating this event */
    public ControlID getControlID() { return (ControlID)getSource(); }
    
    /** @return the stream this control may be watching */
    public StreamID getStreamID() { return m_stream_id; }
    
    /** @return the start time of the process */
    public long getStartTime() { return m_time; }
}
