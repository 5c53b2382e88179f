/*
 * Loads one stream by id from the owning cache's DAO whenever the cache keyed by stream id misses.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.streams.EVStream;
import com.github.benmanes.caffeine.cache.CacheLoader;

import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import java.sql.SQLException;

class StreamIdCacheLoader implements CacheLoader<UUID, EVStream> {

    final StreamServiceStreamsCache cache;

    StreamIdCacheLoader(StreamServiceStreamsCache cache) {
        this.cache = cache;
    }

    @CheckForNull
    @Override
    public EVStream load(@Nonnull UUID streamId) throws SQLException {
        // An unknown id becomes null, which Caffeine does not store, so the next lookup of that id
        // queries the DAO again.
        return cache.streamDAO.get(streamId).orElse(null);
    }
}
