/*
 * Keeps entries in an in-process ConcurrentHashMap under the same string keys the manager builds.
 * Every query scans all stored values. Removal by encoder or TMS matches the id's text inside each
 * key, because the manager forms keys by appending the encoder id's text to the TMS id's text. The
 * time tests use the same inclusive overlap rule as the Ignite version.
 */
package com.fennoza.server.tms.cache;

import com.fennoza.server.tms.EncoderMediaInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Cache provider that does not use Ignite.
 */
public class LocalEncoderMediaInfoCache implements EncoderMediaInfoCache {

    // The cache.
    private Map<String, EncoderMediaInfo> cache;

    public LocalEncoderMediaInfoCache() {
        cache = new ConcurrentHashMap<>();
    }

    @Override
    public void put(String key, EncoderMediaInfo encoderMediaInfo) {
        cache.put(key, encoderMediaInfo);
    }

    @Override
    public void putAll(Map<String, EncoderMediaInfo> encoderMediaInfo) {
        cache.putAll(encoderMediaInfo);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void removeEncoder(UUID encoderId) {
        // Keys contain the encoder ID, so match on the key text.
        cache.keySet().stream().forEach(key -> {
            // The UUID text is its 36-character canonical form. A 72-character manager key has the
            // TMS id in its first half and the encoder id in its second, and contains checks both
            // halves.
            if (key.contains(encoderId.toString())) {
                // Removing during the stream is allowed because ConcurrentHashMap key-set
                // iterators are weakly consistent and do not throw
                // ConcurrentModificationException.
                cache.remove(key);
            }
        });
    }

    @Override
    public void removeTMS(UUID tmsId) {
        // Keys contain the TMS ID, so match on the key text.
        cache.keySet().stream().forEach(key -> {
            if (key.contains(tmsId.toString())) {
                cache.remove(key);
            }
        });
    }

    @Override
    public Optional<EncoderMediaInfo> get(String key) {
        // A missing key gives null from the map, which becomes an empty Optional.
        return Optional.ofNullable(cache.get(key));
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForEncoder(UUID encoderId) {
        // It's easy to filter by the encoder ID because it is stored in the EncoderMediaInfo object.
        return cache.values().stream()
                .filter(encoderMediaInfo -> encoderMediaInfo.getEncoderId().equals(encoderId))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForTMS(UUID tmsId) {
        return cache.values().stream()
                .filter(encoderMediaInfo -> encoderMediaInfo.getTmsId().equals(tmsId))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForTime(long lowerBound, long upperBound) {
        return cache.values().stream().filter(encoderMediaInfo -> {
            // Both bounds are inclusive. For lower 100 and upper 200, an entry from 200 to 250
            // matches because 200 <= 200 and 250 >= 100. An entry from 201 to 250 does not.
            if (encoderMediaInfo.getRecordingStartTime() <= upperBound &&
                    encoderMediaInfo.getRecordingEndTime() >= lowerBound) {
                return true;
            }
            return false;
        }).collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForEncoderAndTime(UUID encoderId, long lowerBound, long upperBound) {
        return cache.values().stream().filter(encoderMediaInfo -> {
            // The encoder id check runs only after both time comparisons pass, because && stops at
            // the first false test.
            if (encoderMediaInfo.getRecordingStartTime() <= upperBound &&
                    encoderMediaInfo.getRecordingEndTime() >= lowerBound && encoderMediaInfo.getEncoderId().equals(encoderId)) {
                return true;
            }
            return false;
        }).collect(Collectors.toSet());
    }
}
