/*
 * Stores encrypted binary objects on a shared file system in two trees, an index tree and a data
 * tree bucketed by UTC time, and frees space under a lock. The object's signature names both
 * files. The index file at index/<chars 1-2>/<chars 3-4>/<sig> holds JSON with the owner, MIME
 * type, AES key id and relative data folder. The data file sits at data/<UTC day>/<UTC
 * hour>/<chars 1-2>/<sig>. addObject writes the index entry before the data file, and getObject
 * reads the entry to locate the data file. reclaimSpace and deleteOlderThan remove data files,
 * oldest folders first, and remove each matching index entry by file name; the space strategy
 * reads this store's FileStore sizes.
 */
package com.fennoza.server.data.objectstore.sharedstoreimpl;

import com.fennoza.server.data.objectstore.Utils;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreBadIDException;
import com.fennoza.utils.data.objectstore.ObjectStoreException;
import com.fennoza.utils.data.objectstore.ObjectStoreResult;
import com.fennoza.utils.function.SupplierWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

public class SharedFileSystemObjectStore implements ObjectStore {
  /**
   * Upper bound on decoded object bytes: 5 * 1024 * 1024 = 5,242,880, so one byte more is rejected
   * before anything touches disk.
   */
  private static final int MAX_OBJECT_SIZE = 5 * 1024 * 1024;

  protected static final String DATA_PATH = "data/";
  protected static final String INDEX_PATH = "index/";

  /**
   * Gives year-month-day folder names with zero-padded month and day, so for four-digit years
   * sorting the names as text orders them by date.
   */
  private static final String DAY_FOLDER_PATTERN = "y-MM-dd";

  /**
   * keyId is written into every new index entry and compared on read, so getObject refuses objects
   * recorded under another AES key id.
   */
  private final SecretKey aesKey;
  private final String keyId;
  private final SecretKey hmacKey;

  private Path storage;
  private SharedFileSystemSpaceLimitingStrategy storageStrategy;
  /**
   * Held only by reclaimSpace and deleteOlderThan through doLocked; addObject and getObject run
   * without it.
   */
  private Lock fileStoreLock;
  private ObjectMapper objectMapper;

  /**
   * Source of the total and usable byte counts that the space strategy turns into a used
   * percentage; setFileStore can replace it.
   */
  private FileStore fileStore;

  @SneakyThrows
  public SharedFileSystemObjectStore(
      Path storage,
      JsonWebKeySet keySet,
      SharedFileSystemSpaceLimitingStrategy storageStrategy,
      Lock fileStoreLock) throws IOException {

    this.fileStore = Files.getFileStore(storage);
    this.storage = storage;
    this.fileStoreLock = fileStoreLock;

    objectMapper = new ObjectMapper();

    // Both keys are looked up with no key id, by key type oct, algorithm dir and use enc or hmac;
    // their raw bytes are then wrapped as AES and HMACSHA256 keys.
    final JsonWebKey aesKeyJson = keySet.findJsonWebKey(null, "oct", "enc", "dir");
    final JsonWebKey hmacKeyJson = keySet.findJsonWebKey(null, "oct", "hmac", "dir");

    this.aesKey = new SecretKeySpec(aesKeyJson.getKey().getEncoded(), "AES");
    this.hmacKey = new SecretKeySpec(hmacKeyJson.getKey().getEncoded(), "HMACSHA256");
    this.keyId = aesKeyJson.getKeyId();

    setStorageStrategy(storageStrategy);
  }

  void setFileStore(FileStore fileStore) {
    this.fileStore = fileStore;
  }

  void setStorageStrategy(SharedFileSystemSpaceLimitingStrategy storageStrategy) {
    this.storageStrategy = storageStrategy;
  }

  /**
   * Builds the data folder from the object's time in UTC and the first two signature characters; a
   * time at 07:xx UTC with a signature starting 'ab' gives data/<day>/07/ab.
   */
  private String buildObjectPath(long time, String objectSig) {
    final OffsetDateTime timeUTC = Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC);

