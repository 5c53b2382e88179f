/*
 * Loads, on a cache miss, all streams of one encoder from the owning cache's DAO, for its lookup
 * by encoder.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.streams.EVStream;
import com.github.benmanes.caffeine.cache.CacheLoader;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import java.sql.SQLException;

class EncoderIdCacheLoader implements CacheLoader<UUID, List<EVStream>> {

    final StreamServiceStreamsCache cache;

    EncoderIdCacheLoader(StreamServiceStreamsCache cache) {
        this.cache = cache;
    }

    @CheckForNull
    @Override
    public List<EVStream> load(@Nonnull UUID encoderId) throws SQLException {
        // The list is wrapped read-only because one cached instance is handed to every caller
        // until it expires or is invalidated.
        return Collections.unmodifiableList(cache.streamDAO.getForEncoder(encoderId));
    }
}
