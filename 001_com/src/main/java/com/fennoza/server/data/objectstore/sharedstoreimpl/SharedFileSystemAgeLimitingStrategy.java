/*
 * Deletes objects older than a set number of days from a shared file system object store on each
 * monitor call, and logs a warning instead of throwing when the deletion fails.
 */
package com.fennoza.server.data.objectstore.sharedstoreimpl;

import com.fennoza.utils.data.objectstore.ObjectStoreStorageStrategy;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class SharedFileSystemAgeLimitingStrategy implements ObjectStoreStorageStrategy<SharedFileSystemObjectStore> {
    /**
     * Age limit in days, used to work out the cutoff instant.
     */
    private long maxAge;

    public SharedFileSystemAgeLimitingStrategy(long days) {
        maxAge = days;
    }

    @Override
    public void doMonitor(SharedFileSystemObjectStore monitoredObjectStore) {
        try {
            // With maxAge 30, the cutoff passed is the instant 30 days before now; a false result
            // only logs a warning.
            if (!monitoredObjectStore.deleteOlderThan(Instant.now().minus(maxAge, ChronoUnit.DAYS))) {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to delete old objects from object store.");
            }
        } catch (Exception exceptionFromDelOldObjStore) {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception while trying to delete old objects from object store.", exceptionFromDelOldObjStore);
        }
    }
}
