/*
 * Stores EncoderMediaInfo values in an Ignite cache under string keys, and declares the value's id
 * and time fields as SQL columns with indexes. Removal by encoder or TMS and every lookup except
 * get run as SQL over those columns; get and put go straight to the key. Every other method relies
 * on the constructor having created or joined the cache. A time query matches an entry whose
 * window overlaps the requested one, with both ends inclusive.
 */
package com.fennoza.server.tms.cache;

import com.fennoza.server.tms.EncoderMediaInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Implementation of {@link EncoderMediaInfoCache} that uses Ignite as the storage. Ignite SQL queries are
 * used to retrieve data from the cache.
 */
public class IgniteEncoderMediaInfoCache implements EncoderMediaInfoCache {

    // The cache.
    private final IgniteCache<String, EncoderMediaInfo> cache;

    public IgniteEncoderMediaInfoCache(Ignite ignite) {
        // Replicated, transactional cache.
        CacheConfiguration<String, EncoderMediaInfo> cfg = new CacheConfiguration<>();
        // In replicated mode every node in the cluster keeps a full copy of the entries.
        cfg.setCacheMode(CacheMode.REPLICATED);
        cfg.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        // getOrCreateCache returns the existing cache when one with this name already exists, so
        // every instance built on the same cluster shares one set of entries.
        cfg.setName("TMS_MEDIAINFO_CACHE");

        // Add the query entity config
        QueryEntity queryEntity = new QueryEntity(String.class.getName(), EncoderMediaInfo.class.getName());
        // Only the fields listed here become SQL columns, so encoderName cannot be used in the
        // query conditions below.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("recordingStartTime", Long.class.getName());
        map.put("encoderId", UUID.class.getName());
        map.put("recordingEndTime", Long.class.getName());
        map.put("tmsId", UUID.class.getName());
        queryEntity.setFields(map);
        // One index per column backs the equality filters on the ids and the range comparisons on
        // the two times.
        queryEntity.setIndexes(Arrays.asList(new QueryIndex("encoderId"), new QueryIndex("tmsId"),
                new QueryIndex("recordingStartTime"), new QueryIndex("recordingEndTime")));
        cfg.setQueryEntities(Collections.singleton(queryEntity));

        // Create the cache
        this.cache = ignite.getOrCreateCache(cfg);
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
        // The table name in the statement is the value type's simple class name, which is how
        // Ignite names the table for this query entity.
        cache.query(new SqlFieldsQuery("DELETE FROM EncoderMediaInfo where encoderId = ?").setArgs(encoderId));
    }

    @Override
    public void removeTMS(UUID tmsId) {
        cache.query(new SqlFieldsQuery("DELETE FROM EncoderMediaInfo where tmsId = ?").setArgs(tmsId));
    }

    @Override
    public Optional<EncoderMediaInfo> get(String key) {
        // cache.get yields null for an absent key, which becomes an empty Optional.
        return Optional.ofNullable(cache.get(key));
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForEncoder(UUID encoderId) {
        // Matching entries are loaded in full and reduced to their values. EncoderMediaInfo does
        // not override equals, so the set keeps each returned object separately.
        return cache.query(new SqlQuery<String, EncoderMediaInfo>(EncoderMediaInfo.class, "encoderId = ?")
                .setArgs(encoderId)).getAll()
                .stream()
                .map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForTMS(UUID tmsId) {
        return cache.query(new SqlQuery<String, EncoderMediaInfo>(EncoderMediaInfo.class, "tmsId = ?")
                .setArgs(tmsId)).getAll()
                .stream()
                .map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForTime(long lowerBound, long upperBound) {
        // Arguments bind in placeholder order, so upperBound goes first. For lower 100 and upper
        // 200, an entry from 150 to 300 matches because 150 <= 200 and 300 >= 100. An entry ending
        // at 99 is left out.
        return cache.query(new SqlQuery<String, EncoderMediaInfo>(EncoderMediaInfo.class,
                "recordingStartTime <= ? AND recordingEndTime >= ?")
                .setArgs(upperBound, lowerBound)).getAll()
                .stream()
                .map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<EncoderMediaInfo> getMediaInfosForEncoderAndTime(UUID encoderId, long lowerBound, long upperBound) {
        // Same overlap test as the time-only query, with encoderId bound to the third placeholder
        // to restrict it to one encoder.
        return cache.query(new SqlQuery<String, EncoderMediaInfo>(EncoderMediaInfo.class,
                "recordingStartTime <= ? AND recordingEndTime >= ? AND encoderId = ?")
                .setArgs(upperBound, lowerBound, encoderId)).getAll()
                .stream()
                .map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }
}
