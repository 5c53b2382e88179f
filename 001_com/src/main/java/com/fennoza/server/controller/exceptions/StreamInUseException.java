package com.fennoza.server.controller.exceptions;

import com.fennoza.server.protocol.id.ControlID;

/**
 * Thrown when a request is made for a stream that is already in use.
 */
public class StreamInUseException extends java.lang.Exception 
{ 
    private ControlID m_current_client;

    /**
     * Creates a new StreamInUseException
     * @param control_id the current controller of the stream
     */
    public StreamInUseException(ControlID control_id) 
    { 
        // String concatenation prints "null" for a missing control id rather than failing.
        super("The data stream is already in use by: "+control_id);
        // Kept so the caller can report which control currently holds the stream.
        this.m_current_client = control_id;
    }
    
    /**
     * Returns the control that currently owns the stream.
     * @return the control session id
     */
    public ControlID getCurrentClient() {
        return m_current_client;
    }
}
