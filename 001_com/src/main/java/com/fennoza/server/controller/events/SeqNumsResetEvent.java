package com.fennoza.server.controller.events;

import com.fennoza.server.protocol.id.StreamID;

import java.util.EventObject;

/**
 * This event indicates that the sequence numbers of a data stream are to be reset.
 */
public class SeqNumsResetEvent extends EventObject
{
    public SeqNumsResetEvent(StreamID vid)
    {
        super(vid);
    }
    
    /**
     * The cast holds because the constructor only accepts a StreamID.
     */
    public StreamID getStreamID() { return (StreamID)getSource(); }
}
