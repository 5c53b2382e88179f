package com.fennoza.server.tms;

import com.fennoza.server.tms.cache.EncoderMediaInfoCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Holder class for {@link EncoderMediaInfo} cache.
 */
public class EncoderMediaInfoManager {

    // The cache
    private EncoderMediaInfoCache encoderMediaInfoCache;

    /**
     * Must be called before any other method; every method here uses the cache directly.
     */
    public void setCache(EncoderMediaInfoCache cache) {
        this.encoderMediaInfoCache = cache;
    }

    /**
     * Add a single {@link EncoderMediaInfo}. The key in the map is comprised of the tms id and encoder id.
     * @param encoderMediaInfo {@link EncoderMediaInfo}
     */
    public void add(EncoderMediaInfo encoderMediaInfo) {
        // The key is the two UUID strings joined with no separator, tms id first: 36 + 36 = 72
        // characters. A null tms or encoder id throws NullPointerException. Adding the same pair
        // again replaces the earlier entry.
        encoderMediaInfoCache.put(encoderMediaInfo.getTmsId().toString() + encoderMediaInfo.getEncoderId().toString(), encoderMediaInfo);
    }

    /**
     * Add all the {@link EncoderMediaInfo} from a given list. The key in the map is comprised of the tms id and encoder id.
     * @param encoderMediaInfos List of {@link EncoderMediaInfo}.
     */
    public void addAll(List<EncoderMediaInfo> encoderMediaInfos) {
        // The entries are gathered into one map so the cache gets a single putAll. If two list
        // entries share the same tms and encoder ids, the later one wins.
        Map<String, EncoderMediaInfo> map = new HashMap<>();
        encoderMediaInfos.stream().forEach(encoderMediaInfo -> map.put(encoderMediaInfo.getTmsId().toString() + encoderMediaInfo.getEncoderId().toString(), encoderMediaInfo));
        encoderMediaInfoCache.putAll(map);
    }

    /**
     * Remove the passed in {@link EncoderMediaInfo} from the cache.
     * @param encoderMediaInfo {@link EncoderMediaInfo}.
     */
    public void remove(EncoderMediaInfo encoderMediaInfo) {
        // The key must be built exactly as in add, with tms id first, or nothing matches and
        // nothing is removed.
        remove(encoderMediaInfo.getTmsId().toString() + encoderMediaInfo.getEncoderId().toString());
    }

    /**
     * Remove a  {@link EncoderMediaInfo} with the given key from the cache.
     * @param key Made up of the TMS ID and Encoder ID:
     *            new StringBuilder().append(tmsId).append(encoderId).toString()
     */
    public void remove(String key) {
        encoderMediaInfoCache.remove(key);
    }

    /**
     * Removes all {@link EncoderMediaInfo} with the associated encoder id from all TMS's that are known.
     * @param encoderId Encoder Id.
     */
    public void removeEncoder(UUID encoderId) {
        encoderMediaInfoCache.removeEncoder(encoderId);
    }

    /**
     * Remove all {@link EncoderMediaInfo} that are associated with the tms id from the cache.
     * @param tmsId TMS Id.
     */
    public void removeTMS(UUID tmsId) {
        encoderMediaInfoCache.removeTMS(tmsId);
    }

    /**
     * Get an Optional containing {@link EncoderMediaInfo}. If it is in the cache then Optional will be populated,
     * otherwise empty.
     * @param key the key in the map comprised of tmsId + encoderId.
     * @return the {@link EncoderMediaInfo} for that key or empty
     */
    public Optional<EncoderMediaInfo> get(String key) {
        return encoderMediaInfoCache.get(key);
    }

    /**
     * Get any {@link EncoderMediaInfo} for the Encoder with the given UUID.
     * @param encoder Encoder UUID.
     * @return A set of {@link EncoderMediaInfo}s for the given encoder ID.
     */
    public Set<EncoderMediaInfo> getMediaInfosForEncoder(UUID encoder) {
        return encoderMediaInfoCache.getMediaInfosForEncoder(encoder);
    }

    /**
     * Get the {@link EncoderMediaInfo} for the associated tmsId.
     * @param tmsId TMS UUID.
     * @return A set of {@link EncoderMediaInfo}s for the given TMS ID.
     */
    public Set<EncoderMediaInfo> getMediaInfosForTMS(UUID tmsId) {
        return encoderMediaInfoCache.getMediaInfosForTMS(tmsId);
    }

    /**
     * Gets the {@link EncoderMediaInfo} for media segments that are being recorded or played during the period
     * {@code lowerBound} to {@code upperBound}. Any overlap will be returned in the result. It operates inclusively for
     * the lower bound and upper bound values.
     * @param lowerBound Time in millis, lower bound inclusive.
     * @param upperBound Time in millis, upper bound inclusive.
     * @return Set of {@link EncoderMediaInfo}s.
     */
    public Set<EncoderMediaInfo> getMediaInfosForTime(long lowerBound, long upperBound) {
        // Any overlap counts and both ends are inclusive. A section from 100 to 200 matches bounds
        // 200..300 but not 201..300.
        return encoderMediaInfoCache.getMediaInfosForTime(lowerBound, upperBound);
    }

    /**
     * Gets the {@link EncoderMediaInfo} for media sections that are being recorded or played on a particular encoder
     * during the period {@code lowerBound} to {@code upperBound}.
     * @param encoderId UUID Id of encoder for which to search.
     * @param lowerBound Time in millis, lower bound inclusive.
     * @param upperBound Time in millis, upper bound inclusive.
     * @return Set of {@link EncoderMediaInfo}s.
     */
    public Set<EncoderMediaInfo> getMediaInfosForEncoderAndTime(UUID encoderId, long lowerBound, long upperBound) {
        return encoderMediaInfoCache.getMediaInfosForEncoderAndTime(encoderId, lowerBound, upperBound);
    }

}
