package com.fennoza.server.tms.cache;

import com.fennoza.server.tms.EncoderMediaInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Interface that defines any cache storage that can hold {@link EncoderMediaInfo}.
 */
public interface EncoderMediaInfoCache {

    /**
     * Adds a single {@link EncoderMediaInfo} object to the cache.
     * @param key must be comprised of TMS id + Encoder id
     * @param encoderMediaInfo {@link EncoderMediaInfo}
     */
    void put(String key, EncoderMediaInfo encoderMediaInfo);

    /**
     * Adds all {@link EncoderMediaInfo} objects in the map to the cache.
     * @param encoderMediaInfo The map of encoderMediaInfo.
     */
    void putAll(Map<String, EncoderMediaInfo> encoderMediaInfo);

    /**
     * Remove the provided mediainfo
     * @param key must be comprised of TMS id + Encoder id
     */
    void remove(String key);

    /**
     * Remove all media info for an encoder. Media info could be across multiple TMS's
     * @param encoderId UUID Encoder Id
     */
    void removeEncoder(UUID encoderId);

    /**
     * Remove all media info for a TMS.
     * @param tmsId UUID TMS Id
     */
    void removeTMS(UUID tmsId);

    /**
     * Gets the {@link EncoderMediaInfo} associated with the provided key or empty.
     * @param key the key in the map made up of the TMS ID appended to the encoder ID.
     * @return {@link EncoderMediaInfo}
     */
    Optional<EncoderMediaInfo> get(String key);

    /**
     * Gets all {@link EncoderMediaInfo} with the provides encoder id
     * @param encoderId UUID of the encoder
     * @return all encoder media info
     */
    Set<EncoderMediaInfo> getMediaInfosForEncoder(UUID encoderId);

    /**
     * Gets all {@link EncoderMediaInfo} with the provide tms id
     * @param tmsId UUID of the TMS
     * @return all encoder media info
     */
    Set<EncoderMediaInfo> getMediaInfosForTMS(UUID tmsId);

    /**
     * Gets all {@link EncoderMediaInfo} for any encoders recording or playing any media segments during the provided time
     * period.
     * @param lowerBound start time in millis
     * @param upperBound end time in millis
     * @return a set of all {@link EncoderMediaInfo} that overlap the time period
     */
    Set<EncoderMediaInfo> getMediaInfosForTime(long lowerBound, long upperBound);

    /**
     * Gets all {@link EncoderMediaInfo} for encoders recording/playing during the time period but restricted to the given encoder.
     * @param lowerBound start time in millis
     * @param upperBound end time in millis
     * @param encoderId UUID of the encoder to query.
     * @return a set of all {@link EncoderMediaInfo} that overlap the time period for the given encoder.
     */
    Set<EncoderMediaInfo> getMediaInfosForEncoderAndTime(UUID encoderId, long lowerBound, long upperBound);
}
