package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.server.data.model.dao.rbac.MemberOfDao;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

/**
 * Caches memberships by membership id, by principal id and by group id. Only the by-id cache
 * writes to the database. The two list caches are filled from the database and are dropped
 * whenever a membership changes.
 */
public class DatabasePrincipalManagerProviderMembershipCache {

    /**
     * Entries are reloaded after 3000 ms, so database changes made by other means show up here
     * within about three seconds.
     */
    public static final long CACHE_EXPIRE_AFTER_WRITE = 3000;

    final MemberOfDao memberDAO;

    private LoadingCache<UUID, Membership> membershipsById;

    private LoadingCache<UUID, Set<Membership>> membershipsByPrincipalId;

    private LoadingCache<UUID, Set<Membership>> membershipsByGroupId;

    public DatabasePrincipalManagerProviderMembershipCache(MemberOfDao memberDAO) {
        this.memberDAO = memberDAO;
        // All three caches must exist before the first put, because the by-id writer clears the
        // other two.
        this.initByIdCache();
        this.initByGroupId();
        this.initByPrincipalIdCache();
    }

    /**
     * Add a membership to the cache, overriding existing one if needed.
     *
     * @param membership membership to be cached.
     */
    public void put(Membership membership) {
        // The put below goes through the cache writer, so it also stores the membership in the
        // database and drops the principal and group lists.
        membershipsById.invalidate(membership.getUuid());
        membershipsById.put(membership.getUuid(), membership);
    }

    /**
     * Add memberships to the cache, overriding existing one if needed.
     *
     * @param map map associating membership ids to associated membership to be put in cache.
     */
    public void put(Map<UUID, Membership> map) {
        // Each entry goes through the cache writer, so every membership is stored in the database.
        // An empty map writes nothing.
        membershipsById.invalidateAll(map.keySet());
        membershipsById.putAll(map);
    }

    /**
     * Remove members corresponding to specified membership (by id) from cache and database.
     *
     * @param membership membership to be deleted.
     */
    public void remove(UUID membership) {
        // The row is deleted before the caches are cleared. In the other order, a concurrent read
        // could reload the row and keep it for up to 3 s.
        memberDAO.deleteByMembership(membership);
        // Deletion does not pass through the cache writer, so all three caches are cleared here,
        // the by-id cache included.
        clearAllCaches();
    }


    /**
     * This method removes the memberships from the cache and database
     *
     * @param memberships to be removed
     */
    public void removeAll(Set<UUID> memberships) {
        // Uses the same order as remove: the database first, then every cache.
        memberDAO.deleteByMembership(memberships);
        clearAllCaches();
    }

    /**
     * Retrieve memberships corresponding to specified group id from cache.
     *
     * @param groupId id of groups corresponding to search memberships.
     * @return set containing relative memberships or empty set.
     */
    public Set<Membership> getByGroupId(UUID groupId) {
        // On a miss this loads from the database. The set is unmodifiable because every caller
        // shares it until it expires.
        return membershipsByGroupId.get(groupId);
    }

    /**
     * Retrieve memberships corresponding to specified principal id from cache.
     *
     * @param principalId id of principal corresponding to search memberships.
     * @return set containing relative memberships or empty set.
     */
    public Set<Membership> getByMember(UUID principalId) {
        return membershipsByPrincipalId.get(principalId);
    }

    /**
     * Initialize membership principal by id cache.
     */
    private void initByIdCache() {
        membershipsById = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .writer(new CacheWriter<UUID, Membership>() {
                    @Override
                    public void write(@Nonnull UUID key, @Nonnull Membership value) {
                        try {
                            memberDAO.addOrUpdate(value);
                            clearReadThroughOnlyCaches();
                        } catch (SQLException e) {
                            throw new CacheWriterException("Failed to write membership to database.", e);
                        }
                    }


                    // Invalidation and expiry never touch the database. Only put and putAll write.
                    @Override
                    public void delete(@Nonnull UUID key, @Nullable Membership value, @Nonnull RemovalCause cause) {

                    }
                })
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull Membership load(@Nonnull UUID key) {
                        try {
                            // A missing row gives null. Caffeine does not store null, so the next
                            // get queries the database again.
                            return memberDAO.getById(key).orElse(null);
                        } catch (Exception e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    private void initByPrincipalIdCache() {
        membershipsByPrincipalId = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull Set<Membership> load(@Nonnull UUID key) {
                        try {
                            return Collections.unmodifiableSet(memberDAO.getByMemberId(key));
                        } catch (Exception e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    private void initByGroupId() {
        membershipsByGroupId = Caffeine.newBuilder()
                .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE, TimeUnit.MILLISECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public @CheckForNull Set<Membership> load(@Nonnull UUID key) {
                        try {
                            return Collections.unmodifiableSet(memberDAO.getByGroupId(key));
                        } catch (Exception e) {
                            throw new CacheLoaderException("Failed to load principal from database.", e);
                        }
                    }
                });
    }

    /**
     * Called after each by-id write. Any membership change can alter any principal or group list,
     * so all lists are dropped. The by-id entry that was just written stays.
     */
    final void clearReadThroughOnlyCaches(){
        membershipsByGroupId.invalidateAll();
        membershipsByPrincipalId.invalidateAll();
    }

    private void clearAllCaches() {
        membershipsById.invalidateAll();
        membershipsByGroupId.invalidateAll();
        membershipsByPrincipalId.invalidateAll();
    }
}
