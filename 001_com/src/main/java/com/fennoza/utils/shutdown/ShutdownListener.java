package com.fennoza.utils.shutdown;

/**
 *  Any class can implement this interface and it will get *very*
 *  close to the end of this JVMs lifetime.
 *
 */
public interface ShutdownListener {

    /**
     * This method will be called on a sperate thread and
     * the lifetime of this process may be limited and unknown.
     * Do all finalization processing here in a reasonable fashion.
     */
    void proccessShutdown();
}
