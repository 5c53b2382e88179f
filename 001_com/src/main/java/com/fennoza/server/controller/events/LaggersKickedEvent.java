package com.fennoza.server.controller.events;

import java.util.EventObject;
import java.util.Set;

/**
 * This event is published to let any player controls know if they were disconnected because they had not been watching
 * a stream for some time.
 */
public class LaggersKickedEvent extends EventObject
{
    public LaggersKickedEvent(Set laggers)
    {
        super(laggers);
    }

    public Set getLaggers()
    {
        // The cast holds because the constructor only accepts a Set.
        return (Set)getSource();
    }
}
