package com.fennoza.server;

import java.util.function.BooleanSupplier;

/**
 * Handle orderly shutdown of the system. 
 */
public interface ShutDownService {
    /**
     * Register a Runnable to be executed during the shutdown request
     * @param runnable code to be executed during shutdown
     */
    void registerShutdownHook(Runnable runnable);

    /**
     * Register interest to prevent shutdown.
     * 
     * Interested booleans returning false will prevent shutdown.
     * 
     * Interested passing true will NOT prevent the shutdown.
     * 
     * The time to request permission will be indicated in the 
     * constructor {@link TviShutDownService}.
     * 
     * @param interested  BooleanSupplier
     */
    void registerInterest(BooleanSupplier interested);
   
    /**
     * Should be called from within the shutdown hook.
     * This tells the TviShutdownService to being shutdown.
     * The process locks until all interested parties
     * return true or we timeout.
     */
    void shutdownHook();
}
