/*
 * Decides when the shared object store counts as full, using whole-percent high and low water
 * marks on used = (total - usable) * 100 / total, truncated. doMonitor sets full above the high
 * mark and asks the store to reclaim space. isFull is called before each add and between
 * deletions, and it keeps the flag set until usage falls to the low mark.
 */
package com.fennoza.server.data.objectstore.sharedstoreimpl;

import com.fennoza.utils.data.objectstore.ObjectStoreStorageStrategy;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import org.apache.commons.io.FileUtils;
import java.io.IOException;

public class SharedFileSystemSpaceLimitingStrategy
    implements ObjectStoreStorageStrategy<SharedFileSystemObjectStore> {
  private long highWater;
  private long lowWater;

  private boolean full = false;

  public SharedFileSystemSpaceLimitingStrategy(long highWater, long lowWater) {
    this.highWater = highWater;
    this.lowWater = lowWater;
  }

  @Override
  public void doMonitor(SharedFileSystemObjectStore objectStore) {
    try {
      final long totalStoreSize = objectStore.getTotalStoreSize();
      long totalAvailable = objectStore.getTotalStoreAvailable();

      // With 1000 total and 150 usable bytes this is 850 * 100 / 1000 = 85.
      long percentUsed = ((totalStoreSize - totalAvailable) * 100) / totalStoreSize;

      if (percentUsed > highWater) {
        full = true;

        // Bytes to free so that usable space reaches (100 - lowWater)% of the total: with 1000
        // total, lowWater 70 and 150 usable, 1000 - 700 = 300 and 300 - 150 = 150; used only in
        // the log.
        final long usedOver = totalStoreSize - ((totalStoreSize * lowWater) / 100);
        final long reclaim = usedOver - totalAvailable;

        Slf4jLoggerManager.getSystemLogger()
            .warn(
                "Object store above high water mark, attempting to reclaim '{}': {}% > {}%",
                FileUtils.byteCountToDisplaySize(reclaim), percentUsed, highWater);

        // A true result from reclaimSpace clears the flag even if usage is still above the low
        // mark; the next isFull call recomputes it against the high mark.
        full = !objectStore.reclaimSpace();
        totalAvailable = objectStore.getTotalStoreAvailable();
      }

      Slf4jLoggerManager.getSystemLogger()
          .info(
              "Object store has '{}' available of '{}'.",
              FileUtils.byteCountToDisplaySize(totalAvailable),
              FileUtils.byteCountToDisplaySize(totalStoreSize));
    } catch (Exception e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to check storage on local object store.", e);
    }
  }

  // Once full, the store stays full until usage drops to the low water mark.
  boolean isFull(SharedFileSystemObjectStore objectStore) throws IOException {
    final long totalStoreSize = objectStore.getTotalStoreSize();
    final long totalStoreAvailable = objectStore.getTotalStoreAvailable();

    if (full) {
      long percentUsed = ((totalStoreSize - totalStoreAvailable) * 100) / totalStoreSize;

      // With highWater 90 and lowWater 80, usage of 91 sets the flag, 85 keeps it set and 80
      // clears it.
      if (percentUsed <= lowWater) {
        full = false;
        return false;
      }

      return true;
    }

    long percentUsed = ((totalStoreSize - totalStoreAvailable) * 100) / totalStoreSize;

    if (percentUsed > highWater) {
      full = true;
      return true;
    }

    return false;
  }
}
