package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.rbac.PrincipalDAO;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

/**
 * Caches principals by id, name, domain, type, email and as one full set. Only the by-id cache
 * writes to the database. Every other cache is read-through and is dropped whenever a principal is
 * written or deleted.
 */
public class DatabasePrincipalManagerProviderPrincipalsCache {

    /**
     * Entries are reloaded after 3000 ms, so database changes made by other means show up within
     * about three seconds.
     */
    public static final long CACHE_EXPIRE_AFTER_WRITE = 3000;

    /**
     * This is the only key allPrincipalsCache answers. Any other key loads nothing.
     */
    public static final String ALL_PRINCIPALS = "all_principals";

    final PrincipalDAO principalDAO;

    private LoadingCache<UUID, RBACPrincipal> principalsById;

    private LoadingCache<String, RBACPrincipal> principalsByName;

    private LoadingCache<UUID, List<RBACPrincipal>> principalsByDomain;

    private LoadingCache<PrincipalType, List<RBACPrincipal>> principalsByTypeCache;

    private LoadingCache<String, List<RBACPrincipal>> principalsByEmailCache;

    private LoadingCache<String, Set<RBACPrincipal>> allPrincipalsCache;

    public DatabasePrincipalManagerProviderPrincipalsCache(PrincipalDAO principalDAO) {
        this.principalDAO = principalDAO;
        this.initByIdCache();
        this.initByNameCache();
        this.initByDomainCache();
        this.initByTypeCache();
        this.initByEmailCache();
        // Every cache must exist before the first put, because the by-id writer clears all the
        // others.
        this.initAllPrincipalsCache();
    }

    /**
     * Retrieve a principal by its id.
     *
     * @param principalId id of principal.
     * @return optional containing principal if found.
     */
    public Optional<RBACPrincipal> getById(UUID principalId) {
        // An unknown id loads null, which is not cached. It gives an empty Optional, and the next
        // call queries the database again.
        return Optional.ofNullable(principalsById.get(principalId));
    }

    /**
     * Add a principal to the cache, overriding existing one if needed.
     *
     * @param principal principal to be cached.
     */
    public void put(RBACPrincipal principal) {
        // The put below goes through the cache writer, so it also stores the principal in the
        // database and drops every list cache.
        principalsById.invalidate(principal.getUuid());
        principalsById.put(principal.getUuid(), principal);
    }

    /**
     * Add principals to the cache, overriding existing ones if needed.
     *
     * @param principalSet principals to be put in cache.
     */
    public void put(Set<RBACPrincipal> principalSet) {
        // Two principals with the same uuid make toMap throw IllegalStateException before anything
        // is written. An empty set writes nothing.
        Map<UUID, RBACPrincipal> map = principalSet.stream()
                .collect(Collectors.toMap(RBACPrincipal::getUuid, p -> p));
        principalsById.invalidateAll(map.keySet());
        // Each entry goes through the cache writer, so each principal is stored in the database.
        principalsById.putAll(map);
    }

    /**
     * Remove members corresponding to specified principal (by id) from cache and database.
     *
     * @param principal principal to be deleted.
     */
    public void deletePrincipal(RBACPrincipal principal) throws SQLException {
        // The row is deleted before the caches are cleared. In the other order, a concurrent read
        // could reload the principal and keep it for up to 3 s.
        principalDAO.delete(principal.getUuid());
        // Deletion does not pass through the cache writer, so the by-id cache is cleared along
        // with the others.
        clearAllCaches();
    }

    public void deletePrincipals(Set<UUID> principals) throws SQLException {
        // Uses the same order as deletePrincipal: the database first, then every cache.
        principalDAO.deleteAll(principals);
        clearAllCaches();
    }

    /**
     * Retrieve a principal by its name.
     *
     * @param principalName name of principal.
     * @return optional containing principal if found.
     */
    public Optional<RBACPrincipal> getByName(String principalName) {
        // An unknown name loads null, which gives an empty Optional and is not cached.
        return Optional.ofNullable(principalsByName.get(principalName));
    }

    /**
     * Retrieve domain entity principals by their domain.
     *
     * @param domain id of domain for which principals are searched.
     * @return list of principals in domain.
     */
    public List<RBACPrincipal> getByDomain(UUID domain) {
        // The returned list is unmodifiable and is shared by all callers until it expires.
        return principalsByDomain.get(domain);
    }

