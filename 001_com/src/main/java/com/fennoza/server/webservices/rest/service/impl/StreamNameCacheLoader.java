/*
 * Loads one stream by name from the owning cache's DAO whenever the cache keyed by name misses.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.streams.EVStream;
import com.github.benmanes.caffeine.cache.CacheLoader;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import java.sql.SQLException;

class StreamNameCacheLoader implements CacheLoader<String, EVStream> {

    final StreamServiceStreamsCache cache;

    StreamNameCacheLoader(StreamServiceStreamsCache cache) {
        this.cache = cache;
    }

    @CheckForNull
    @Override
    public EVStream load(@Nonnull String name) throws SQLException {
        // An unknown name yields null; Caffeine keeps no entry for null, so the next lookup
        // reaches the DAO again.
        return cache.streamDAO.get(name).orElse(null);
    }
}
