/*
 * Holds sessions in a concurrent map on this node, keyed by session name, and answers each lookup
 * by scanning the map's values with a predicate. Pending sessions go into a JCache cache from the
 * given manager, where entries expire a fixed number of seconds after their last create or update.
 * A one-permit semaphore makes the licence count and the insert in updateIfAllowed one step for
 * threads of this process.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.controller.ControlLookup;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.cache.CacheManager;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ModifiedExpiryPolicy;

/**
 * Local Session Cache.
 */
public class LocalSessionCache extends AbstractSessionCache implements ControlLookup.SessionCache {

    private final Map<String, Session> sessionCache;
    /**
     * One permit, so only one updateIfAllowed call at a time can check and insert.
     */
    private final Semaphore sessionCountLock = new Semaphore(1);

    /**
     * Ctor.
     *
     * @param cacheManager          cache manager for the pending session cache
     * @param pendingSessionTimeout expiry of pending sessions in seconds
     */
    public LocalSessionCache(CacheManager cacheManager, int pendingSessionTimeout) {

        this.sessionCache = new ConcurrentHashMap<>();

        MutableConfiguration<String, PendingCacheEntry> sc = new MutableConfiguration<>();
        sc.setExpiryPolicyFactory(
                ModifiedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, pendingSessionTimeout)));

        // JCache createCache throws CacheException if a cache named pending_sessions already
        // exists in this manager.
        this.pendingSessionCache = cacheManager.createCache("pending_sessions", sc);
    }

    @Override
    public void put(String sessionName, Session session) {
        sessionCache.put(sessionName, session);
    }

    @Override
    public void remove(String sessionName) {
        sessionCache.remove(sessionName);

    }

    @Override
    public Optional<Session> get(String sessionName) {
        return Optional.ofNullable(sessionCache.get(sessionName));
    }

    private Collection<Session> search(Predicate<Session> predicate) {
        // Null values are skipped before the predicate runs, and results go into a set, so order
        // is not kept.
        return sessionCache.values().stream().filter(s -> s != null && predicate.test(s)).collect(Collectors.toSet());
    }

    private Optional<Session> findFirst(Predicate<Session> predicate) {
        // The map's iteration order is not defined, so when several sessions share an id, which
        // one is returned is arbitrary.
        return sessionCache.values().stream().filter(s -> s != null && predicate.test(s)).findFirst();
    }

    @Override
    public Collection<Session> getByRole(String role) {
        return search(s -> role.equals(s.role));
    }

    @Override
    public Collection<Session> getByRoleAndNode(String role, UUID node) {
        return search(s -> role.equals(s.role) && node.equals(s.server));
    }

    @Override
    public long countByRoleAndNode(UUID node, String role) {
        // Counts by building the full set of matches and taking its size.
        return search(s -> role.equals(s.role) && node.equals(s.server)).size();
    }

    @Override
    public Collection<Session> getByPrincipalAndRole(String server, String role) {
        // The parameter named server is compared with principalName.
        return search(s -> role.equals(s.role) && server.equals(s.principalName));
    }

    @Override
    public Collection<Session> getByPrincipal(String principalName) {
        return search(s -> principalName.equals(s.principalName));
    }

    @Override
    public Collection<Session> getByNode(UUID node) {
        return search(s -> node.equals(s.server));
    }

    @Override
    public Optional<Session> getById(int sessionId) {
        return findFirst(s -> sessionId == s.sessionId);
    }

    @Override
    public List<Session> removeAllForNode(UUID node) {
        List<Session> toReturn = new LinkedList<>();
        // Iterator.remove on the values view removes the whole map entry, so matches are deleted
        // in a single pass.
        Iterator<Session> itr = sessionCache.values().iterator();
        while (itr.hasNext()) {
            Session next = itr.next();
            if (node.equals(next.server)) {
                itr.remove();
                toReturn.add(next);
            }
        }
        return toReturn;
    }

    @Override
    public boolean updateIfAllowed(Session candidate, int allowed) {
        try {
            // acquire waits with no time limit; if the thread is interrupted while waiting, the
            // catch below returns false and nothing is stored.
            sessionCountLock.acquire();
            try {
                if (countLicensedByRole(candidate.role) < allowed) {
                    put(candidate.sessionName, candidate);
                    return true;
                }
                return false;
            } finally {
                // Releasing in finally returns the permit after either return and after any
                // exception from the count or the put.
                sessionCountLock.release();
            }
        } catch (InterruptedException e) {
            Slf4jLoggerManager.getSystemLogger().warn(
                    "Exception caught while checking licenced count: role = " + candidate.role, e);
            return false;
        }
    }

    @Override
    public int countLicensedByRole(String role) {
        Predicate<Session> pred = s -> role.equals(s.role) && s.licenced;
        return search(pred).size();
    }

}