    /**
     * Retrieve principals by their type.
     *
     * @param type principals type.
     * @return list of principals matching type.
     */
    public List<RBACPrincipal> getByType(PrincipalType type) {
        return principalsByTypeCache.get(type);
    }

    /**
     * Retrieve principals by their email.
     *
     * @param email principals email.
     * @return list of principals matching email.
     */
    public List<RBACPrincipal> getByEmail(String email) {
        return principalsByEmailCache.get(email);
    }

    /**
     * Retrieve all principals.
     *
     * @return set of principals stored in the database
     */
    public Set<RBACPrincipal> getAllPrincipals() {
        System.out.println("ALL PRINCIPALS CACHE REQUEST");
        return allPrincipalsCache.get(ALL_PRINCIPALS);
    }


    /**
     * Retrieve principals with given prefix in their names.
     *
     * @param name prefix for principal names.
     * @return set of principals
     */
    public Set<RBACPrincipal> getPrincipalsWithPrefix(String name) {
        // This is not cached, so every call queries the database.
        return principalDAO.getPrincipalsWithPrefixIgnoreCase(name);
    }

    /**
     * Initialize domain entity principal by id cache.
     */
    private void initByIdCache() {
        principalsById = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .writer(new CacheWriter<UUID, RBACPrincipal>() {
                    @Override
                    public void write(@Nonnull UUID key, @Nonnull RBACPrincipal value) {
                        try {
                            principalDAO.addOrUpdate(value);
                            clearReadThroughOnlyCaches();
                        } catch (SQLException e) {
                            throw new CacheWriterException("Failed to write principal to database.", e);
                        }
                    }

                    // Invalidation and expiry never touch the database. Only put and putAll write.
                    @Override
                    public void delete(@Nonnull UUID key, @Nullable RBACPrincipal value, @Nonnull RemovalCause cause) {

                    }
                })
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull RBACPrincipal load(@Nonnull UUID key) {
                        try {
                            // A missing row gives null. Caffeine does not store null, so a later
                            // get queries the database again.
                            return principalDAO.getById(key).orElse(null);
                        } catch (SQLException e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Initialize domain entity principal by name cache.
     */
    private void initByNameCache() {
        principalsByName = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull RBACPrincipal load(@Nonnull String key) {
                        try {
                            return principalDAO.getByName(key).orElse(null);
                        } catch (SQLException e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Initialize domain entity principal by domain cache.
     */
    private void initByDomainCache() {
        principalsByDomain = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull List<RBACPrincipal> load(@Nonnull UUID key) {
                        try {
                            return Collections.unmodifiableList(principalDAO.getByDomain(key));
                        } catch (SQLException e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Initialize domain entity principal list by type cache.
     */
    private void initByTypeCache() {
        principalsByTypeCache = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull List<RBACPrincipal> load(@Nonnull PrincipalType key) {
                        try {
                            return Collections.unmodifiableList(principalDAO.getByType(key));
                        } catch (SQLException e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Initialize domain entity principal list by email cache.
     */
    private void initByEmailCache() {
        principalsByEmailCache = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull List<RBACPrincipal> load(@Nonnull String key) {
                        try {
                            return Collections.unmodifiableList(principalDAO.getByEmail(key));
                        } catch (SQLException e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    private void initAllPrincipalsCache() {
        allPrincipalsCache = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull Set<RBACPrincipal> load(@Nonnull String key) {
                        // Any key other than ALL_PRINCIPALS loads null. Nothing is stored and get
                        // returns null.
                        if (!key.equals(ALL_PRINCIPALS)) return null;
                        try {
                            return Collections.unmodifiableSet(principalDAO.getAllPrincipals());
                        } catch (Exception e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Called after each by-id write. One changed principal can appear under any name, domain, type
     * or email, and in the full set, so every list is dropped. The by-id entry that was just
     * written stays.
     */
    final void clearReadThroughOnlyCaches() {
        principalsByName.invalidateAll();
        principalsByDomain.invalidateAll();
        principalsByTypeCache.invalidateAll();
        principalsByEmailCache.invalidateAll();
        allPrincipalsCache.invalidateAll();
    }

    /**
     * By-id entries are cleared here too, because deletions do not pass through the cache writer.
     */
    private void clearAllCaches() {
        clearReadThroughOnlyCaches();
        principalsById.invalidateAll();
    }
}
