package com.fennoza.server.sender;

import java.util.EventObject;

/**
 * Notifies listeners that they are closing and
 * not receiving any more events
 */

public class VideoStreamClosedEvent
    extends EventObject
{
    /**
     * Constructor
     * @param source The event source object
     */

    public VideoStreamClosedEvent(Object source)
    {
        // EventObject throws IllegalArgumentException when the source is null.
        super(source);
    }
}
