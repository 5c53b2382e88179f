package com.fennoza.utils.events;

import java.util.EventObject;

/**
 * Event used to execute a Runnable on the Event Thread
 * <p>
 */
public class ExecRunnableEvent extends EventObject {

    public ExecRunnableEvent(Runnable r) {
        super(r);
    }

    public Runnable getRun() {
        // The source is always the constructor's Runnable, so this cast holds.
        return (Runnable)getSource();
    }
}