    return DATA_PATH
        + DateTimeFormatter.ofPattern(DAY_FOLDER_PATTERN).format(timeUTC)
        + "/"
        + String.format("%02d", timeUTC.getHour())
        + "/"
        + objectSig.substring(0, 2);
  }

  @NotNull
  private String buildIndexPath(String objectSig) {
    // Two levels of two characters each: a signature starting 'abcd' maps to index/ab/cd, so the
    // signature needs at least four characters.
    return INDEX_PATH + objectSig.substring(0, 2) + "/" + objectSig.substring(2, 4);
  }

  private void nullCheck(Object object, String message) {
    if (object == null) {
      throw new ObjectStoreException(message);
    }
  }

  @Override
  public String addObject(UUID id, long time, String contextType, String base64)
      throws ObjectStoreException {
    nullCheck(base64, "base64Object can't be null.");

    // The MIME decoder ignores line separators and other characters outside the Base64 alphabet,
    // so wrapped text decodes; the bytes then go through every check of the byte-array overload.
    final Base64.Decoder b64Decoder = Base64.getMimeDecoder();

    return addObject(id, time, contextType, b64Decoder.decode(base64));
  }

  @Override
  public String addObject(UUID id, long time, String contextType, byte[] data)
      throws ObjectStoreException {
    String objectID;

    try {
      nullCheck(id, "Owner can't be null.");
      nullCheck(contextType, "mimeType can't be null.");
      nullCheck(data, "Object can't be null.");

      // The size check comes before the full check and before any file is created.
      if (data.length > MAX_OBJECT_SIZE) {
        throw new ObjectStoreException(
            "Object too large to store. " + data.length + " > " + MAX_OBJECT_SIZE);
      }

      // Refuses new objects while the strategy reports full; this call can also set or clear the
      // strategy's full flag, see isFull.
      if (storageStrategy.isFull(this)) {
        throw new ObjectStoreException("Object store is full.");
      }

      final String mimeType = Utils.cleanMimeType(contextType);

      final String objectSig = Utils.generateObjectSignature(id, time, data);

      final String indexPath = buildIndexPath(objectSig);
      final Path indexFilePath = storage.resolve(indexPath);

      Files.createDirectories(indexFilePath);

      final Path indexFile = indexFilePath.resolve(objectSig);

      // The index entry is handled first because the data folder is taken from it: when the entry
      // already exists, the data file goes in the folder stored there, not in one built from this
      // call's time.
      final IndexData indexData =
          writeIndexData(id, time, mimeType, objectSig, indexPath, indexFile);

      final Path dataFilePath = storage.resolve(indexData.getPath());

      Files.createDirectories(dataFilePath);

      final Path dataFile = dataFilePath.resolve(objectSig);

      try {
        // createFile fails when the file exists, so an object already on disk is left untouched
        // and its ID is still returned; only a newly created file is written through the
        // encrypting stream.
        Files.createFile(dataFile);

        try (OutputStream stream =
            new ObjectStoreCryptoOutputStream(dataFile, aesKey, hmacKey, indexData, objectSig)) {
          stream.write(data);
        }
      } catch (FileAlreadyExistsException ignored) {
      } catch (Exception e) {
        // After any write failure the partial data file is removed as far as possible, and the
        // error is rethrown so the outer handler can wrap it.
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to write object file: '{}/{}'", indexData.getPath(), objectSig, e);

        try {
          Files.deleteIfExists(dataFile);
        } catch (Exception ignored) {
        }

        throw e;
      }

      objectID = Utils.buildID(objectSig);
    } catch (ObjectStoreException e) {
      // ObjectStoreException passes through unchanged, while other exceptions such as IOException
      // are wrapped in one.
      throw e;
    } catch (Exception exception) {
      throw new ObjectStoreException(exception);
    }

    return objectID;
  }

  @NotNull
  private IndexData writeIndexData(
      UUID id, long time, String mimeType, String objectSig, String indexPath, Path indexFile)
      throws IOException {
    IndexData indexData = null;

    try {
      // Exclusive creation decides which call writes the entry; a call that finds the file present
      // skips the write and instead reads and compares it below.
      Files.createFile(indexFile);

      indexData = new IndexData();
      indexData.setOwner(id);
      indexData.setPath(buildObjectPath(time, objectSig));
      indexData.setMimeType(mimeType);
      indexData.setKeyId(keyId);

      objectMapper.writeValue(indexFile.toFile(), indexData);
    } catch (FileAlreadyExistsException ignored) {
    } catch (IOException e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to write index file: '{}/{}'", indexPath, objectSig, e);

      // A failed write removes the half-written index file so a later call can create it again.
      Files.deleteIfExists(indexFile);

      throw e;
    }

    // The index file already existed, so it must match this object.
    if (indexData == null) {
      try (FileInputStream inputStream = new FileInputStream(indexFile.toFile())) {
        indexData = objectMapper.readValue(inputStream, IndexData.class);
      } catch (Exception e) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to read index file for object: '{}/{}'", indexPath, objectSig, e);

        throw e;
      }

      // An existing entry is accepted only when both its owner and its cleaned MIME type equal
      // this call's; either mismatch aborts before any data file is touched.
      if (!Objects.equals(indexData.getOwner(), id)) {
        Slf4jLoggerManager.getSystemLogger()
            .warn(
                "Index file has a different owner ID assigned: '{}/{}' '{}' '{}'",
                indexPath,
                objectSig,
                indexData.getOwner(),
                id);

        throw new ObjectStoreException("Collision, owner mis-match.");
      }

      if (!StringUtils.equals(indexData.getMimeType(), mimeType)) {
        Slf4jLoggerManager.getSystemLogger()
            .warn(
                "Index file has a different mime type: '{}/{}' '{}' '{}'",
                indexPath,
                objectSig,
                indexData.getMimeType(),
                mimeType);

        throw new ObjectStoreException("Collision, mime type mis-match.");
      }
    }

    return indexData;
  }

  @Override
  public ObjectStoreResult getObject(String objectID) throws ObjectStoreException {
    // An ID must be 'SHA256:' followed by 64 characters, 71 in all, with no slash, backslash or
    // '..', so the signature taken after the prefix has no separator or parent reference.
    if (objectID == null || objectID.length() != 64 + 7 || !objectID.startsWith("SHA256:")
        || objectID.contains("/") || objectID.contains("\\") || objectID.contains("..")) {
      Slf4jLoggerManager.getSystemLogger().warn("Got object request with a bad ID: {}", objectID);
      throw new ObjectStoreBadIDException();
    }

    try {
      final String objectSig = objectID.substring(7);
      final String indexPath = buildIndexPath(objectSig);
      final Path indexFile = storage.resolve(indexPath).resolve(objectSig);

      // With no index entry the object is unknown and the result is null, not an exception; an
      // entry whose data file is absent is an error.
      if (!Files.exists(indexFile)) {
        return null;
      }

      IndexData indexData;

      try (FileInputStream inputStream = new FileInputStream(indexFile.toFile())) {
        indexData = objectMapper.readValue(inputStream, IndexData.class);
      } catch (IOException e) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to load index data for object: '{}/{}'", indexPath, objectSig, e);

        throw e;
      }

      final Path dataFile = storage.resolve(indexData.getPath()).resolve(objectSig);

      if (!Files.exists(dataFile)) {
        throw new ObjectStoreException(
            String.format("Object file does not exist: '%s'", indexData.getPath()));
      }

      if (!StringUtils.equals(indexData.getKeyId(), keyId)) {
        throw new ObjectStoreException(
            String.format("Object file does not use the current key: '%s'", indexData.getPath()));
      }

      // The result carries the open stream unread, so closing it is left to the caller.
      final ObjectStoreCryptoInputStream inputStream =
          new ObjectStoreCryptoInputStream(dataFile, aesKey, hmacKey, indexData, objectSig);

      final ObjectStoreResult objectStoreResult = new ObjectStoreResult();
      objectStoreResult.setData(inputStream);
      objectStoreResult.setOwner(indexData.getOwner());
      objectStoreResult.setMimeType(indexData.getMimeType());

      return objectStoreResult;

    } catch (ObjectStoreException e) {
      throw e;
    } catch (Exception e) {
      throw new ObjectStoreException(e);
    }
  }

  @SneakyThrows
  long getTotalStoreAvailable() throws IOException {
    // Usable bytes on the file store; together with getTotalStoreSize it feeds the strategy's
    // percentage.
    return fileStore.getUsableSpace();
  }

  @SneakyThrows
  long getTotalStoreSize() throws IOException {
    return fileStore.getTotalSpace();
  }

  /**
   * Under the shared lock, deletes data files oldest first until the strategy no longer reports
   * full. Returns false if the lock isn't obtained within 30 seconds or a folder listing fails.
   * Otherwise returns true, even when the store is still full after every file is gone.
   */
  boolean reclaimSpace() throws IOException {
    Slf4jLoggerManager.getSystemLogger().info("Attempting to increase available storage.");

    return doLocked(
        () -> {
          // Day and hour folder names sort as text in time order, so the loops start with the
          // oldest buckets.
          final List<Path> dayFolders = getFolders(storage.resolve(DATA_PATH));

          if (dayFolders == null) {
            Slf4jLoggerManager.getSystemLogger()
                .warn("Failed to get list of day folders from object store.");
            return false;
          }

          for (Path dayFolder : dayFolders) {
            final List<Path> hourFolders = getFolders(dayFolder);

            if (hourFolders == null) {
              Slf4jLoggerManager.getSystemLogger()
                  .warn("Failed to get list of hour folders from day in object store.");
              return false;
            }

            // A walk depth of 2 reaches the files under hour/prefix/, and within one hour bucket
            // they are ordered by last-modified time.
            for (Path hourFolder : hourFolders) {
              // Oldest files first.
              final List<Path> files =
                  Files.walk(hourFolder, 2)
                      .filter(Files::isRegularFile)
                      .sorted(Comparator.comparingLong(f -> f.toFile().lastModified()))
                      .collect(Collectors.toList());

              for (Path file : files) {
                // Fullness is checked again before each delete, so deletion stops as soon as usage
                // falls to the low water mark, see isFull.
                if (!storageStrategy.isFull(this)) {
                  break;
                }

                deleteObject(file);
              }

              // Emptied prefix folders are removed first so that the day-level pass after this
              // loop can find the hour folder empty and remove it too.
              deleteEmptyFolders(hourFolder);

              if (!storageStrategy.isFull(this)) {
                break;
              }
            }

            deleteEmptyFolders(dayFolder);
            // Removes the day folder only once all its hour folders are gone.
            deleteIfEmpty(dayFolder);

            if (!storageStrategy.isFull(this)) {
              break;
            }
          }

          return true;
        });
  }

  /**
   * The data file name is the signature, so it also locates the index entry; when deleting the
   * data file fails, the index entry is kept and the failure is only logged.
   */
  private void deleteObject(Path file) {
    try {
      Files.deleteIfExists(file);

      deleteIndexEntry(Objects.toString(file.getFileName()));
    } catch (IOException e) {
      Slf4jLoggerManager.getSystemLogger().warn("Failed to remove object file: {}", file);
    }
  }

  /**
   * Deletes every day folder dated before the UTC day that contains time; truncation puts the
   * cutoff at midnight UTC, so a time of 15:30 keeps every folder of that same day. Folders are
   * visited in sorted order and the walk stops at the first one not before the cutoff, while names
   * that don't parse as dates are skipped. Returns false only when the lock or the folder listing
   * fails.
   */
  boolean deleteOlderThan(Instant time) {
    final Instant removeOlderThan = time.truncatedTo(ChronoUnit.DAYS);
    Slf4jLoggerManager.getSystemLogger().info("Deleting objects older than '{}'", removeOlderThan);

    return doLocked(
        () -> {
          final List<Path> dayFolders = getFolders(storage.resolve(DATA_PATH));

          if (dayFolders == null) {
            Slf4jLoggerManager.getSystemLogger()
                .warn("Failed to get list of day folders from object store.");
            return false;
          }

          for (Path dayFolder : dayFolders) {
            final Instant folderTime = getInstantForDayFolder(dayFolder);

            if (folderTime == null) {
              continue;
            }

            if (folderTime.isBefore(removeOlderThan)) {
              deleteDayFolder(dayFolder);
            } else {
              return true;
            }
          }

          return true;
        });
  }

  /**
   * Lists the direct subfolders in sorted order and drops the root, which a depth-1 walk also
   * yields; on an I/O error returns null, which callers treat as failure.
   */
  private List<Path> getFolders(Path storageRoot) {
    try {
      return Files.walk(storageRoot, 1)
          .filter(Files::isDirectory)
          .filter(
              f -> {
                return !Objects.equals(f, storageRoot);
              })
          .sorted()
          .collect(Collectors.toList());
    } catch (IOException e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to get list of folders in: {}", storageRoot.toString(), e);
      return null;
    }
  }

  /**
   * Reads a day folder name as the UTC midnight that starts that day; for any name that doesn't
   * match the pattern it logs and returns null.
   */
  private Instant getInstantForDayFolder(Path dir) {
    try {
      final LocalDate localDate =
          LocalDate.parse(dir.getFileName().toString(), DateTimeFormatter.ofPattern(DAY_FOLDER_PATTERN));

      return Instant.from(localDate.atStartOfDay(ZoneOffset.UTC));

    } catch (Exception e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to parse object data folder as date: {}", dir.getFileName(), e);
    }

    return null;
  }

  /**
   * Removes each file and then its index entry by file name, even when the file delete failed, and
   * then deletes the whole folder tree, empty subfolders included.
   */
  private void deleteDayFolder(Path dayFolder) {
      try {
        Files.walk(dayFolder)
            .filter(Files::isRegularFile)
            .forEach(
                f -> {
                  try {
                    Files.deleteIfExists(f);

                    Slf4jLoggerManager.getSystemLogger()
                        .info("Deleted object: {}", f.getFileName());
                  } catch (IOException e) {
                    Slf4jLoggerManager.getSystemLogger()
                        .warn("Failed to delete old data file: {}", f.getFileName());
                  }

                  deleteIndexEntry(f.getFileName().toString());
                });
      } catch (IOException e) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to get all the files in day folder: {}", dayFolder.getFileName(), e);
      }

      try {
        FileUtils.deleteDirectory(dayFolder.toFile());
      } catch (IOException e) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to delete day folder: {}", dayFolder.getFileName(), e);
      }
  }

  /**
   * Runs the supplier only after getting the lock within 30 seconds; a timeout or an interrupt
   * yields false. The supplier's checked exception type passes through to the caller, while unlock
   * errors are only logged.
   */
  private <E extends Throwable> boolean doLocked(SupplierWithException<Boolean, E> runnable)
      throws E {
    try {
      if (!fileStoreLock.tryLock(30, TimeUnit.SECONDS)) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Failed to wait for lock on shared file system object store.");
        return false;
      }

      return runnable.get();

    } catch (InterruptedException e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Exception while waiting for lock on shared file system object store.", e);
    } finally {
      try {
        fileStoreLock.unlock();
      } catch (Exception e) {
        Slf4jLoggerManager.getSystemLogger()
            .warn("Exception while unlocking shared file system object store.", e);
      }
    }

    return false;
  }

  private void deleteIndexEntry(String objectSig) {
    // Blank names are skipped; the name is treated as a signature and mapped to its index file,
    // and a missing file is not an error.
    if (org.apache.commons.lang3.StringUtils.isNotBlank(objectSig)) {
      final String indexPath = buildIndexPath(objectSig);

      final Path indexFile = storage.resolve(indexPath).resolve(objectSig);

      if (Files.exists(indexFile)) {
        try {
          Files.deleteIfExists(indexFile);

          Slf4jLoggerManager.getSystemLogger()
              .info("Deleted index entry: {}", indexFile.getFileName());
        } catch (IOException e) {
          Slf4jLoggerManager.getSystemLogger().warn("Failed to delete index file: {}", indexPath);
        }
      }
    }
  }

  private void deleteIfEmpty(Path folder) {
    try {
      // The listing includes the folder itself, so a size of 1 means it is empty.
      if (Files.exists(folder)
          && FileUtils.listFilesAndDirs(
                      folder.toFile(), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)
                  .size()
              == 1) {

        Files.delete(folder);

        Slf4jLoggerManager.getSystemLogger().info("Deleted folder: {}", storage.relativize(folder));
      }
    } catch (IOException e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to remove empty folder: {}", storage.relativize(folder));
    }
  }

  /**
   * Checks only direct subfolders, so a subfolder that holds nothing but empty folders of its own
   * is kept.
   */
  private void deleteEmptyFolders(Path dayFolder) {
    try {
      Files.walk(dayFolder, 1)
          .filter(f -> !Objects.equals(f, dayFolder))
          .filter(Files::isDirectory)
          .forEach(this::deleteIfEmpty);
    } catch (Exception e) {
      Slf4jLoggerManager.getSystemLogger()
          .warn("Failed to remove empty folders in: {}", storage.relativize(dayFolder));
    }
  }
}
