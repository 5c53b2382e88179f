/*
 * Tracks pending sessions in a shared JCache keyed by session id, so a caller learns whether it
 * claimed the session. checkAndAddPendingSession first tries an atomic putIfAbsent and, if an
 * entry already exists, runs CacheEntryCheck inside the cache to decide atomically whether to
 * replace it. clearPendingSession removes the claim. The cache field is never initialized here, so
 * it must be assigned before either method is called.
 */
package com.fennoza.server.cluster;

import java.util.Objects;
import java.util.Optional;

import javax.cache.Cache;
import javax.cache.processor.EntryProcessor;
import javax.cache.processor.MutableEntry;

public class AbstractSessionCache {
    protected Cache<String, PendingCacheEntry> pendingSessionCache;

    public boolean checkAndAddPendingSession(String sessionId, Optional<String> optClientHostId, Optional<Integer> optClientId) {
        var newCacheEntry = new PendingCacheEntry();
        // When no client host id is given, the session id itself stands in as the host id, and the
        // client id is stored as the entry's session id.
        newCacheEntry.setClientHostId(optClientHostId.orElse(sessionId));
        optClientId.ifPresent(newCacheEntry::setSessionId);
        boolean added = pendingSessionCache.putIfAbsent(sessionId, newCacheEntry);
        // If controller was not added, go and look it up in the cache and compare based on the optClientHostId and optSessionId
        if (!added) {
            // Do this all inside the entry processor so it's atomic
            added = pendingSessionCache.invoke(sessionId, new CacheEntryCheck(), newCacheEntry);
        }
        return added;
    }

    public void clearPendingSession(String sessionId) {
        pendingSessionCache.remove(sessionId);
    }

    private static class CacheEntryCheck implements EntryProcessor<String, PendingCacheEntry, Boolean> {
        @Override
        public Boolean process(MutableEntry<String, PendingCacheEntry> entry, Object... objects) {
            PendingCacheEntry cacheEntry = entry.getValue();
            PendingCacheEntry newEntry = (PendingCacheEntry) objects[0];
            // Replaces the stored entry and returns true when either entry is null, the host ids
            // differ, or the new entry has a session id the stored one lacks. For example, the
            // same host id with both session ids present returns false and keeps the stored entry.
            if (newEntry == null || cacheEntry == null
                    || !Objects.equals(cacheEntry.getClientHostId(), newEntry.getClientHostId())
                    || (newEntry.getOptSessionId().isPresent() && !cacheEntry.getOptSessionId().isPresent())) {
                entry.setValue(newEntry);
                return Boolean.TRUE;
            } else
                return Boolean.FALSE;
        }
    }
}
