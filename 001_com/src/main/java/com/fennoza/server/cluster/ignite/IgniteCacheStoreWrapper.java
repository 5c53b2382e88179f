package com.fennoza.server.cluster.ignite;

import com.fennoza.server.data.model.dao.rbac.CacheStore;

import java.util.Collection;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.cache.store.CacheStoreAdapter;
import org.apache.ignite.lang.IgniteBiInClosure;

/**
 * Cache store wrapper, which takes a TVI {@link CacheStore} and wraps it as
 * an {@link CacheStoreAdapter} for use inside of Ignite.
 *
 * @param <K> Key
 * @param <V> Value
 */
public class IgniteCacheStoreWrapper<K, V> extends CacheStoreAdapter<K, V> {

    /**
     * The wrapped store
     */
    private final CacheStore<K, V> store;

    /**
     * Constructor, takes a {@link CacheStore} to handle the actual storage.
     *
     * @param store The store to wrap.
     */
    public IgniteCacheStoreWrapper(CacheStore<K, V> store) {
        this.store = store;
    }

    @Override
    public void loadCache(IgniteBiInClosure<K, V> clo, Object... args) {
        // The Ignite arguments are ignored. Every entry the store offers to applyToAll is handed
        // to the closure.
        store.applyToAll(clo::apply);
    }

    @Override
    public Map<K, V> loadAll(Iterable<? extends K> keys) {
        // Each operation is passed straight to the wrapped store, so null results and exceptions
        // come from that store unchanged.
        return store.loadAll(keys);
    }

    @Override
    public void writeAll(Collection<Cache.Entry<? extends K, ? extends V>>
        entries) {
        store.writeAll(entries);
    }

    @Override
    public void deleteAll(Collection<?> keys) {
        store.deleteAll(keys);
    }

    @Override
    public V load(K key) {
        return store.load(key);
    }

    @Override
    public void write(Cache.Entry<? extends K, ? extends V> entry) {
        store.write(entry);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void delete(Object key) {
        // The cast is unchecked. A key of the wrong type only fails where the store uses it as K.
        store.delete((K) key);
    }
}
