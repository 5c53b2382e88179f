package com.fennoza.server.cluster.ignite;

import com.fennoza.server.data.model.dao.rbac.CacheStore;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.cache.configuration.Factory;

import org.apache.ignite.cache.store.CacheStoreAdapter;

/**
 * The ignite cache store factory, this provides a
 * {@link CacheStoreAdapter} by wrapping a provided {@link CacheStore} for
 * storage.
 *
 * @param <K> The type of the key
 * @param <V> The value type
 */
public class IgniteCacheStoreFactory<K, V> implements Serializable,
    Factory<CacheStoreAdapter<? super K, ? super V>> {

    /**
     * Store supplier
     */
    private final Supplier<? extends CacheStore<K, V>> store;

    /**
     * Constructor, which takes a {@link Supplier} of the {@link CacheStore}
     * to wrap.
     *
     * @param store The cache store
     */
    public IgniteCacheStoreFactory(Supplier<? extends CacheStore<K, V>> store) {
        // Because the factory is serializable, the supplier must be serializable too for the
        // factory to serialize.
        this.store = store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CacheStoreAdapter<K, V> create() {
        // The supplier is called on every create. Whether the adapters share one store is
        // therefore decided by the supplier.
        return new IgniteCacheStoreWrapper<>(store.get());
    }
}
