/*
 * Fronts the stream DAO with three Caffeine caches keyed by stream id, encoder id and name, each
 * filled on demand by a loader that reads this object's streamDAO. Reads go through the caches,
 * while add, update and delete write to the DAO and drop affected entries so the next read reloads
 * them. Every entry also expires 3000 ms after loading, which bounds how long an outside change
 * stays unseen.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.data.model.dao.StreamDAO;
import com.fennoza.server.streams.EVStream;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import java.sql.SQLException;

public class StreamServiceStreamsCache {
    /**
     * Lifetime in milliseconds of each entry in all three caches, counted from when it was loaded.
     */
    public static final long CACHE_EXPIRE_AFTER_WRITE = 3000;
    /**
     * Package-visible so the loaders can read it at load time.
     */
    final StreamDAO streamDAO;
    private LoadingCache<UUID, EVStream> streamsByStreamId;
    private LoadingCache<UUID, List<EVStream>> streamsByEncoderId;
    private LoadingCache<String, EVStream> streamsByName;

    public StreamServiceStreamsCache(StreamDAO streamDAO) {
        this.streamDAO = streamDAO;
        initByStreamIdCache();
        initByEncoderIdCache();
        initByNameCache();
    }

    public Optional<EVStream> getByStreamName(String streamName) {
        // Null, empty or whitespace-only names return empty without touching the cache or DAO.
        if (streamName == null || StringUtils.isBlank(streamName)) {
            return Optional.empty();
        }

        return Optional.ofNullable(streamsByName.get(streamName));
    }

    public List<EVStream> getForEncoder(UUID encoderId) {
        if (encoderId == null) {
            return Collections.emptyList();
        }

        return streamsByEncoderId.get(encoderId);
    }

    public Optional<EVStream> getByStreamId(UUID streamId) {
        if (streamId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(streamsByStreamId.get(streamId));
    }

    public void add(EVStream stream) throws SQLException {
        if (stream == null) {
            return;
        }
        streamDAO.add(stream);
        // The encoder and name entries are dropped after the DAO write, so the encoder's next list
        // read includes the new stream.
        streamsByEncoderId.invalidate(stream.getEncoderId());
        streamsByName.invalidate(stream.getName());
    }

    public void deleteStream(EVStream stream) throws SQLException {
        if (stream == null) {
            return;
        }
        streamDAO.delete(stream.getStreamId());
        // All three caches are cleared, since the deleted stream may sit under its id, its name
        // and its encoder's list.
        clearAllCaches();
    }

    private void initByStreamIdCache() {
        streamsByStreamId = Caffeine.newBuilder().expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
            .build(new StreamIdCacheLoader(this));
    }

    private void initByEncoderIdCache() {
        streamsByEncoderId = Caffeine.newBuilder().expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
            .build(new EncoderIdCacheLoader(this));
    }

    private void initByNameCache() {
        streamsByName = Caffeine.newBuilder().expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
            .build(new StreamNameCacheLoader(this));
    }

    private void clearAllCaches() {
        streamsByStreamId.invalidateAll();
        streamsByName.invalidateAll();
        streamsByEncoderId.invalidateAll();
    }

    public void update(EVStream stream) throws SQLException {
        if (stream == null) {
            return;
        }
        streamsByStreamId.invalidate(stream.getStreamId());
        streamsByEncoderId.invalidate(stream.getEncoderId());
        streamsByName.invalidate(stream.getName());
        streamDAO.update(stream);
    }

}
