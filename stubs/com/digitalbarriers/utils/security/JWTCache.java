// Stand-in for the maker's shared security library class com.digitalbarriers.utils.security.JWTCache:
// keeps signed tokens per key so callers do not sign a new JWT for every request; an entry is signed again once
// less than a quarter of its lifetime is left.
package com.digitalbarriers.utils.security;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class JWTCache {

    public static class JWTCacheEntry {
        /** The signed token. */
        public final String cookie;
        /** Expiry, in epoch seconds. */
        public final long expires;
        final long lifetimeSeconds;
        final String subject;
        final Map<String, ?> extraClaims;

        JWTCacheEntry(String cookie, long expires, long lifetimeSeconds, String subject, Map<String, ?> extraClaims) {
            this.cookie = cookie;
            this.expires = expires;
            this.lifetimeSeconds = lifetimeSeconds;
            this.subject = subject;
            this.extraClaims = extraClaims;
        }

        boolean isFresh(long now) {
            return expires - now > lifetimeSeconds / 4;
        }
    }

    private final JWTManager manager;
    private final Map<String, JWTCacheEntry> entries = new ConcurrentHashMap<>();

    public JWTCache(JWTManager manager) {
        this.manager = manager;
    }

    /**
     * The cached token for the subject, or a new one with the supplied claims lasting the given minutes.
     */
    public String get(String subject, Supplier<Map<String, Object>> claims, long minutes) {
        long now = Instant.now().getEpochSecond();
        return entries.compute(subject, (key, entry) -> {
            if (entry != null && entry.isFresh(now)) {
                return entry;
            }
            return sign(subject, claims.get(), minutes, now, null);
        }).cookie;
    }

    /**
     * The cached token for the subject, or null when there is none or it has expired.
     */
    public String get(String subject) {
        JWTCacheEntry entry = entries.get(subject);
        if (entry == null || entry.expires <= Instant.now().getEpochSecond()) {
            return null;
        }
        return entry.cookie;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /**
     * The entry cached under the key, signed again when it belongs to another principal, carries other extra
     * claims or is near its expiry.
     */
    public JWTCacheEntry getOrCreateEntry(String principal, String key, Map<String, String> extraClaims, long minutes) {
        long now = Instant.now().getEpochSecond();
        return entries.compute(key, (k, entry) -> {
            if (entry != null && entry.isFresh(now) && Objects.equals(entry.subject, principal)
                    && Objects.equals(entry.extraClaims, extraClaims)) {
                return entry;
            }
            return sign(principal, new HashMap<String, Object>(extraClaims), minutes, now, extraClaims);
        });
    }

    private JWTCacheEntry sign(String subject, Map<String, Object> claims, long minutes, long now, Map<String, ?> extraClaims) {
        String token = manager.createJWTFromClaims(claims, subject, (float) minutes);
        return new JWTCacheEntry(token, now + minutes * 60, minutes * 60, subject,
                extraClaims == null ? null : new HashMap<>(extraClaims));
    }
}
