package com.fennoza.utils.logger;

import com.fennoza.utils.logger.model.beans.AuditLogEntry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.time.Instant;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Used for consolidating and logging Audit log entries.  The first occurrence of an event is logged right away through
 * {@link #log(AuditLogType, Object)}, while repeats of the same type and metadata are only counted in a cache.  A
 * {@link Timer} periodically removes entries that have been idle or held too long, and removing an entry logs a single
 * consolidated entry for its repeats.
 */
public class AuditLog
{
    /** Enum of different types of AuditLog entries.  Each type keeps its own consolidation cache. */
    public enum AuditLogType
    {
        /**
         * Each constant owns its own cache, so adding a type adds another cache of up to
         * AUDIT_CACHE_MAX_SIZE entries, and the cleanup timer scans it too.
         */
        NEW_CONNECTION,
        UNKNOWN_UDP_PACKET,
        SUCCESSFUL_LOGIN,
        UNSUCCESSFUL_LOGIN,
        OPEN_STREAM,
        CLOSE_STREAM,
        FIPS_MODULE_FAILURE,
        PERMISSION_DENIED,
        ALARM_RULE_CHANGE,
        USER_CHANGE,
        GROUP_CHANGE,
        ENCODER_CHANGE,
        KICK_STREAM,
        DOMAIN_CHANGE,
        SYSTEM_CHANGE,
        FAILED_CONNECTION,
        CONNECTION_RATE_TOO_HIGH,
        EXTERNAL_MESSAGE_SENT,
        STREAM_CHANGE,
        TFA_EVENT,
        APP_PASSWORD_EVENT,
        MAIL_TEMPLATE_CHANGE;

        private final Cache<Object, LogCacheEntry> cache;

        private AuditLogType()
        {
            // Runs when the enum class initializes, so the configuration must be loadable by then.
            // A non-numeric size makes Integer.valueOf throw and the enum fails to initialize.
            // Size-based eviction goes through the removal listener as well, so evicted repeats
            // are still logged.
            cache = CacheBuilder.newBuilder().maximumSize(Integer.valueOf(Configuration.getProperty(Configuration.AUDIT_CACHE_MAX_SIZE))).removalListener(new AuditRemovalListener(this)).build();
        }
    }

    /** Single writer object for all AuditLog entries. */
    private static final ObjectWriter WRITER = new ObjectMapper()
                                                        .registerModule(new Jdk8Module())
                                                        .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)
                                                        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                                                        .writer();

    /** Used to log any old entries in the cache when they are removed due an idle time or cache size limits.  */
    private static class AuditRemovalListener implements RemovalListener<Object, LogCacheEntry>
    {
        /** Type of log entry for logging purposes. */
        private AuditLogType logType;

        /**
         * Creates the new removal listener.
         * @param logType Audit entry type for logging purposes.
         */
        public AuditRemovalListener(AuditLogType logType)
        {
            this.logType = logType;
        }

        /** {@inheritDoc} */
        @Override
        public void onRemoval(@Nonnull RemovalNotification<Object, LogCacheEntry> removal)
        {
            LogCacheEntry entry = removal.getValue();

            if(entry != null)
            {
                // The first occurrence was already logged by log(), so the count less one is the
                // number of repeats. Example: four identical events give one immediate entry and
                // one consolidated entry with a count of 3.
                int i = entry.count.get() - 1;

                //we will print the new entry right away if there is a single instance simply to make querying the
                //log easier.  So, we want to log any higher than that.
                if(i > 0)
                    doLog(new AuditLogEntry(i, entry.lastTimestamp, logType, removal.getKey(), entry.firstTimestamp));
            }
        }
    }

    /** Timer that will periodically run to look for old cache entries and remove them. */
    private static final Timer CACHE_CLEANUP_TIMER = new Timer();

    /**
     * Runs once when AuditLog initializes. Timer.schedule rejects a period of zero or less, which
     * would fail class initialization.
     */
    static
    {
        //everything is using primitive MS so we don't have to keep converting to build instants.
        CACHE_CLEANUP_TIMER.schedule(new TimerTask()
        {
            /** How many MS has to pass with no new events being logged before an entry will have to be logged. */
            int idleTime = Integer.valueOf(Configuration.getProperty(Configuration.AUDIT_IDLE_TIME));

            /**
             * How many MS can go past after the first repeated event before the entry is logged to prevent indefinite
             * buffering.
             */
            int maxDelay = Integer.valueOf(Configuration.getProperty(Configuration.AUDIT_MAX_WRITE_DELAY));

            /** {@inheritDoc} */
            @Override
            public void run()
            {
                // Example with the defaults of 5000 ms idle, 15000 ms max delay and a 30000 ms
                // period. An event repeating every second never goes idle, so it is flushed once
                // 15 s have passed since its first repeat. Because the check only runs every 30 s,
                // the flush can come up to 30 s after either threshold.
                try
                {
                    // nanoTime is monotonic, so wall-clock changes don't shift the thresholds. For
                    // example, 5,000,000,000 ns becomes 5000 ms.
                    long now = System.nanoTime() / 1000000l; //get ms from nano
    
                    //iterating over every possible type so we can make sure to look at their caches.
                    Stream.of(AuditLogType.values()).forEach(t -> {
                        // This is a live view of the cache map. Its iteration tolerates the
                        // invalidate calls below without a ConcurrentModificationException.
                        Set<Object> keys = t.cache.asMap().keySet();
    
                        //we are going to basically iterate over the list of keys, grab the value based off of key
                        //and check to see if enough time has gone by since the last recorded write.
                        keys.forEach(key -> {
    
                            //get the entry for the key (will be null if evicted in some manner that already logged)
                            LogCacheEntry entry = t.cache.getIfPresent(key);
    
                            //if the max write delay has elapsed since the first repeated event or the idle time has
                            //elapsed since the last event.
                            if(entry != null && (entry.firstEvent + maxDelay <= now || entry.lastEvent + idleTime <= now))
                                t.cache.invalidate(key); //invalidating the key will call the listeners and perform the logging
                        });
                    });
                }
                catch(Exception e)
                {
                    // Catching here keeps the task scheduled. An exception escaping a TimerTask
                    // would end the Timer thread and stop all later cleanups.
                    Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while performing cache cleanup.", e);
                }
            }
        }, 0l, Integer.valueOf(Configuration.getProperty(Configuration.AUDIT_CACHE_CLEANUP_TIMER_PERIOD)));
    }

    /**
     * Logs an auditable event to the audit log.  The first event for a type and metadata pair is logged immediately
     * since having the initial entry in the audit log is far more useful than a consolidated start and end on one of
     * possibly hundreds of entries.  Repeats are counted and logged as one consolidated entry when the cache entry is
     * removed after an idle or max time.
     *
     * @param logType The type of log can automatically be mapped to an entry type for querying.  The same type is
     * expected to produce the same information so as to allow proper consolidation.
     * @param metadata Identifies the event within its type for consolidation and is returned in the audit log as is.
     * Generally the metadata necessary to make the event distinct, like an IP.
     */
    public static void log(AuditLogType logType, Object metadata)
    {
        try
        {
            // Metadata is the cache key, so consolidation relies on its equals and hashCode, and
            // it must not be null. Concurrent first calls for the same key receive the same entry.
            LogCacheEntry entry = logType.cache.get(metadata, () -> new LogCacheEntry());

            // getAndIncrement returns the previous count, so exactly one caller sees 0 for each
            // life of the entry, and an entry recreated after removal starts at 0 again.
            int count = entry.count.getAndIncrement();

            entry.lastEvent = System.nanoTime() / 1000000; //get ms time
            entry.lastTimestamp = Instant.now();

            //if this is the first try in after either the initial creation or a deletion of the entry, simply do a straight
            //log for the initial entry that different from the consecutive summary logs.  This makes querying for the same
            //initial event that would still occur without consolidation possible, and also keeps the first in any consolidation
            //chain making certain things like searching easier both consolidated and non-consolidated.
            if(count == 0)
            {
                // Only the first occurrence is written immediately. Later repeats are only counted
                // until the entry is removed.
                doLog(new AuditLogEntry(logType, metadata, entry.lastTimestamp));
            }
            //if this was not the initial entry, do consolidation work for if the entry is removed
            else if(count == 1)
            {
                // A count of 1 means this is the first repeat. It starts the max-write-delay
                // window, and later repeats update only the last-event fields.
                entry.firstEvent = entry.lastEvent; //this one matters for calculating the max write delay
                entry.firstTimestamp = entry.lastTimestamp;
            }
        }
        catch(ExecutionException e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Error creating consolidation cache entry.", e);
            // If the cache fails, the event is still written, just without consolidation.
            doLog(new AuditLogEntry(logType, metadata, Instant.now())); //logging entry anyway
        }
    }

    /**
     * Actually performs the logging operation and logs any exception thrown to the system log.
     * @param metadata The metadata to write.
     */
    private static void doLog(AuditLogEntry metadata)
    {
        try
        {
            // The JSON is passed as an argument rather than as the format string, so any "{}"
            // inside it is not treated as an SLF4J placeholder.
            Slf4jLoggerManager.getAuditLogger().info("{}", WRITER.writeValueAsString(metadata));
        }
        catch(Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while logging to audit log.", e);
        }
    }

    /** Cache entry used to track information about past audit events for consolidation. */
    private static class LogCacheEntry
    {
        /** Instant that the first repeated event occurred. */
        public Instant firstTimestamp;

        /** Instant that the last event occurred. */
        public Instant lastTimestamp;

        /**
         * MS time that the first repeated event occurred after the entry was created.  Used for checking the max
         * write delay.  Primitive comparisons are used because it's easier than dealing with time differences.
         */
        public long firstEvent = 0;

        /**
         * MS time that the last event occurred.  Used for checking idle time.
         * Primitive comparisons are used because it's easier than dealing with time differences.
         */
        public long lastEvent;

        /** Number of times the same event has been logged. */
        public AtomicInteger count = new AtomicInteger();
    }
}
