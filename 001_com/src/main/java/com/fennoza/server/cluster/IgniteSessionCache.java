/*
 * Keeps sessions and pending sessions in replicated, transactional Ignite caches shared across the
 * cluster, and answers session lookups with SQL over indexed fields. The sessions cache is keyed
 * by session name. It exposes the role, read from controlId.m_role under the alias 'role',
 * together with server node, principal name, session id and licence flag. Pending entries expire a
 * fixed number of seconds after their last create or update. updateIfAllowed counts and inserts
 * while holding a one-permit cluster semaphore through the inner SemaphoreWrapper, which caps
 * licensed sessions per role.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.controller.ControlLookup;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ModifiedExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteSemaphore;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.lang.IgniteProductVersion;

/**
 * Ignite Session Cache.
 */
public class IgniteSessionCache extends AbstractSessionCache implements ControlLookup.SessionCache {

    /**
     * Values are found by SQL over the fields declared in the constructor, while puts and removes
     * go by session name.
     */
    private final IgniteCache<String, Session> sessionCache;
    /**
     * A cluster-wide lock with one permit; it stays null on Ignite versions before 2.0.0, and
     * updateIfAllowed then runs without taking any lock.
     */
    IgniteSemaphore licensedSessionCountLock = null;

    /**
     * Ctor.
     *
     * @param cluster ignite instance
     * @param pendingSessionTimeoutSeconds expiry of pending sessions in seconds
     */
    public IgniteSessionCache(Ignite cluster, int pendingSessionTimeoutSeconds) {
        CacheConfiguration<String, Session> cacheConfiguration = new CacheConfiguration<>();
        cacheConfiguration.setCacheMode(CacheMode.REPLICATED);
        cacheConfiguration
                .setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        cacheConfiguration.setName("sessions");

        QueryEntity sessions = new QueryEntity(java.lang.String.class.getName(), Session.class.getName());

        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // The nested path reads the role from the session's controlId, and the alias below lets
        // queries refer to it as role.
        fields.put("controlId.m_role", java.lang.String.class.getName());
        fields.put("server", java.util.UUID.class.getName());
        fields.put("principalName", java.lang.String.class.getName());
        fields.put("sessionId", Integer.class.getName());
        fields.put("licenced", Boolean.class.getName());
        sessions.setFields(fields);

        HashMap<String, String> aliases = new HashMap<>();
        aliases.put("controlId.m_role", "role");
        sessions.setAliases(aliases);

        sessions.setIndexes(Arrays.asList(
                new QueryIndex("controlId.m_role"),
                new QueryIndex("server"),
                new QueryIndex("principalName"),
                new QueryIndex("sessionId"),
                new QueryIndex("licenced")));

        cacheConfiguration.setQueryEntities(Collections.singleton(sessions));

        this.sessionCache = cluster.getOrCreateCache(cacheConfiguration);

        CacheConfiguration<String, PendingCacheEntry> pendingCacheConfiguration = new CacheConfiguration<>(
                "pending_sessions");
        // ModifiedExpiryPolicy restarts the timeout on every create or update, so a pending entry
        // lives pendingSessionTimeoutSeconds after its last write.
        pendingCacheConfiguration.setExpiryPolicyFactory(
                ModifiedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, pendingSessionTimeoutSeconds)));

        pendingCacheConfiguration.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
        pendingCacheConfiguration.setCacheMode(CacheMode.REPLICATED);
        this.pendingSessionCache = cluster.getOrCreateCache(pendingCacheConfiguration);

        IgniteProductVersion intro_version = IgniteProductVersion.fromString("2.0.0");

        // The semaphore is requested only when the running Ignite version is at least 2.0.0, with
        // build timestamps ignored.
        if (cluster.version().compareToIgnoreTimestamp(intro_version) >= 0) {
            // The arguments are a name shared by all nodes, one permit, failover-safe so that
            // permits held by a node that leaves are released, and create if absent.
            licensedSessionCountLock = cluster.semaphore("LICENSED_SESSION_COUNT_LOCK", 1, true, true);
        }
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

    @Override
    public Collection<Session> getByRole(String role) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class,
                "role = ?");
        return sessionCache.query(query.setArgs(role)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<Session> getByRoleAndNode(String role, UUID node) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class,
                "role = ? and server = ?");
        return sessionCache.query(query.setArgs(role, node)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public long countByRoleAndNode(UUID node, String role) {
        SqlFieldsQuery countQuery = new SqlFieldsQuery(
                "select count(_val) FROM Session where role = ? and server = ?");
        // A count query returns one row with one column, which Ignite gives as a Long. Arguments
        // are bound role first to match the SQL, although the method takes the node first.
        return (long) sessionCache.query(countQuery.setArgs(role, node)).iterator().next().get(0);
    }

    @Override
    public Collection<Session> getByPrincipalAndRole(String server, String role) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class,
                "principalName = ? and role = ?");
        // The first argument, named server, is bound to principalName.
        return sessionCache.query(query.setArgs(server, role)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<Session> getByPrincipal(String principalName) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class, "principalName = ?");
        return sessionCache.query(query.setArgs(principalName)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<Session> getByNode(UUID node) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class,
                "server = ?");
        return sessionCache.query(query.setArgs(node)).getAll().stream().map(Cache.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Override
    public Optional<Session> getById(int sessionId) {
        SqlQuery<String, Session> query = new SqlQuery<>(Session.class,
                "sessionId = ?");
        Iterator<Cache.Entry<String, Session>> v = sessionCache.query(query.setArgs(sessionId)).iterator();
        // Only the first row returned is used, and no match gives an empty Optional.
        return v.hasNext()
                ? Optional.ofNullable(v.next().getValue())
                : Optional.empty();
    }

    @Override
    public List<Session> removeAllForNode(UUID node) {
        List<Session> removed = new LinkedList<>();
        getByNode(node).forEach(s -> {
            // Removal uses the session's own sessionName as the key and succeeds only while that
            // key still maps to an equal session, so the list holds only sessions this call
            // removed.
            if (sessionCache.remove(s.sessionName, s)) {
                removed.add(s);
            }
        });
        return removed;
    }

    @Override
    public int countLicensedByRole(String role) {
        SqlFieldsQuery countQuery = new SqlFieldsQuery(
                "select count(_val) FROM Session where role = ? and licenced = true");
        return (int) ((long) sessionCache.query(countQuery.setArgs(role)).iterator().next().get(0));
    }

    @Override
    public boolean updateIfAllowed(Session candidate, int allowed) {
        // Try-with-resources takes the permit in the wrapper's constructor, waiting at most five
        // seconds, and releases it on every exit from the block, early returns included.
        try (SemaphoreWrapper wrapper = new SemaphoreWrapper(5, TimeUnit.SECONDS)) {
            // When the semaphore exists, the count and the put happen under one permit, so two
            // nodes cannot both see room for the last licence. Example: with allowed 3, a count of
            // 3 returns false, and a count of 2 stores the candidate and returns true.
            int currentlyLicensed = countLicensedByRole(candidate.role);
            Slf4jLoggerManager.getSystemLogger().info(
                    "Checking licence '{}' current = {} allowed = {}", candidate.role, currentlyLicensed, allowed);
            if (currentlyLicensed < allowed) {
                put(candidate.sessionName, candidate);
                return true;
            } else {
                return false;
            }
        } catch (TimeoutException e) {
            Slf4jLoggerManager.getSystemLogger()
                    .warn("Failed to acquire lock while checking licence count for new session: {}", candidate.role);
        }
        return false;
    }

    /**
     * Holds the licensed session count semaphore, when one is available, until closed.
     */
    class SemaphoreWrapper implements Closeable
    {
        /**
         * If this throws, the try block never starts and close is not called, so no permit is
         * released that was never taken. With no semaphore, construction succeeds at once and
         * close does nothing.
         */
        SemaphoreWrapper(long timeout, TimeUnit unit) throws TimeoutException {
            if(licensedSessionCountLock != null && !licensedSessionCountLock.tryAcquire(timeout, unit)){
                throw new TimeoutException();
            }
        }

        @Override
        public void close() {
            if(licensedSessionCountLock != null){
                licensedSessionCountLock.release();
            }
        }
    }

}
