/*
 * Runs an orderly shutdown in two phases, both started from shutdownHook. First it repeatedly
 * polls the registered BooleanSuppliers, sleeping retryTime milliseconds between polls, until all
 * return true or timeoutPeriod milliseconds have passed. Then it starts every registered Runnable
 * at once on the default async executor. It waits for them within one gracePeriod budget that all
 * hooks share. Registration is synchronized, but both phases read the collections without that
 * lock.
 */
package com.fennoza.server;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

/**
 * Handle an ordered shutdown of the system. 
 */
public class TviShutDownService implements ShutDownService{
    
    private Logger logger = Slf4jLoggerManager.getSystemLogger();
    /**
     * Milliseconds for all hooks together, not per hook.
     */
    private final long gracePeriod; 
    /**
     * Milliseconds measured from the start of the polling phase.
     */
    private final long timeoutPeriod;
    private final long retryTime;
    
    /**
     * Supplied by the caller and added to by registerShutdownHook, so the collection must support
     * add.
     */
    private Collection<Runnable> registeredHooks;
    private Collection<BooleanSupplier> interested;
    
    /**
     * Create the wrapper to protect resources in TVI from being prematurely 
     * shutdown. 
     *  
     * @param registeredHooks  {@link Collection}<Runnable>  
     * @param gracePeriod {@link Long}  The grace period allowed for hooks to complete their shutdown tasks
     * @param timeoutPeriod {@link Long} The time we'll wait for permission to shutdown
     * @param retryTime    {@link Long} The time to wait between retries for interested permission
     */
    
    TviShutDownService( Collection<Runnable> registeredHooks, long gracePeriod, long timeoutPeriod, long retryTime ){
        this.registeredHooks = registeredHooks;
        
        // Starts empty, so with no registered suppliers shutdown is allowed on the first check.
        interested   = new ArrayList<>();
        
        this.gracePeriod  = gracePeriod;
        this.timeoutPeriod = timeoutPeriod;
        this.retryTime     = retryTime;
        
    }
    
    /**
     * Register a Runnable to be executed during the shutdown request
     * @param runnable code to be executed during shutdown
     */
    
    public synchronized void registerShutdownHook( Runnable runnable ){
        registeredHooks.add( runnable );
    }
    
    /**
     * Register interest to prevent shutdown.
     * 
     * Interested booleans returning false will prevent shutdown.
     * 
     * Interested passing true will NOT prevent the shutdown.
     * 
     * The time to request permission will be indicated in 
     * constructor {@link TviShutDownService}
     * 
     * @param interested  BooleanSupplier
     */
    public synchronized void registerInterest( BooleanSupplier interested ) {
        this.interested.add( interested );
    }
    
    /**
     * Should be called from within the shutdown hook.
     * This tells the TviShutdownService to being shutdown.
     * The process locks until all interested parties 
     * return true or we timeout.
     */
    public void shutdownHook(){
        
        requestShutdown(); // lock until all parties return true or until we timeout.
        
        // Runs only after polling ends, whether the parties agreed or the timeout expired.
        runHooks();
        
    }
    
    private void requestShutdown(){
        long startTime = System.currentTimeMillis();
        
        // Consent is checked before the timeout, so the timeout message appears only when the
        // parties still block. For example, timeout 10000 and retry 1000 give about ten polls.
        while( !canShutdown() && !timedOut( startTime )){
            try {
                logger.info( "TviShutdownService:: waiting on interested parties." );
                Thread.sleep( retryTime );
            } catch (Exception e){}
        }
    }
    
    private boolean canShutdown(){
        // Reduce has no short-circuit, so every supplier is called on each poll even after one
        // returns false. The seed true makes an empty list allow shutdown.
        boolean canShutdown = interested.stream().map( BooleanSupplier::getAsBoolean )
                                                 .reduce( true, ( acc, verdict) -> acc && verdict );
        
        logger.info( "TviShutdownService:: {}", canShutdown ? "interested parties are NOT blocking shutdown" : "interested parties are blocking shutdown" );
        
        return canShutdown;
    }
    
    private boolean timedOut( long startTime ) {
        // The comparison is >=, so a zero timeout expires on the first check that finds shutdown
        // still blocked.
        boolean result = ( System.currentTimeMillis() - startTime ) >= timeoutPeriod;
        if ( result ){
            logger.info("TviShutdownService:: Shut down request has timed out. Forcing shutdown" );
        }
        return result;
    }
    
    private void runHooks() {
        logger.info( "TviShutdownService:: starting to shut down");
        
        if ( registeredHooks.size() > 0 ){
            
            logger.info( "TviShutdownService:: calling hooks" );
            
            List<CompletableFuture> futures = new ArrayList<>();
            
            // runAsync with no executor uses the common fork-join pool. All hooks start before any
            // is awaited, so they run concurrently in no fixed order.
            registeredHooks.forEach( hook -> futures.add(  CompletableFuture.runAsync( hook ) ) );
            
            logger.info( "TviShutdownService:: giving hooks a chance to complete ..." );
            
            // One start time for all futures is what makes the grace period a shared budget.
            long startTime = System.currentTimeMillis();
            
            futures.forEach( future -> {
                try {
                    // For example, with grace 5000, if the first hook takes 3000 ms, the next get
                    // waits at most 2000 ms. Once the budget is spent, get(0) succeeds only for
                    // hooks that have already finished.
                    future.get( getRemainingGracePeriod( startTime ), TimeUnit.MILLISECONDS);
                } catch ( ExecutionException | InterruptedException | TimeoutException e) {
                    // A hook that fails or times out is only logged and is not cancelled. The
                    // remaining futures are still awaited.
                    logger.info( "TviShutdownService:: Exception thrown while completing hook ", e);
                }
            } );
        } else {
            logger.info( "TviShutdownService:: no registered hooks to call" );
        }
    }
    
    private long getRemainingGracePeriod( long startTime ) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        
        // Clamped at zero so the timeout passed to get is never negative.
        return elapsedTime >= gracePeriod ? 0 : ( gracePeriod - elapsedTime );
    }
}
